package com.zoho.commons.reqtracker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Listener notified by {@link RequestListenerService} at the start and at the end of each tracked HTTP request.
 * Implementations named in the default listener list need a public no-argument constructor.
 */
public interface RequestListener {

   /**
    * Called before tracking starts; the listener may turn on options of the given {@link TrackerConfig}.
    */
   void preProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, TrackerConfig trackerConfig);

   /**
    * Called after tracking completed, with what was tracked for the request.
    */
   void postProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, TrackedRequest trackedRequest);
}
