package com.zoho.commons.metrics;

import com.sun.management.ThreadMXBean;
import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The ZCLRequest class creates an instance of ZCLRequest which is used in
 * start and complete method to get the server based metrics.
 */

public class ZCLRequest {

	private static final Logger LOGGER = Logger.getLogger(ZCLRequest.class.getName());

	/**
	 * Call types are compared against these exact codes. A call of any other type counts toward
	 * totalNoOfCalls but adds no per-type count or time.
	 */
	private static final String SQL_CALL_TYPE_KEY = "SQ";
	private static final String REDIS_CALL_TYPE_KEY = "RE";
	private static final String CASSANDRA_CALL_TYPE_KEY = "CA";
	private static final String DFS_CALL_TYPE_KEY = "DF";
	private static final String HTTP_CALL_TYPE_KEY = "HT";

	private int statusCode;
	private String method;
	/**
	 * Between start() and complete() these three hold the start baselines. After a successful
	 * complete() they hold the deltas.
	 */
	private long cpuTime;
	private long responseTime;
	private long memoryAllocated;
	private int noOfSqlCalls;
	private int noOfRedisCalls;
	private int noOfDfsCalls;
	private int noOfCassandraCalls;
	private int noOfHttpCalls;
	private int totalNoOfCalls;
	private long sqlTime;
	private long redisTime;
	private long dfsTime;
	private long cassandraTime;
	private long httpTime;
	private JSONObject serverLogs;

	/**
	 * This holds the ThreadMXBean which is a management interface for the
	 * thread system of the Java virtual machine. This is used to get the memory
	 * allocated and cpu time metric of the current thread.
	 */

	private ThreadMXBean threadMXBean;

	/**
	 * This holds the current running thread. All the performance metrics will
	 * be collected based on this thread.
	 */

	private Thread currentThread;

	/**
	 * This holds the ThreadMXBean and the current running thread instance.
	 *
	 * @param threadMXBean
	 * @param thread
	 */

	ZCLRequest(ThreadMXBean threadMXBean, Thread thread) {
		this.threadMXBean = threadMXBean;
		this.currentThread = thread;
	}

	/**
	 * @return This returns the status code.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return This returns the method value.
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @return This returns the cpu time.
	 */
	public long getCpuTime() {
		return cpuTime;
	}

	/**
	 * @return This returns the response time.
	 */
	public long getResponseTime() {
		return responseTime;
	}

	/**
	 * @return This returns the memory allocated.
	 */
	public long getMemoryAllocated() {
		return memoryAllocated;
	}

	/**
	 * @return This returns the no. of sql calls.
	 */
	public int getNoOfSqlCalls() {
		return noOfSqlCalls;
	}

	/**
	 * @return This returns the no. of redis calls.
	 */
	public int getNoOfRedisCalls() {
		return noOfRedisCalls;
	}

	/**
	 * @return This returns the no. of dfs calls.
	 */
	public int getNoOfDfsCalls() {
		return noOfDfsCalls;
	}

	/**
	 * @return This returns the no. of cassandra calls.
	 */
	public int getNoOfCassandraCalls() {
		return noOfCassandraCalls;
	}

	/**
	 * @return This returns the no. of http calls.
	 */
	public int getNoOfHttpCalls() {
		return noOfHttpCalls;
	}

	/**
	 * @return This returns the total no. of external calls.
	 */
	public int getTotalNoOfCalls() {
		return totalNoOfCalls;
	}

	/**
	 * @return This returns the total no. of sql call time.
	 */
	public long getSqlTime() {
		return sqlTime;
	}

	/**
	 * @return This returns the total no. of redis call time.
	 */
	public long getRedisTime() {
		return redisTime;
	}

	/**
	 * @return This returns the total no. of dfs call time.
	 */
	public long getDfsTime() {
		return dfsTime;
	}

	/**
	 * @return This returns the total no. of cassandra call time.
	 */
	public long getCassandraTime() {
		return cassandraTime;
	}

	/**
	 * @return This returns the total no. of http call time.
	 */
	public long getHttpTime() {
		return httpTime;
	}

	/**
	 * @return This returns the server logging performance details
	 */

	public JSONObject getServerLogs() {
		return serverLogs;
	}

	/**
	 * This method is used to collect the metrics of memory allocated, cpu time,
	 * response time for the current thread.
	 */

	void start() {

		// Baselines come from the JVM's per-thread counters. CPU time is in nanoseconds and
		// wall-clock time in milliseconds. Both counters return -1 when the JVM has the
		// measurement disabled.
		memoryAllocated = threadMXBean.getThreadAllocatedBytes(currentThread.getId());
		cpuTime = threadMXBean.getThreadCpuTime(currentThread.getId());
		responseTime = System.currentTimeMillis();
		Request request = InstrumentManager.getCurrentRequest();

		// Server Logs
		serverLogs = new JSONObject();
		// logId and startTime are added only when the instrument layer has a current request.
		if (request != null) {
			serverLogs.put("logId", request.getLogId());
			serverLogs.put("startTime", request.getStartTime());
		}
	}

	/**
	 * This method is used to calculate the difference between start method and
	 * current time for memory allocated, cpu time and response time. It also
	 * calculates the no. of sql calls, redis calls, dfs calls, cassandra calls,
	 * no. of http calls and it returns the status code.
	 *
	 * @return {@code true} sets status code; {@code false} otherwise
	 */

	boolean complete(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		try {
			// Turns the stored start time into elapsed time, e.g. a start of 1,000 ms and a
			// current time of 1,250 ms give 250.
			responseTime = System.currentTimeMillis() - responseTime;
			try {
				// A failed host lookup is only logged. _zl_host is then absent and completion
				// continues.
				serverLogs.put("_zl_host", InetAddress.getLocalHost().getHostAddress());
			} catch (UnknownHostException ex) {
				LOGGER.log(Level.SEVERE, "Exception in getting host :: Thread : {0}, :: requestUri : {1}", new Object[]{currentThread.getName(), httpServletRequest != null ? httpServletRequest.getRequestURI() : null});
			}
			serverLogs.put("endTime", System.currentTimeMillis());

			memoryAllocated = threadMXBean.getThreadAllocatedBytes(currentThread.getId()) - memoryAllocated;
			// The nanosecond delta is truncated to milliseconds, e.g. 2,500,000 ns becomes 2 ms.
			cpuTime = TimeUnit.NANOSECONDS.toMillis(threadMXBean.getThreadCpuTime(currentThread.getId()) - cpuTime);

			Request request = InstrumentManager.getCurrentRequest();

			if (request != null) {
				// The counters accumulate with ++ and +=, so complete() must run once per
				// instance.
				totalNoOfCalls = request.getNoOfRemoteCalls();
				// Code to get the type of call and its exclusive time.
				Iterator<Call> callIterator = request.getRemoteCalls();
				while (callIterator.hasNext()) {
					Call c = callIterator.next();
					// A null call type throws here. The catch below then makes complete() return
					// false.
					if (c.getCallType().equals(SQL_CALL_TYPE_KEY)) {
						noOfSqlCalls++;
						sqlTime += c.getDuration();
					} else if (c.getCallType().equals(REDIS_CALL_TYPE_KEY)) {
						noOfRedisCalls++;
						redisTime += c.getDuration();
					} else if (c.getCallType().equals(CASSANDRA_CALL_TYPE_KEY)) {
						noOfCassandraCalls++;
						cassandraTime += c.getDuration();
					} else if (c.getCallType().equals(DFS_CALL_TYPE_KEY)) {
						noOfDfsCalls++;
						dfsTime += c.getDuration();
					} else if (c.getCallType().equals(HTTP_CALL_TYPE_KEY)) {
						noOfHttpCalls++;
						httpTime += c.getDuration();
					}
				}
			}
			// A null response leaves statusCode at 0, and a null request leaves method null.
			if (httpServletResponse != null) {
				statusCode = httpServletResponse.getStatus();
			}

			if (httpServletRequest != null) {
				method = httpServletRequest.getMethod();
			}
		} catch (Exception e) {
			// On any failure no postProcess notification happens. Fields already updated keep
			// their partial values.
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			return false;
		} finally {
			// Runs on success and failure alike, so the finished object holds no thread reference.
			// A second complete() then fails on the null thread and returns false.
			this.threadMXBean = null;
			this.currentThread = null;

		}
		return true;
	}
}
