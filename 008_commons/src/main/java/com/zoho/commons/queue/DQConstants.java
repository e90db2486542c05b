package com.zoho.commons.queue;

public class DQConstants
{
	public static final int PRODUCER_POOL_DEFAULT_CORE_SIZE = 3;

	public static final int PRODUCER_POOL_DEFAULT_MAX_SIZE = 3;

	public static final int MAX_RETRIES_COUNT = 3;

	/**
	 * Holds three values, matching MAX_RETRIES_COUNT; each is double the one before.
	 */
	public static final int[] RETRY_TIMES = new int[]{2, 4, 8};

	public static final long CONSUMER_DEFAULT_POLL_TIMEOUT = 1000L;
}
