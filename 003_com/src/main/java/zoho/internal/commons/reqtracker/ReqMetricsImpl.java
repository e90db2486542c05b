/*
 * Per-request metrics value object. Callers outside the package see it only through the read-only
 * ReqMetrics getters, while the package-private setters let RequestTrackerImpl fill it in two
 * phases. At start the CPU, memory and response-time fields hold raw baselines. At completion they
 * are overwritten with the differences from those baselines, so their meaning depends on which
 * phase has run. Most setters return this for chaining, and most replace the stored value;
 * addOtherCalls is the one that adds to it.
 */
package zoho.internal.commons.reqtracker;

import com.zoho.commons.reqtracker.ReqMetrics;
import com.zoho.instrument.Call;

import java.util.Iterator;
import java.util.Optional;

public class ReqMetricsImpl implements ReqMetrics {
	/**
	 * Holds raw thread CPU nanoseconds after start and elapsed milliseconds after complete.
	 */
	private long cpuTime;
	/**
	 * Holds a wall-clock start timestamp in milliseconds until complete replaces it with the
	 * elapsed time.
	 */
	private long responseTime;
	/**
	 * Holds the thread's allocated-byte counter after start and the bytes allocated during the
	 * request after complete.
	 */
	private long memoryAllocated;
	private int noOfSqlCalls;
	private int noOfRedisCalls;
	private int noOfDfsCalls;
	private int noOfCassandraCalls;
	private int noOfHttpCalls;
	private int noOfOtherCalls;
	/**
	 * Set from the instrumented request's own remote-call count, not summed from the per-kind
	 * counters, so the two can differ.
	 */
	private int totalNoOfCalls;
	private long sqlTime;
	private long redisTime;
	private long dfsTime;
	private long cassandraTime;
	private long httpTime;
	/**
	 * Null unless all-remote-call tracking was enabled and an instrumented request existed at
	 * completion.
	 */
	private Iterator<Call> allRemoteCallsIterator;

	@Override
	public long getResponseTime() {
		return this.responseTime;
	}

	@Override
	public long getCPUTime() {
		return this.cpuTime;
	}

	@Override
	public long getMemoryAllocated() {
		return this.memoryAllocated;
	}

	@Override
	public int getNoOfSqlCalls() {
		return this.noOfSqlCalls;
	}

	@Override
	public int getNoOfRedisCalls() {
		return this.noOfRedisCalls;
	}

	@Override
	public int getNoOfDfsCalls() {
		return this.noOfDfsCalls;
	}

	@Override
	public int getNoOfCassandraCalls() {
		return this.noOfCassandraCalls;
	}

	@Override
	public int getNoOfHttpCalls() {
		return this.noOfHttpCalls;
	}

	@Override
	public int getNoOfOtherCalls() {
		return this.noOfOtherCalls;
	}

	@Override
	public int getTotalNoOfCalls() {
		return this.totalNoOfCalls;
	}

	@Override
	public long getSqlTime() {
		return this.sqlTime;
	}

	@Override
	public long getRedisTime() {
		return this.redisTime;
	}

	@Override
	public long getDfsTime() {
		return this.dfsTime;
	}

	@Override
	public long getCassandraTime() {
		return this.cassandraTime;
	}

	@Override
	public long getHttpTime() {
		return this.httpTime;
	}

	@Override
	public Optional<Iterator<Call>> getAllRemoteCallsIterator() {
		// An empty Optional means the iterator was never attached.
		return Optional.ofNullable(this.allRemoteCallsIterator);
	}

	ReqMetricsImpl setCPUTime(long cpuTime) {
	    this.cpuTime = cpuTime;
	    return this;
	}

	ReqMetricsImpl setResponseTime(long responseTime) {
	    this.responseTime = responseTime;
	    return this;
	}

	ReqMetricsImpl setMemoryAllocated(long memoryAllocated) {
	    this.memoryAllocated = memoryAllocated;
	    return this;
	}

	/**
	 * Replaces the count, so a second summary entry feeding the SQL counters would overwrite the
	 * first; the HTTP counters are accumulated by the caller instead.
	 */
	ReqMetricsImpl setSqlCalls(int sqlCalls) {
	    this.noOfSqlCalls = sqlCalls;
	    return this;
	}

	ReqMetricsImpl setRedisCalls(int redisCalls) {
	    this.noOfRedisCalls = redisCalls;
	    return this;
	}

	ReqMetricsImpl setDfsCalls(int dfsCalls) {
	    this.noOfDfsCalls = dfsCalls;
	    return this;
	}

	ReqMetricsImpl setCassandraCalls(int cassandraCalls) {
	    this.noOfCassandraCalls = cassandraCalls;
	    return this;
	}

	ReqMetricsImpl setHttpCalls(int httpCalls) {
	    this.noOfHttpCalls = httpCalls;
	    return this;
	}

	/**
	 * Adds rather than assigns, so hits from every summary entry that falls into the default case
	 * sum here. For example, 2 and 3 hits give 5.
	 */
	ReqMetricsImpl addOtherCalls(int count) {
	    this.noOfOtherCalls += count;
	    return this;
	}

	ReqMetricsImpl setTotalNoOfCalls(int totalNoOfCalls) {
	    this.totalNoOfCalls = totalNoOfCalls;
	    return this;
	}

	ReqMetricsImpl setSqlTime(long sqlTime) {
	    this.sqlTime = sqlTime;
	    return this;
	}

	ReqMetricsImpl setRedisTime(long redisTime) {
	    this.redisTime = redisTime;
	    return this;
	}

	ReqMetricsImpl setDfsTime(long dfsTime) {
	    this.dfsTime = dfsTime;
	    return this;
	}

	ReqMetricsImpl setCassandraTime(long cassandraTime) {
	    this.cassandraTime = cassandraTime;
	    return this;
	}

	ReqMetricsImpl setHttpTime(long httpTime) {
	    this.httpTime = httpTime;
	    return this;
	}

	/**
	 * Returns void, unlike the other setters, so it cannot sit in a chain.
	 */
	void setAllRemoteCallsIterator(Iterator<Call> allRemoteCallsIterator) {
	    this.allRemoteCallsIterator = allRemoteCallsIterator;
	}
}
