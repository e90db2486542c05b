/*
 * Optional values stay empty when their tracking option was off; the plain getters return their
 * values directly.
 */
package com.zoho.commons.reqtracker;

import java.util.Optional;

/**
 * What was tracked for one request: status code, start and end time, host IP, and when asked for in the
 * {@link TrackerConfig}, the ZLogs request id and the {@link ReqMetrics}.
 */
public interface TrackedRequest {

   int getStatusCode();

   long getStartTime();

   long getEndTime();

   String getHostIp();

   Optional<String> getZLogsRequestId();

   Optional<ReqMetrics> getReqMetrics();
}
