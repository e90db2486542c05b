/*
 * Keeps one tracker per thread: startTracking makes and binds it, completeTracking unbinds and
 * completes it, so both must run on the same thread.
 */
package com.zoho.commons.reqtracker;

import javax.servlet.http.HttpServletResponse;

import zoho.duk.tl.LeakAwareThreadLocal;
import zoho.internal.commons.reqtracker.RequestTrackerImpl;

/**
 * Tracks the request processed by the current thread, between {@link #startTracking(TrackerConfig)} and
 * {@link #completeTracking(HttpServletResponse)}. The tracker is kept in a {@link LeakAwareThreadLocal}, so
 * {@code LeakAwareThreadLocalRegistry.nuke()} also drops it.
 */
public abstract class RequestTracker {

   private static final ThreadLocal<RequestTracker> CURRENT_TRACKER = new LeakAwareThreadLocal<>();

   public abstract TrackedRequest start();

   public abstract TrackedRequest complete(HttpServletResponse response);

   public static TrackedRequest startTracking(TrackerConfig trackerConfig) {
      // A new tracker on every start, tied to the calling thread.
      RequestTracker requestTracker = new RequestTrackerImpl(trackerConfig, Thread.currentThread());
      // A second start on the same thread replaces the bound tracker; the earlier one is then
      // never completed through completeTracking.
      CURRENT_TRACKER.set(requestTracker);
      return requestTracker.start();
   }

   /**
    * Returns null when no tracking was started on this thread.
    */
   public static TrackedRequest completeTracking(HttpServletResponse response) {
      RequestTracker requestTracker = CURRENT_TRACKER.get();
      if (requestTracker == null) {
         return null;
      }
      // Unbound before complete runs, so the thread is cleared even if complete throws.
      CURRENT_TRACKER.remove();
      return requestTracker.complete(response);
   }

   public static TrackedRequest completeTracking() {
      return completeTracking(null);
   }
}
