package com.zoho.commons.metrics;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The metrics tracker tracks the specific metrics for a Thread.<br>
 * The tracker will be started by having {@code startTracking()} in the starting of thread and the metrics will be tracked until
 * {@code completeTracking()} is called.<br>
 * Usually this package private version of {@code completeTracking} will be called by
 * 
 * @link com.zoho.commons.metrics.RequestListenerService#complete(HttpServletRequest, HttpServletResponse)
 *
 */
public class MetricsTracker {

    /**
     * This is the com.sun.management bean, cast from the standard one, because it gives per-thread
     * allocated bytes. Class initialisation fails on a JVM whose bean does not implement it.
     */
    private static final ThreadMXBean THREAD_MX_BEAN = (ThreadMXBean) ManagementFactory.getThreadMXBean();
    /**
     * One tracked request per thread. A new startTracking replaces any earlier one.
     */
    private static final ThreadLocal<ZCLRequest> CURRENT_REQUEST = new ThreadLocal<>();

    private MetricsTracker() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException("Not to be initialized");
    }

    /**
     * Start the tracking with the Thread.<br>
     * The {@code completeTracking} must be called to complete the tracking
     * 
     * @return ZCLRequest The tracked request with metrics
     */
    public static ZCLRequest startTracking() {
        ZCLRequest zclRequest = new ZCLRequest(THREAD_MX_BEAN, Thread.currentThread());
        CURRENT_REQUEST.set(zclRequest);
        zclRequest.start();
        return zclRequest;
    }

    /**
     * Retrieve the tracked request
     * 
     * @return ZCLRequest The tracked request with metrics
     */
    public static ZCLRequest getTrackedRequest() {
        return CURRENT_REQUEST.get();
    }

    /**
     * Complete the tracking for the particular thread.
     * 
     * @return boolean True will be returned if completion is success and false otherwise
     * 
     * @link com.zoho.commons.metrics.MetricsTracker#completeTracking(HttpServletRequest, HttpServletResponse)
     */
    public static boolean completeTracking() {
        // With null request and response, the status code stays 0 and the method stays null.
        return completeTracking(null, null);
    }

    /**
     * Complete the tracking for the particular thread.
     * 
     * @param httpServletRequest HttpServletRequest
     * @param httpServletResponse HttpServletResponse
     * @return boolean True will be returned if completion is success and false otherwise
     */
    static boolean completeTracking(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        ZCLRequest zclRequest = CURRENT_REQUEST.get();
        // Returns false if tracking was never started on this thread. The entry is not removed
        // here, so clearTrackedRequest must still be called, or a pooled thread keeps the old
        // request.
        return (zclRequest == null) ? false : zclRequest.complete(httpServletRequest, httpServletResponse);
    }

    /**
     * Clear the the metrics for the thread
     */
    public static void clearTrackedRequest() {
        CURRENT_REQUEST.remove();
    }
}
