package com.zoho.commons.queue;

import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException.QueueErrorCode;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the process-wide topic map, which is fixed once initialize has run.
 */
public class QueueConfig
{
	private static final Logger LOGGER = Logger.getLogger( QueueConfig.class.getName() );

	private static QueueConfig _instance;
	private final Map< String, TopicInfo<?, ?> > topicInfoMap;

	public enum QueueType
	{
		ZQUEUE, IN_MEMORY_QUEUE;
	}

	/**
	 * Creates an instance of QueueConfig.
	 * Prevents instantiation from outside the package.
	 * @param topicInfoMap A map containing topic information to be used by QueueConfig.
	 */
	QueueConfig(Map<String, TopicInfo<?, ?>> topicInfoMap)
	{
		// The map is copied, so later changes to the caller's map are not seen. ConcurrentHashMap
		// rejects null keys and values, so a null topic name or TopicInfo throws here.
		this.topicInfoMap = Collections.unmodifiableMap( new ConcurrentHashMap<String, TopicInfo<?, ?>>(topicInfoMap) );
		LOGGER.log( Level.SEVERE, "[ZCL-Queue] Config initialized :: Topics configured : {0}", new Object[] { topicInfoMap.keySet() } );
	}

	/**
	 * Initializes the QueueConfig with the provided topic information map if it has not been initialized previously.
	 * If initialization has already occurred, an exception is thrown to prevent re-initialization.
	 * 
	 * @param topicInfo A map containing topic information to be used by QueueConfig.
	 */
	static void initialize(Map<String, TopicInfo<?, ?>> topicInfo)
	{
		// A second call throws instead of replacing the existing instance.
		if( _instance == null )
		{
			_instance = new QueueConfig( topicInfo );
		}
		else
		{
			throw new ZCLQueueRuntimeException( QueueErrorCode.QUEUE_CONFIG_ALREADY_INITIALIZED, "[ZCL-Queue] QueueConfig Already initialized" );
		}
	}

	/**
	 * Checks if the QueueConfig has been initialized with topic information.
	 * 
	 * @return {@code true} if QueueConfig is initialized with topic information,
	 *         {@code false} otherwise.
	 */
	static boolean isInitialized()
	{
		// An empty map counts as not initialized, so every accessor throws or skips even after
		// initialize has been called.
		return _instance != null && !_instance.topicInfoMap.isEmpty();
	}

	/**
	 * Retrieves the {@link TopicInfo} associated with the given topic.
	 * 
	 * @param topic The topic for which information is requested.
	 * @return The {@link TopicInfo} for the specified topic.
	 * @throws ZCLQueueRuntimeException if the QueueConfig is not initialized.
	 */
	public static TopicInfo getTopicInfo(String topic)
	{
		if( isInitialized() )
		{
			// Returns null for a topic that is not configured.
			return _instance.topicInfoMap.get( topic );
		}
		else
		{
			throw new ZCLQueueRuntimeException( QueueErrorCode.QUEUE_CONFIG_NOT_INITIALIZED, "[ZCL-Queue] QueueConfig not initialized or empty" );
		}
	}

	/**
	 * Starts consumers for all configured topics that have an associated consumer.
	 * 
	 * @return The number of consumers started.
	 * @throws ZCLQueueRuntimeException if the QueueConfig is not initialized.
	 */
	static short startConsumers()
	{
		if( isInitialized() )
		{
			short consumerStartCount = 0;
			for( Map.Entry<String, TopicInfo<?, ?>> entry : _instance.topicInfoMap.entrySet() )
			{
				TopicInfo<?, ?> topicInfo = entry.getValue();
				// The first getConsumer call may initialize the listeners. It returns null for
				// restricted topics, and those are skipped.
				if( topicInfo.getConsumer() != null )
				{
					topicInfo.getConsumer().start();
					consumerStartCount++;
				}
			}
			return consumerStartCount;
		}
		else
		{
			throw new ZCLQueueRuntimeException( QueueErrorCode.QUEUE_CONFIG_NOT_INITIALIZED, "[ZCL-Queue] QueueConfig not initialized or empty" );
		}
	}

	/**
	 * Shuts down all consumers for all configured topics that have an associated consumer.
	 */
	static void shutdownConsumers()
	{
		if( isInitialized() )
		{
			for( Map.Entry<String, TopicInfo<?, ?>> entry : _instance.topicInfoMap.entrySet() )
			{
				TopicInfo<?, ?> topicInfo = entry.getValue();
				if( topicInfo.getConsumer() != null )
				{
					topicInfo.getConsumer().shutdown();
				}
			}
		}
		else
		{
			LOGGER.log( Level.SEVERE, "[ZCL-Queue] No Topic configured to shutdown consumers" );
		}
	}

	/**
	 * A TimerTask responsible for starting consumers after a scheduled delay.
	 */
	static class ConsumerStartTask extends TimerTask
	{
		static Timer TIMER;
		/**
		 * This is read once at class load and shared by every task, so each failed attempt uses up
		 * the same budget.
		 */
		static int consumerStartRetryCount = ZCLProperties.getInt( "queue.startConsumerRetryCount" );

		public void run()
		{
			try
			{
				short consumerStartCount = startConsumers();
				LOGGER.log( Level.SEVERE, "[ZCL-Queue] Consumers started .. Consumers started for {0} topics.", new Object[] { consumerStartCount } );
			}
			catch( Exception e )
			{
				LOGGER.log( Level.SEVERE, " [ZCL-Queue] [ZCL QUEUE ALERT] Exception while starting consumers :: ", e );
				// This is a post-decrement. A value of 3 allows three rescheduled attempts, 0
				// allows none, and a negative value never reaches 0, so retries continue.
				if( consumerStartRetryCount-- != 0 )
				{
					scheduleConsumerStartTask();
					// Logs the count after the decrement, so starting from 3 the first retry logs
					// 2.
					LOGGER.log( Level.SEVERE, "[ZCL-Queue] Retrying to start consumers :: attempt count : {0}", new Object[] { consumerStartRetryCount } );
				}
				else
				{
					LOGGER.log( Level.SEVERE, "[ZCL-Queue] [ZCL QUEUE ALERT]  Consumer start attempt exceeded. Consumer starting failed" );
				}
			}
		}

		/**
		 * Schedules a task to start consumers for configured topics.
		 */
		static void scheduleConsumerStartTask()
		{
			if( isInitialized() )
			{
				if( TIMER == null )
				{
					// The timer is a non-daemon thread, so it keeps the JVM alive. It is created
					// once and reused for every retry.
					TIMER = new Timer( ConsumerStartTask.class.getName() + "-Thread", false );
				}
				// The delay is read on every schedule, so each retry waits the currently
				// configured delay.
				TIMER.schedule( new ConsumerStartTask(), ZCLProperties.getLong( "queue.startConsumersDelay" ) );
			}
			else
			{
				LOGGER.log( Level.SEVERE, "[ZCL-Queue] No Topic configured to start consumers" );
			}
		}
	}
}
