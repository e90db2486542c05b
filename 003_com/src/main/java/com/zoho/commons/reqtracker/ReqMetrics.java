/*
 * Read-only view of one request's measurements: counts are ints and times are longs, read per
 * remote call type, with the full call list offered only as an Optional.
 */
package com.zoho.commons.reqtracker;

import com.zoho.instrument.Call;

import java.util.Iterator;
import java.util.Optional;

/**
 * Metrics of one tracked request: response, CPU time in milliseconds, bytes allocated, and the number and
 * time of remote calls by type.
 */
public interface ReqMetrics {

   long getResponseTime();

   long getCPUTime();

   long getMemoryAllocated();

   int getNoOfSqlCalls();

   int getNoOfRedisCalls();

   int getNoOfDfsCalls();

   int getNoOfCassandraCalls();

   int getNoOfHttpCalls();

   /**
    * Other calls have a count but no matching time getter.
    */
   int getNoOfOtherCalls();

   int getTotalNoOfCalls();

   long getSqlTime();

   long getRedisTime();

   long getDfsTime();

   long getCassandraTime();

   long getHttpTime();

   /**
    * Present only when {@link TrackerConfig#trackAllRemoteCalls()} was turned on.
    */
   Optional<Iterator<Call>> getAllRemoteCallsIterator();
}
