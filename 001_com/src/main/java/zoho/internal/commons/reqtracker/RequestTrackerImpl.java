/*
 * Measures one request handled on a given thread. start() creates a TrackedRequest and records its
 * start time, plus a log request id and metric baselines if the TrackerConfigImpl flags ask for
 * them. complete() records host address, end time and status code, turns the baselines into
 * per-request deltas and tallies the instrumented remote calls by type. Both methods share the
 * trackedRequest field, so complete() must follow start() on the same tracker, and a second
 * start() replaces the earlier record.
 */
package zoho.internal.commons.reqtracker;

import com.sun.management.ThreadMXBean;
import com.zoho.commons.reqtracker.RequestTracker;
import com.zoho.commons.reqtracker.TrackedRequest;
import com.zoho.commons.reqtracker.TrackerConfig;
import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class RequestTrackerImpl extends RequestTracker 
{
    private static final Logger LOGGER = Logger.getLogger(RequestTrackerImpl.class.getName());
    /**
     * Cast to the com.sun.management variant because the per-thread allocated-bytes method exists
     * only there.
     */
    private static final ThreadMXBean THREAD_MX_BEAN = (ThreadMXBean) ManagementFactory.getThreadMXBean();
    /**
     * Two-letter call-type codes compared against Call.getCallType() in complete(); any other code
     * counts as an other call.
     */
    private static final String SQL_CALL_TYPE_KEY = "SQ";
    private static final String REDIS_CALL_TYPE_KEY = "RE";
    private static final String CASSANDRA_CALL_TYPE_KEY = "CA";
    private static final String DFS_CALL_TYPE_KEY = "DF";
    private static final String HTTP_CALL_TYPE_KEY = "HT";

    private final TrackerConfigImpl trackerConfig;
    private final Thread trackedThread;
    private TrackedRequestImpl trackedRequest;
    
    public RequestTrackerImpl(TrackerConfig trackerConfig, Thread trackedThread)
    {
        // Because of the cast, only TrackerConfigImpl instances are accepted; any other
        // TrackerConfig fails here with ClassCastException.
        this.trackerConfig = (TrackerConfigImpl) Objects.requireNonNull(trackerConfig);
        this.trackedThread = Objects.requireNonNull(trackedThread);
    }
    
    @Override
    public TrackedRequest start() 
    {
        // Each start begins a fresh record, discarding whatever an earlier start on this tracker
        // produced.
        trackedRequest = new TrackedRequestImpl();

        Request request = InstrumentManager.getCurrentRequest();
        // Prefers the instrumented request's start time, which can come before this call, and
        // falls back to now when InstrumentManager has no current request.
        if(request != null)
        {
            trackedRequest.setStartTime(request.getStartTime());
        }
        else
        {
            trackedRequest.setStartTime(System.currentTimeMillis());
        }

        if(trackerConfig.isTrackZLogsRequestId())
        {
            trackedRequest.setZLogsRequestId(LogClientThreadLocal.getRequestID());
        }

        if(trackerConfig.isTrackMIMetrics())
        {
            // Baselines here; complete() turns them into deltas
            ReqMetricsImpl reqMetrics = trackedRequest.initIfNotAndGetReqMetrics();
            reqMetrics.setMemoryAllocated(THREAD_MX_BEAN.getThreadAllocatedBytes(trackedThread.getId()));
            reqMetrics.setCPUTime(THREAD_MX_BEAN.getThreadCpuTime(trackedThread.getId()));
            reqMetrics.setResponseTime(System.currentTimeMillis());
        }

        return trackedRequest;
    }

    @Override
    public TrackedRequest complete(HttpServletResponse response) 
    {
        try
        {
            // A lookup failure is only logged, leaving hostIp null, so completion still goes on.
            trackedRequest.setHostIp(InetAddress.getLocalHost().getHostAddress());
        }
        catch (UnknownHostException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting host :: Thread : " + trackedThread.getName(), ex);
        }

        trackedRequest.setEndTime(System.currentTimeMillis());

        if(trackerConfig.isTrackMIMetrics())
        {
            ReqMetricsImpl reqMetrics = trackedRequest.initIfNotAndGetReqMetrics();
            // Response time is measured from the start() baseline, not from the start time set on
            // the tracked request, so the two can differ.
            reqMetrics.setResponseTime(System.currentTimeMillis() - reqMetrics.getResponseTime());
            reqMetrics.setMemoryAllocated(THREAD_MX_BEAN.getThreadAllocatedBytes(trackedThread.getId()) - reqMetrics.getMemoryAllocated());
            // Thread CPU time is in nanoseconds and is converted only after subtracting; for
            // example, a baseline of 5,000,000 ns and an end of 12,000,000 ns give 7 ms.
            reqMetrics.setCPUTime(TimeUnit.NANOSECONDS.toMillis(THREAD_MX_BEAN.getThreadCpuTime(trackedThread.getId()) - reqMetrics.getCPUTime()));

            Request request = InstrumentManager.getCurrentRequest();
            if(request != null)
            {
                // The total comes from the request itself and is set apart from the per-type
                // tallies below.
                reqMetrics.setTotalNoOfCalls(request.getNoOfRemoteCalls());

                Call c;
                for(Iterator<Call> callIterator = request.getRemoteCalls() ; callIterator.hasNext() ; )
                {
                    c = callIterator.next();
                    if(c.getCallType().equals(SQL_CALL_TYPE_KEY))
                    {
                        reqMetrics.incrSqlCalls().incrSqlTime(c.getDuration());
                    }
                    else if(c.getCallType().equals(REDIS_CALL_TYPE_KEY))
                    {
                        reqMetrics.incrRedisCalls().incrRedisTime(c.getDuration());
                    }
                    else if(c.getCallType().equals(CASSANDRA_CALL_TYPE_KEY))
                    {
                        reqMetrics.incrCassandraCalls().incrCassandraTime(c.getDuration());
                    }
                    else if(c.getCallType().equals(DFS_CALL_TYPE_KEY))
                    {
                        reqMetrics.incrDfsCalls().incrDfsTime(c.getDuration());
                    }
                    else if(c.getCallType().equals(HTTP_CALL_TYPE_KEY))
                    {
                        reqMetrics.incrHttpCalls().incrHttpTime(c.getDuration());
                    }
                    else
                    {
                        reqMetrics.incrOtherCalls();
                    }
                }

                // Stores the iterator from a second getRemoteCalls() call, not the one the loop
                // above walked through.
                if(trackerConfig.isTrackAllRemoteCalls())
                {
                    reqMetrics.setAllRemoteCallsIterator(request.getRemoteCalls());
                }
            }
        }

        // Without a response the status code keeps its default of -1.
        if(response != null)
        {
            trackedRequest.setStatusCode(response.getStatus());
        }
        
        return trackedRequest;
    }
}
