/*
 * Measures one request that runs on a given thread. start() creates a fresh TrackedRequestImpl and
 * records baselines, and complete() turns them into per-request figures. complete must follow
 * start, since it dereferences the request that start creates. Optional parts are gated by
 * TrackerConfigImpl flags: the ZLogs request id, metrics taken from the thread MX bean and the
 * instrumentation call summary, and the raw remote-call iterator. The call summary is folded into
 * per-kind counts and durations by looking up two parameter ids in each call-type entry.
 */
package zoho.internal.commons.reqtracker;

import com.sun.management.ThreadMXBean;
import com.zoho.commons.reqtracker.RequestTracker;
import com.zoho.commons.reqtracker.TrackedRequest;
import com.zoho.commons.reqtracker.TrackerConfig;
import com.zoho.instrument.CallSummary;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class RequestTrackerImpl extends RequestTracker {
	private static final Logger LOGGER = Logger.getLogger(RequestTrackerImpl.class.getName());
	/**
	 * The cast gives access to getThreadAllocatedBytes, which the java.lang.management interface
	 * does not declare.
	 */
	private static final ThreadMXBean THREAD_MX_BEAN = (ThreadMXBean) ManagementFactory.getThreadMXBean();
	
	// CallSummary Parameter IDs
	private static final int PARAM_ID_HITS = 101;
	/**
	 * Keys inside each call-type map of the call summary: 101 gives the hit count and 120 the
	 * summed duration.
	 */
	private static final int PARAM_ID_TOTAL_DURATION = 120;
	
	private final TrackerConfigImpl trackerConfig;
	private final Thread trackedThread;
	private TrackedRequestImpl trackedRequest;
	
	public RequestTrackerImpl(TrackerConfig trackerConfig, Thread trackedThread) {
		// A null config or thread throws NullPointerException, and a config of any other
		// TrackerConfig class throws ClassCastException.
		this.trackerConfig = (TrackerConfigImpl) Objects.requireNonNull(trackerConfig);
		this.trackedThread = Objects.requireNonNull(trackedThread);
	}
	
	@Override
	public TrackedRequest start() {
		// Each start call replaces the previous tracked request, so one tracker measures one
		// request at a time.
		this.trackedRequest = new TrackedRequestImpl();
		
		// An instrumented request's own start time is preferred, so time spent before start() was
		// called is still counted; otherwise wall-clock now is used.
		Request request = InstrumentManager.getCurrentRequest();
		if(request != null) {
			this.trackedRequest.setStartTime(request.getStartTime());
		} else {
			this.trackedRequest.setStartTime(System.currentTimeMillis());
		}
		
		if (this.trackerConfig.isTrackZLogsRequestId()) {
			this.trackedRequest.setZLogsRequestId(LogClientThreadLocal.getRequestID());
		}
		
		if(this.trackerConfig.isTrackMIMetrics()) {
			ReqMetricsImpl reqMetrics = this.trackedRequest.initIfNotAndGetReqMetrics();
			// These three values are baselines, not results; complete subtracts them from fresh
			// readings.
			reqMetrics.setMemoryAllocated(THREAD_MX_BEAN.getThreadAllocatedBytes(this.trackedThread.getId()));
			reqMetrics.setCPUTime(THREAD_MX_BEAN.getThreadCpuTime(this.trackedThread.getId()));
			reqMetrics.setResponseTime(System.currentTimeMillis());
		}
		
		return this.trackedRequest;
	}

	@Override
	public TrackedRequest complete(HttpServletResponse response) {
		// A host lookup failure is only logged, leaving the host IP unset while the rest of
		// completion still runs.
		try {
			this.trackedRequest.setHostIp(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException ex) {
			LOGGER.log(Level.SEVERE, "Exception in getting host :: Thread : {0, e}", this.trackedThread.getName());
		}
		this.trackedRequest.setEndTime(System.currentTimeMillis());
		
		if(this.trackerConfig.isTrackMIMetrics()) {
			ReqMetricsImpl reqMetrics = this.trackedRequest.initIfNotAndGetReqMetrics();
			// Elapsed wall time. For example, a baseline of 1000 and a current time of 1250 give
			// 250 ms.
			reqMetrics.setResponseTime(System.currentTimeMillis() - reqMetrics.getResponseTime());
			reqMetrics.setMemoryAllocated(THREAD_MX_BEAN.getThreadAllocatedBytes(this.trackedThread.getId()) - reqMetrics.getMemoryAllocated());
			// The CPU delta is taken in nanoseconds and then converted. For example, 5,000,000,000
			// at start and 5,250,000,000 now give 250 ms. The memory delta above stays in bytes.
			reqMetrics.setCPUTime(TimeUnit.NANOSECONDS.toMillis(THREAD_MX_BEAN.getThreadCpuTime(this.trackedThread.getId()) - reqMetrics.getCPUTime()));
			Request request = InstrumentManager.getCurrentRequest();
			if(request != null) {
				// The call counts need an instrumented request at completion; without one they
				// stay 0 while the timing deltas are still filled.
				reqMetrics.setTotalNoOfCalls(request.getNoOfRemoteCalls());
				this.populateCallMetricsFromSummary(request, reqMetrics);
				if (this.trackerConfig.isTrackAllRemoteCalls()) {
					reqMetrics.setAllRemoteCallsIterator(request.getRemoteCalls());
				}
			}
		}
		
		// A null response leaves the status code unset.
		if(response != null) {
			this.trackedRequest.setStatusCode(response.getStatus());
		}
		
		return this.trackedRequest;
	}
	
	/**
	 * A missing or empty summary leaves every per-kind counter at 0. Otherwise each entry's key
	 * selects which counters receive its hits and duration.
	 */
	private void populateCallMetricsFromSummary(Request request, ReqMetricsImpl reqMetrics) {
		CallSummary callSummary = request.getCallSummary();
		if(callSummary == null) {
			return;
		}

		Map<Integer, Map<Integer, Long>> summaryMap = callSummary.asMap();
		if(summaryMap == null || summaryMap.isEmpty()) {
			return;
		}
		
		for (final Map.Entry<Integer, Map<Integer, Long>> entry : summaryMap.entrySet()) {
			int callId = entry.getKey();
			Map<Integer, Long> paramValues = entry.getValue();

			// A missing parameter counts as 0, and the hit count is narrowed from long to int with
			// intValue.
			int hits = safeGetInt(paramValues, PARAM_ID_HITS);
			long totalDuration = safeGetLong(paramValues, PARAM_ID_TOTAL_DURATION);

			switch (callId) {
				// Ids 1 and 6 both feed the HTTP counters and are added to the current values. For
				// example, 2 hits over 30 ms plus 1 hit over 10 ms give 3 calls and 40 ms.
				case 1:
				case 6: {
					reqMetrics.setHttpCalls(reqMetrics.getNoOfHttpCalls() + hits).setHttpTime(reqMetrics.getHttpTime() + totalDuration);
					break;
				}
				// Ids 3, 4, 9 and 13 each assign their own counters, replacing any earlier value.
				case 3: {
					reqMetrics.setDfsCalls(hits).setDfsTime(totalDuration);
					break;
				}
				case 4: {
					reqMetrics.setSqlCalls(hits).setSqlTime(totalDuration);
					break;
				}
				case 9: {
					reqMetrics.setRedisCalls(hits).setRedisTime(totalDuration);
					break;
				}
				case 13: {
					reqMetrics.setCassandraCalls(hits).setCassandraTime(totalDuration);
					break;
				}
				// Any other id adds only its hits to the other-calls count; its duration is not
				// recorded anywhere.
				default: {
					reqMetrics.addOtherCalls(hits);
				}
			}
		}
	}

	/**
	 * Reads a possibly absent map value, returning 0 instead of unboxing null.
	 */
	private static int safeGetInt(Map<Integer, Long> map, int key) {
		Long value = map.get(key);
		return value != null ? value.intValue() : 0;
	}

	private static long safeGetLong(Map<Integer, Long> map, int key) {
		Long value = map.get(key);
		return value != null ? value : 0L;
	}
}
