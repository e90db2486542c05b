/*
 * Wraps the handling of one queue message on the current thread with request tracking and a single
 * log entry. start() begins tracking with MI metrics and resets the log-client thread-local state,
 * giving the message a fresh request id. setUserContext() adds the scope as a custom log field.
 * complete() ends tracking, copies any collected metrics into the caller's ZLMap and writes it to
 * the "zclqueue" log. Because the state lives in thread-locals, start and complete must be called
 * on the same thread, with the message's processing between them.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.reqtracker.ReqMetrics;
import com.zoho.commons.reqtracker.RequestTracker;
import com.zoho.commons.reqtracker.TrackedRequest;
import com.zoho.commons.reqtracker.TrackerConfig;
import com.zoho.commons.util.ResourceTracker;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.security.threadlocal.ZSecThreadLocalRegistry;

import java.io.IOException;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import zoho.duk.tl.LeakAwareThreadLocalRegistry;

/**
 * Tracks the processing of a queue message and logs its metrics to the zclqueue log.
 */
public class QLogsListener implements EventListener
{
    /**
     * Log field names: keys with the "_c_zc_" prefix describe the message, and the "_c_p_" keys
     * carry the per-request metrics that fetchMIMetrics writes.
     */
    interface Fields {
        String CREATOR_LOGS_CUSTOM_FIELDS_PREFIX = "_c_zc_";
        String REQUEST_ID = "zclq_req_id";
        String QUEUE_TYPE = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "queuetype";
        String TOPIC = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "topic";
        String KAFKA_TOPIC = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "kafkatopic";
        String PARTITION = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "partition";
        String OFFSET = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "offset";
        String KEY = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "key";
        String CLASSNAME = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "classname";
        String STATUS = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "status";
        String START_TIME = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "starttime";
        String TIME_TAKEN = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "timetaken";
        String SCOPE_ID = CREATOR_LOGS_CUSTOM_FIELDS_PREFIX + "scope_id";

        String MEMORY_ALLOCATED_IN_BYTES = "_c_p_memoryallocated_in_bytes";
        String CPU_TIME = "_c_p_cputime";
        String REMOTE_CALLS = "_c_p_remotecalls";
        String SQL_CALLS = "_c_p_sqlcalls";
        String REDIS_CALLS = "_c_p_rediscalls";
        String DFS_CALLS = "_c_p_dfscalls";
        String CASSANDRA_CALLS = "_c_p_cassandracalls";
        String HTTP_CALLS = "_c_p_httpcalls";
        String SQL_TIME = "_c_p_sqltime";
        String REDIS_TIME = "_c_p_redistime";
        String CASSANDRA_TIME = "_c_p_cassandratime";
        String DFS_TIME = "_c_p_dfstime";
        String HTTP_TIME = "_c_p_httptime";
        String OTHER_CALLS = "_c_p_othercalls";
    }

    /**
     * Enum of Kafka Message processing status.
     */
    enum MessageStatus
    {
        SUCCESS("Success"),
        FAILED("Failed"),
        REJECTED("Rejected");

        /**
         * Display string for the status, such as "Failed" for FAILED.
         */
        private final String value;

        MessageStatus( final String _value )
        {
            value = _value;
        }

        public String getValue()
        {
            return value;
        }
    }

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(QLogsListener.class.getName());

    /**
     * All members are static, so the class is never instantiated.
     */
    private QLogsListener()
    {

    }

    static void start() {
        TrackerConfig trackerConfig = TrackerConfig.newInstance();
        trackerConfig.trackMIMetrics();
        RequestTracker.startTracking(trackerConfig);
        //making sure stale values are not present before due to thread re-use.
        LogClientThreadLocal.clear();
        // Done after clear() so that the request id is new for each message on a reused thread and
        // never carried over from the last one.
        LogClientThreadLocal.generateRequestIDForNonInstrumentedRequest();
    }

    static void setUserContext(String scopeLinkName) {
        // A null scope adds no field, so the log entry simply has no scope id.
        if(scopeLinkName != null) {
            LogClientThreadLocal.addCustomField("application", Fields.SCOPE_ID, scopeLinkName);
        }
    }

    /**
     * The caller fills zlMap with the message fields; this adds the metrics, logs it, then tears
     * down every thread-local the message may have set.
     */
    static void complete(ZLMap zlMap) {
        try {
            TrackedRequest trackedRequest = RequestTracker.completeTracking();
            // With no tracked request the map is still logged, only without the metric fields.
            if(trackedRequest != null) fetchMIMetrics(trackedRequest, zlMap);
            LogAPI.log("zclqueue", zlMap);
        } catch (IOException e) {
            // A logging failure is recorded here and not rethrown, so message processing is not
            // failed by it.
            LOGGER.log(Level.SEVERE, "Unable to zlMap zclqueue zlMap", e);
        } finally {
            // Cleanup sits in finally so it runs even when logging fails; otherwise the next
            // message on this thread would inherit this one's request id and fields.
            LogClientThreadLocal.clear();
            ResourceTracker.checkForLeak();
            ZSecThreadLocalRegistry.resetThreadLocals();
            LeakAwareThreadLocalRegistry.nuke();
        }
    }

    /**
     * Adds the 14 metric fields only when the tracked request has metrics; otherwise zlMap is left
     * unchanged.
     */
    private static void fetchMIMetrics(TrackedRequest trackedRequest,ZLMap zlMap) {
        if(trackedRequest.getReqMetrics().isPresent()) {
            ReqMetrics reqMetrics = trackedRequest.getReqMetrics().get();
            zlMap.put(Fields.MEMORY_ALLOCATED_IN_BYTES, reqMetrics.getMemoryAllocated());
            zlMap.put(Fields.CPU_TIME, reqMetrics.getCPUTime());
            zlMap.put(Fields.REMOTE_CALLS, reqMetrics.getTotalNoOfCalls());
            zlMap.put(Fields.SQL_CALLS, reqMetrics.getNoOfSqlCalls());
            zlMap.put(Fields.REDIS_CALLS, reqMetrics.getNoOfRedisCalls());
            zlMap.put(Fields.DFS_CALLS, reqMetrics.getNoOfDfsCalls());
            zlMap.put(Fields.CASSANDRA_CALLS, reqMetrics.getNoOfCassandraCalls());
            zlMap.put(Fields.HTTP_CALLS, reqMetrics.getNoOfHttpCalls());
            zlMap.put(Fields.SQL_TIME, reqMetrics.getSqlTime());
            zlMap.put(Fields.REDIS_TIME, reqMetrics.getRedisTime());
            zlMap.put(Fields.CASSANDRA_TIME, reqMetrics.getCassandraTime());
            zlMap.put(Fields.DFS_TIME, reqMetrics.getDfsTime());
            zlMap.put(Fields.HTTP_TIME, reqMetrics.getHttpTime());
            zlMap.put(Fields.OTHER_CALLS, reqMetrics.getNoOfOtherCalls());
        }
    }
}
