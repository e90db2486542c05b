/*
 * Runs the registered RequestListeners around an HTTP request. start begins metrics tracking and
 * then calls each listener's preprocess. complete finishes tracking and, only if that succeeded,
 * passes the tracked ZCLRequest to each postProcess, then always clears the thread's tracked
 * request. start is skipped when no listener is registered or the URI matches the skip pattern,
 * e.g. "/static/app.JS" or "/ping", so complete then finds nothing tracked and notifies no one.
 */
package com.zoho.commons.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestListenerService {

    private static final Logger LOGGER = Logger.getLogger(RequestListenerService.class.getName());

    /**
     * The extension check is case-insensitive from (?i) onward and needs a dotted suffix at the
     * very end of the URI, while the health, servercheck and ping alternatives must equal the
     * whole URI.
     */
    private static final Pattern URL_SKIP_PATTERN = Pattern.compile(
                                                                "(([^\\s]+(\\.(?i)(js|jpeg|png|ls|swf|css|ps|pdf|jpg|doc|docx|gif|dwr|mp3|txt|xml|xls|bmp|rar|java|svg|exe|xlsx|zip|vce|ico|otf|woff|ttf|woff2))$))|(^\\/_app\\/health$)|(^\\/login\\/servercheck.jsp$)|(^\\/ping$)");
    private static final List<RequestListener> REQUEST_LISTENERS = new ArrayList<>();

    private RequestListenerService() {
    }

    public static void start(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // getRequestURI leaves out the query string, so "/a.css?v=2" is still skipped.
        if (REQUEST_LISTENERS.isEmpty() || URL_SKIP_PATTERN.matcher(httpServletRequest.getRequestURI()).matches()) {
            return;
        }
        MetricsTracker.startTracking();
        notifyPreProcess(httpServletRequest, httpServletResponse);
    }

    public static void complete(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            boolean isCompleted = MetricsTracker.completeTracking(httpServletRequest, httpServletResponse);
            if (isCompleted) {
                notifyPostProcess(httpServletRequest, httpServletResponse, MetricsTracker.getTrackedRequest());
            }
        } finally {
            // Clearing in finally runs even when completion or notification throws, so a reused
            // thread starts without a leftover request.
            MetricsTracker.clearTrackedRequest();
        }
    }

    /**
     * Only one listener per concrete class is kept; a later instance of the same class is logged
     * and ignored.
     */
    public synchronized static void registerListener(RequestListener requestListener) {
        Objects.requireNonNull(requestListener);
        for (RequestListener listener : REQUEST_LISTENERS) {
            if (listener.getClass().equals(requestListener.getClass())) {
                LOGGER.log(Level.SEVERE, "{0} listener already registered. Hence ignoring", requestListener.getClass().getName());
                return;
            }
        }
        REQUEST_LISTENERS.add(requestListener);
    }

    static void notifyPreProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        for (RequestListener requestListener : REQUEST_LISTENERS) {
            // preprocess exceptions are not caught, so one failing listener stops the remaining
            // ones and the exception leaves start.
            requestListener.preprocess(httpServletRequest, httpServletResponse);
        }
    }

    static void notifyPostProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ZCLRequest zclRequest) {
        for (RequestListener requestListener : REQUEST_LISTENERS) {
            // Each postProcess is guarded on its own, so a failing listener is logged and the rest
            // are still notified.
            try {
                requestListener.postProcess(httpServletRequest, httpServletResponse, zclRequest);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e, () -> "[ZCL-Metrics] Exception in listener notification :: " + requestListener.getClass().getName());
            }
        }
    }
}
