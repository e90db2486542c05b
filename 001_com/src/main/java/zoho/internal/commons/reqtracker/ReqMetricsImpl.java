/*
 * Per-request metrics that the request tracker fills in and callers read through the ReqMetrics
 * getters. The package-private mutators return this so calls can be chained, as in
 * incrSqlCalls().incrSqlTime(d). The incr methods grow a count by one or add to a time total,
 * while the set methods overwrite.
 */
package zoho.internal.commons.reqtracker;

import com.zoho.commons.reqtracker.ReqMetrics;
import com.zoho.instrument.Call;

import java.util.Iterator;
import java.util.Optional;

public class ReqMetricsImpl implements ReqMetrics
{
    /**
     * After start these hold raw baselines: thread CPU nanoseconds and epoch milliseconds. After
     * complete they hold the request's CPU milliseconds and elapsed milliseconds.
     */
    private long cpuTime, responseTime;
    /**
     * Holds the thread's allocated bytes, first as a baseline and then as the bytes allocated
     * during the request.
     */
    private long memoryAllocated;
    /**
     * Per-type call counts. A call of an unrecognized type goes only to noOfOtherCalls, which has
     * no matching time field.
     */
    private int noOfSqlCalls, noOfRedisCalls, noOfDfsCalls, noOfCassandraCalls, noOfHttpCalls, noOfOtherCalls; 
    /**
     * Copied from the instrumented request's own count, not summed from the per-type counters.
     */
    private int totalNoOfCalls;
    /**
     * Summed durations per call type, in whatever unit Call.getDuration reports.
     */
    private long sqlTime, redisTime, dfsTime, cassandraTime, httpTime;
    /**
     * Stays null unless all remote calls were requested, so the getter returns an empty Optional
     * by default.
     */
    private Iterator<Call> allRemoteCallsIterator;

    @Override
    public long getResponseTime()
    {
        return responseTime;
    }

    @Override
    public long getCPUTime()
    {
        return cpuTime;
    }

    @Override
    public long getMemoryAllocated()
    {
        return memoryAllocated;
    }

    @Override
    public int getNoOfSqlCalls()
    {
        return noOfSqlCalls;
    }

    @Override
    public int getNoOfRedisCalls()
    {
        return noOfRedisCalls;
    }

    @Override
    public int getNoOfDfsCalls()
    {
        return noOfDfsCalls;
    }

    @Override
    public int getNoOfCassandraCalls()
    {
        return noOfCassandraCalls;
    }

    @Override
    public int getNoOfHttpCalls()
    {
        return noOfHttpCalls;
    }

    @Override
    public int getNoOfOtherCalls()
    {
        return noOfOtherCalls;
    }

    @Override
    public int getTotalNoOfCalls()
    {
        return totalNoOfCalls;
    }

    @Override
    public long getSqlTime()
    {
        return sqlTime;
    }

    @Override
    public long getRedisTime()
    {
        return redisTime;
    }

    @Override
    public long getDfsTime()
    {
        return dfsTime;
    }

    @Override
    public long getCassandraTime()
    {
        return cassandraTime;
    }

    @Override
    public long getHttpTime()
    {
        return httpTime;
    }

    @Override
    public Optional<Iterator<Call>> getAllRemoteCallsIterator()
    {
        return Optional.ofNullable(allRemoteCallsIterator);
    }
    
    ReqMetricsImpl setCPUTime(long cpuTime)
    {
        this.cpuTime = cpuTime;
        return this;
    }
    
    ReqMetricsImpl setResponseTime(long responseTime)
    {
        this.responseTime = responseTime;
        return this;
    }
    
    ReqMetricsImpl setMemoryAllocated(long memoryAllocated)
    {
        this.memoryAllocated = memoryAllocated;
        return this;
    }

    ReqMetricsImpl incrSqlCalls()
    {
        this.noOfSqlCalls++;
        return this;
    }

    ReqMetricsImpl incrRedisCalls()
    {
        this.noOfRedisCalls++;
        return this;
    }

    ReqMetricsImpl incrDfsCalls()
    {
        this.noOfDfsCalls++;
        return this;
    }

    ReqMetricsImpl incrCassandraCalls()
    {
        this.noOfCassandraCalls++;
        return this;
    }

    ReqMetricsImpl incrHttpCalls()
    {
        this.noOfHttpCalls++;
        return this;
    }

    ReqMetricsImpl incrOtherCalls()
    {
        this.noOfOtherCalls++;
        return this;
    }

    ReqMetricsImpl setTotalNoOfCalls(int totalNoOfCalls)
    {
        this.totalNoOfCalls = totalNoOfCalls;
        return this;
    }

    /**
     * Adds rather than replaces, so each call of the type adds its duration; durations 3 and 5
     * leave sqlTime at 8.
     */
    ReqMetricsImpl incrSqlTime(long sqlTime)
    {
        this.sqlTime += sqlTime;
        return this;
    }

    ReqMetricsImpl incrRedisTime(long redisTime)
    {
        this.redisTime += redisTime;
        return this;
    }

    ReqMetricsImpl incrDfsTime(long dfsTime)
    {
        this.dfsTime += dfsTime;
        return this;
    }

    ReqMetricsImpl incrCassandraTime(long cassandraTime)
    {
        this.cassandraTime += cassandraTime;
        return this;
    }

    ReqMetricsImpl incrHttpTime(long httpTime)
    {
        this.httpTime += httpTime;
        return this;
    }

    /**
     * Unlike the other mutators this returns nothing, so it ends any chain.
     */
    void setAllRemoteCallsIterator(Iterator<Call> allRemoteCallsIterator)
    {
        this.allRemoteCallsIterator = allRemoteCallsIterator;
    }
}
