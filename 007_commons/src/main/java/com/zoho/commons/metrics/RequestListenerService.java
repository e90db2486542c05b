/*
 * Runs registered RequestListener instances around each HTTP request and skips static assets and
 * health-check paths. start opens MetricsTracker tracking and calls every listener's preprocess.
 * complete runs postProcess only when completeTracking returns true, and always clears the tracked
 * request. Listeners are kept in one static list, one per concrete class, and are added directly
 * or loaded from a comma-separated class list.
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
     * matches() must cover the whole URI, so "/img/logo.PNG" is skipped (the extension check
     * ignores case), while "/ping/x" is not.
     */
    private static final Pattern URL_SKIP_PATTERN = Pattern.compile("(([^\\s]+(\\.(?i)(js|jpeg|png|ls|swf|css|ps|pdf|jpg|doc|docx|gif|dwr|mp3|txt|xml|xls|bmp|rar|java|svg|exe|xlsx|zip|vce|ico|otf|woff|ttf|woff2))$))|(^\\/_app\\/health$)|(^\\/login\\/servercheck.jsp$)|(^\\/ping$)");
    private static final List<RequestListener> REQUEST_LISTENERS = new ArrayList<>();

    private RequestListenerService() {
    }

    public static void start(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // With no listeners, tracking is never started, so complete then depends on
        // completeTracking finding nothing to report.
        if (REQUEST_LISTENERS.isEmpty() || URL_SKIP_PATTERN.matcher(httpServletRequest.getRequestURI()).matches()) {
            return;
        }
        MetricsTracker.startTracking();
        notifyPreProcess(httpServletRequest, httpServletResponse);
    }
    
    public static void complete(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            if (MetricsTracker.completeTracking(httpServletRequest, httpServletResponse)) { //No i18N
                notifyPostProcess(httpServletRequest, httpServletResponse, MetricsTracker.getTrackedRequest());
            }
        } finally {
            // This runs even when completeTracking or getTrackedRequest throws.
            MetricsTracker.clearTrackedRequest();
        }
    }

    /**
     * Duplicates are found by exact runtime class, so a subclass of a registered listener is still
     * added.
     */
    public static synchronized void registerListener(RequestListener requestListener) {
        Objects.requireNonNull(requestListener);
        for (RequestListener listener : REQUEST_LISTENERS) {
            if (listener.getClass().equals(requestListener.getClass())) {
                LOGGER.log(Level.SEVERE, "{0} listener already registered. Hence ignoring", requestListener.getClass().getName()); //No i18N
                return;
            }
        }
        REQUEST_LISTENERS.add(requestListener);
    }

    public static void registerDefaultListeners(String defaultListenerClasses) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (defaultListenerClasses == null || defaultListenerClasses.equals("")) {
            return;
        }
        // The names are not trimmed, so a space after a comma becomes part of the name passed to
        // Class.forName.
        String[] listenerClasses = defaultListenerClasses.split(",");
        for (String listenerClass : listenerClasses) {
            Class<?> klass = Class.forName(listenerClass);
            if (!RequestListener.class.isAssignableFrom(klass)) {
                throw new IllegalArgumentException(listenerClass + " does not inherit " + RequestListener.class.getName());
            }
            // This needs an accessible no-argument constructor, and a failure here leaves the
            // earlier classes in the list registered.
            registerListener((RequestListener) klass.newInstance());
        }
    }

    static void notifyPreProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        for (RequestListener requestListener: REQUEST_LISTENERS) {
            // Exceptions from preprocess are not caught, so one throwing listener stops the rest
            // and propagates out of start.
            requestListener.preprocess(httpServletRequest, httpServletResponse);
        }
    }

    static void notifyPostProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ZCLRequest zclRequest) {
        for (RequestListener requestListener: REQUEST_LISTENERS) {
            try {
                // Each listener runs inside its own try, so one failure is logged and the
                // remaining listeners are still notified.
                requestListener.postProcess(httpServletRequest, httpServletResponse, zclRequest);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e, () -> "[ZCL-Metrics] Exception in listener notification :: " + requestListener.getClass().getName());  //No i18N
            }
        }
    }
}
