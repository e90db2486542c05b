package com.zoho.commons.metrics;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The MetricsTracker contains the list of methods to start and complete the
 * server performance metrics calculation. The calculation is started and
 * completed using the thread local request.
 * The thread local request {@link ZCLRequest} object containing the information of server
 * performance metrics such as memory allocated, cpu time, response time,
 * no. of remote calls, response time of each remote calls and status code of
 * the requested url.
 * This class will collect the thread local data and returns the collected metrics.
 */
public class MetricsTracker {

	private static final ThreadMXBean THREAD_MX_BEAN = (ThreadMXBean) ManagementFactory.getThreadMXBean();
	/**
	 * One ZCLRequest per thread. A pooled thread keeps its value until clearTrackedRequest runs,
	 * so every start must be paired with a clear.
	 */
	private static final ThreadLocal<ZCLRequest> CURRENT_REQUEST = new ThreadLocal<>();

	/**
	 * This method create indirectly in the reference of setting the
	 * thread local request which contains the collected metrics. To start the
	 * collection of metrics this call is made.
	 *
	 * @return Returns the {@code ZCLRequest} containing the collected metrics.
	 */

	public static ZCLRequest startTracking() {
		ZCLRequest zclRequest = new ZCLRequest(THREAD_MX_BEAN, Thread.currentThread());
		CURRENT_REQUEST.set(zclRequest);
		// start() reads the thread's baselines here, so work done before this call is not counted.
		zclRequest.start();
		return zclRequest;
	}

	/**
	 * Returns the thread local request which contains the collected metrics.
	 *
	 * @return Returns the {@code ZCLRequest} containing the collected metrics.
	 */

	public static ZCLRequest getTrackedRequest() {
		return CURRENT_REQUEST.get();
	}

	/**
	 * This method is used to complete the collection of server performance
	 * metrics.
	 *
	 * @return true if the metrics are valid i.e., metrics calculation started;
	 * false otherwise
	 */

	public static boolean completeTracking() {

		// With no request or response, status code and method stay at their defaults, 0 and null.
		return completeTracking(null, null);

	}

	/**
	 * This method is used to complete the collection of server performance
	 * metrics.
	 *
	 * @return true if the metrics are valid i.e., metrics calculation started
	 * and all required data available, false otherwise
	 */

	static boolean completeTracking(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		ZCLRequest zclRequest = CURRENT_REQUEST.get();

		// Returns false when this thread has no tracked request, i.e. startTracking was not called
		// or the value was cleared. The thread-local value is not removed here.
		return zclRequest != null && zclRequest.complete(httpServletRequest, httpServletResponse);
	}

	public static void clearTrackedRequest() {
		CURRENT_REQUEST.remove();
	}
}
