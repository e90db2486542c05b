/*
 * Holds queue settings shared across the package: fixed producer and consumer tuning values, plus
 * retry delays and topic sets read once from configuration in static initializers when the class
 * first loads, and the lifecycle states that topic info objects use to track producer and consumer
 * setup.
 */
package com.zoho.commons.queue;

import com.zoho.commons.util.PropertiesUtil.ZCLProperties;
import com.zoho.conf.Configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PQConstants
{
    public static final String TOPIC_PARTITIONS_COUNT = "totalNumberOfPartitions";
    
    public static class Strings
    {
    	public static final String BLANK_SPACE = " ";
    	public static final String LESS_THAN = "<";
    	public static final String GREATER_THAN = ">";
    }

    //Producer
    public static final int DEFAULT_PRODUCER_POOL_CORE_SIZE = 5;
    public static final int DEFAULT_PRODUCER_POOL_MAX_SIZE = 5;

    public static final int MAX_PRODUCER_RETRIES_COUNT = ZCLProperties.getInt("queue.zq.producerMaxRetriesCount");
    public static final long[] PRODUCER_RETRY_DELAY_IN_MILLIS;
    static {
        String[] producerWaitTimesBeforeRetry = ZCLProperties.getString( "queue.zq.producerWaitTimesBeforeRetry" ).split(",");
        // The array has exactly MAX_PRODUCER_RETRIES_COUNT slots, so the delay property must list
        // at least that many comma-separated numbers and extras are ignored; for example, a count
        // of 3 with "100,200,400,800" gives {100, 200, 400}.
        long[] waitTimes = new long[MAX_PRODUCER_RETRIES_COUNT];
        for (int i = 0; i < MAX_PRODUCER_RETRIES_COUNT; i++) {
            // Entries are not trimmed, so a space beside a comma makes Long.parseLong throw inside
            // the static initializer, and the class then fails to load.
            waitTimes[i] = Long.parseLong(producerWaitTimesBeforeRetry[i]);
        }
        PRODUCER_RETRY_DELAY_IN_MILLIS = waitTimes;
    }

    public static final Set<String> DIRECT_FALLBACK_TOPICS = new HashSet<>();
    static {
        String directFallbackTopics = ZCLProperties.getString("queue.zq.directFallbackTopics");
        // A missing property leaves the set empty; entries keep any surrounding spaces, so topic
        // names must be listed without them to match.
        if(directFallbackTopics != null)
        {
            DIRECT_FALLBACK_TOPICS.addAll(Arrays.asList(directFallbackTopics.split(",")));
        }
    }

    //Consumer
    public static final long DEFAULT_CONSUMER_POLL_TIMEOUT = 1000L;
    public static final long CONSUMER_PROCESSING_THRESHOLD_TIME = 5000L;

    public static final Set<String> CONSUMER_ENABLED_TOPICS;
    static {
        CONSUMER_ENABLED_TOPICS = new HashSet<>();
        // Unlike the producer settings, this list is read from Configuration rather than
        // ZCLProperties.
        String consumerEnabledTopics = Configuration.getString( "queue.zq.enableConsumerForTopics" );

        if( consumerEnabledTopics != null )
        {
            CONSUMER_ENABLED_TOPICS.addAll( Arrays.asList( consumerEnabledTopics.split( "," ) ) );
        }
    }
    
    /**
	 * Default interval (in milliseconds) between consumer poll operations.
	 */
	public static final int DEFAULT_CONSUMER_POLL_INTERVAL = 300000;

	/**
	 * Number of server instances configured to run consumers,
	 * read from "queue.zq.consumerServerCount".
	 */
	public static final Integer QUEUE_CONSUMER_SERVER_COUNT = Configuration.getInteger( "queue.zq.consumerServerCount" );
	
    //State
	public enum State
    {
        INITIALIZATION_RESTRICTED,
        YET_TO_INITIALIZE,
        INITIALIZATION_SUCCESS,
        INITIALIZATION_FAILURE;
    }
    
}
