/*
 * Wraps per-message request tracking and structured logging for queue consumers. start() opens a
 * tracking span with MI metrics and gives the current thread a fresh log request ID. complete()
 * closes the span, adds any collected resource metrics to the caller's map and writes it to the
 * "zclqueue" log. Both methods act on thread-local state, so complete() must be called on the same
 * thread that called start(). complete() then clears the log, security and resource-tracking
 * thread state so that it does not leak into the next message on that thread.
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

/**
 * <h3>QLogsListener</h3>
 * Log Listener for ZQueue.
 */
public class QLogsListener implements EventListener {

    /**
     * Used only through its static methods, so instances are never created.
     */
    private QLogsListener() {

    }

    /**
     * Holds the key names of the structured log map: queue and message fields use the _c_zc_
     * prefix, and the per-request metrics use _c_p_.
     */
    interface Fields {
        String CREATOR_LOGS_CUSTOM_FIELDS_PREFIX = "_c_zc_";
        String REQUEST_ID = "zclq_req_id";
        String QUEUE_TYPE = "_c_zc_queuetype";
        String TOPIC = "_c_zc_topic";
        String KAFKA_TOPIC = "_c_zc_kafkatopic";
        String PARTITION = "_c_zc_partition";
        String OFFSET = "_c_zc_offset";
        String KEY = "_c_zc_key";
        String CLASSNAME = "_c_zc_classname";
        String STATUS = "_c_zc_status";
        String START_TIME = "_c_zc_starttime";
        String TIME_TAKEN = "_c_zc_timetaken";
        String SCOPE_ID = "_c_zc_scope_id";
        /**
         * These metric keys are filled only by fetchMIMetrics, when the tracked request has
         * metrics.
         */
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
     * The getValue() label, not the enum name, is what goes into the STATUS field.
     */
    enum MessageStatus {
        SUCCESS("Success"), FAILED("Failed"), REJECTED("Rejected");
        private final String value;

        MessageStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(QLogsListener.class.getName());

    /**
     * MI metric tracking has to be turned on before tracking starts, so that complete() can find
     * metrics for this request.
     */
    static void start() {
        TrackerConfig trackerConfig = TrackerConfig.newInstance();
        trackerConfig.trackMIMetrics();
        RequestTracker.startTracking(trackerConfig);
        // The log thread-locals are cleared before a new request ID is generated, so the ID read
        // later by getLogDetails belongs to this message and not a previous one on the same
        // thread.
        LogClientThreadLocal.clear();
        LogClientThreadLocal.generateRequestIDForNonInstrumentedRequest();
    }

    /**
     * Adds fields to the map passed in before logging it, so the caller's map gains the metric
     * entries.
     */
    static void complete(ZLMap zlMap) {

        try {

            TrackedRequest trackedRequest = RequestTracker.completeTracking();

            // A null tracked request, as when no tracking is active, skips the metrics; the map is
            // still logged.
            if (trackedRequest != null) {
                fetchMIMetrics(trackedRequest, zlMap);
            }

            LogAPI.log("zclqueue", zlMap);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to zlMap zclqueue zlMap", e);
        } finally {
            // These resets run even when logging fails, which leaves the pooled thread clean for
            // the next message.
            LogClientThreadLocal.clear();
            ResourceTracker.checkForLeak();
            ZSecThreadLocalRegistry.resetThreadLocals();
        }
    }

    private static void fetchMIMetrics(TrackedRequest trackedRequest, ZLMap zlMap) {

        // The metrics are optional on the tracked request; when they are absent, none of the _c_p_
        // fields are added.
        if (trackedRequest.getReqMetrics().isPresent()) {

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
