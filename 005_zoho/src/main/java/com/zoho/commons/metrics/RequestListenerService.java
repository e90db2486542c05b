package com.zoho.commons.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The RequestListenerService class has start and complete method which used to
 * start and complete the tracking of metrics for each request. Also, the
 * postprocess and preprocess method is called using this class.
 * <p>
 * This class also contains the listeners which {@link RequestListener} is used
 * to notify the collected metrics.
 */
public class RequestListenerService {

	private static final Logger LOGGER = Logger.getLogger(RequestListenerService.class.getName());
	/**
	 * A URI ending in one of these extensions, in any case (e.g. "/app/logo.PNG"), is not tracked.
	 * The whole URI must match and contain no whitespace, so "/a b.js" is still tracked.
	 */
	private static final Pattern URL_SKIP_PATTERN = Pattern.compile(
			"([^\\s]+(\\.(?i)(js|jpeg|png|ls|swf|css|ps|pdf|jpg|doc|docx|gif|dwr|PDF|mp3|txt|xml|xls|bmp|rar|java|svg|exe|xlsx|zip|vce|ico|otf|woff|ttf|woff2))$)");

	private static final List<RequestListener> REQUEST_LISTENERS = new ArrayList<>();

	private RequestListenerService() {
	}

	/**
	 * This method is used to start the tracking of metrics for each request and
	 * the preprocess notification is informed via this call.
	 *
	 * @param httpServletRequest  This holds the request information
	 * @param httpServletResponse This holds the response information
	 */

	public static void start(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		// Nothing is tracked without listeners or for skipped URIs. complete() then finds no
		// tracked request and notifies nobody.
		if (REQUEST_LISTENERS.isEmpty() || URL_SKIP_PATTERN.matcher(httpServletRequest.getRequestURI()).matches()) {
			return;
		}
		MetricsTracker.startTracking();
		// Tracking starts before preprocess, so listener work counts toward the metrics. An
		// exception from preprocess is not caught and stops the listeners after it.
		notifyPreProcess(httpServletRequest, httpServletResponse);
	}

	/**
	 * This method is used to complete the tracking of metrics by the
	 * {@code MetricsTracker} and the postprocess notification is informed.
	 *
	 * @param httpServletRequest  This holds the request information
	 * @param httpServletResponse This holds the response information
	 */

	public static void complete(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		try {
			if (MetricsTracker.completeTracking(httpServletRequest, httpServletResponse)) {
				notifyPostProcess(httpServletRequest, httpServletResponse, MetricsTracker.getTrackedRequest());
			}
		} finally {
			// Clears the thread-local even if completion or a listener throws, so a pooled thread
			// never carries this request into the next one.
			MetricsTracker.clearTrackedRequest();
		}
	}

	/**
	 * This method is used to add the listeners {@link RequestListener} which
	 * notifies the postprocess and preprocess method.
	 *
	 * @param requestListener This holds the requestListener details
	 */

	public static synchronized void registerListener(RequestListener requestListener) {
		// A null listener is rejected with NullPointerException.
		Objects.requireNonNull(requestListener);
		for (RequestListener listener : REQUEST_LISTENERS) {
			// At most one listener per concrete class. A second instance of the same class is
			// logged and ignored, even if configured differently.
			if (listener.getClass().equals(requestListener.getClass())) {
				LOGGER.log(Level.SEVERE, "{0} listener already registered. Hence ignoring", requestListener.getClass().getName());
				return;
			}
		}
		REQUEST_LISTENERS.add(requestListener);
	}

	/**
	 * Notifies the listeners registered by invoking preprocess method.
	 *
	 * @param httpServletRequest
	 * @param httpServletResponse
	 */
	static void notifyPreProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		for (RequestListener requestListener : REQUEST_LISTENERS) {
			requestListener.preprocess(httpServletRequest, httpServletResponse);
		}
	}

	/**
	 * Notifies the listeners registered by invoking postprocess method.
	 *
	 * @param httpServletRequest
	 * @param httpServletResponse
	 */
	static void notifyPostProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ZCLRequest zclRequest) {
		for (RequestListener requestListener : REQUEST_LISTENERS) {
			// Each listener is isolated: a failure is logged and the rest still receive the
			// metrics.
			try {
			    requestListener.postProcess(httpServletRequest, httpServletResponse, zclRequest);
			} catch (Exception e) {
                LOGGER.log(Level.SEVERE,"[ZCL-Metrics] Exception in listener notification :: " +  requestListener.getClass().getName(), e);
            }
		}
	}
}
