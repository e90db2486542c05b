/*
 * preProcess turns on MI metrics, the log request id and remote-call tracking for the request.
 * postProcess reads these back from the TrackedRequest and appends one JSON string to RECORDS.
 * Both orElseThrow calls throw NoSuchElementException when the metrics or the remote-call iterator
 * is absent.
 */
package com.zoho.commons.methodmonitor.webapp;

import com.zoho.commons.reqtracker.ReqMetrics;
import com.zoho.commons.reqtracker.RequestListener;
import com.zoho.commons.reqtracker.TrackedRequest;
import com.zoho.commons.reqtracker.TrackerConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/** An application request listener (named in requestListenerService.defaultListeners) that records what it is given. */
public class RecordingListener implements RequestListener {

    /**
     * Static, public and copy-on-write, so request threads can add while the test reads it by
     * reflection. Entries are JSON text, not JSONObjects.
     */
    public static final List<String> RECORDS = new CopyOnWriteArrayList<>();

    @Override
    public void preProcess(HttpServletRequest request, HttpServletResponse response, TrackerConfig trackerConfig) {
        trackerConfig.trackMIMetrics();
        trackerConfig.trackZLogsRequestId();
        trackerConfig.trackAllRemoteCalls();
    }

    @Override
    public void postProcess(HttpServletRequest request, HttpServletResponse response, TrackedRequest trackedRequest) {
        ReqMetrics metrics = trackedRequest.getReqMetrics().orElseThrow();
        // A one-element array, because the lambda can only change a captured variable through its
        // contents. It ends as the number of remote calls iterated, 6 for /app/orders.
        int[] remoteCalls = {0};
        metrics.getAllRemoteCallsIterator().orElseThrow().forEachRemaining(call -> remoteCalls[0]++);
        // elapsed is end time minus start time. If the log id is absent, org.json's put with a
        // null value leaves no logId key at all.
        RECORDS.add(new JSONObject().put("uri", request.getRequestURI()).put("status", trackedRequest.getStatusCode())
                .put("elapsed", trackedRequest.getEndTime() - trackedRequest.getStartTime()).put("hostIp", trackedRequest.getHostIp())
                .put("logId", trackedRequest.getZLogsRequestId().orElse(null)).put("responseTime", metrics.getResponseTime())
                .put("cpuTime", metrics.getCPUTime()).put("memory", metrics.getMemoryAllocated())
                .put("sqlCalls", metrics.getNoOfSqlCalls()).put("totalCalls", metrics.getTotalNoOfCalls())
                .put("remoteCalls", remoteCalls[0]).toString());
    }
}
