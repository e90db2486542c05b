/*
 * Shared constants for the persistent queue: the partition-count key read from topic info,
 * producer pool and retry settings, and the consumer poll timeout.
 */
package com.zoho.commons.queue;

public class PQConstants {
	public static final String TOPIC_PARTITIONS_COUNT = "totalNumberOfPartitions";
	public static final int PRODUCER_POOL_DEFAULT_CORE_SIZE = 3;
	public static final int PRODUCER_POOL_DEFAULT_MAX_SIZE = 3;
	public static final int PRODUCER_MAX_RETRIES_COUNT = 3;
	public static final int[] PRODUCER_RETRY_WAIT_TIMES = {2, 4, 8};
	public static final long CONSUMER_DEFAULT_POLL_TIMEOUT = 1000L;
}
