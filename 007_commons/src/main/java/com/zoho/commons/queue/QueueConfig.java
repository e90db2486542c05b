/*
 * Holds the process-wide map from topic name to TopicInfo, set once by initialize, and starts or
 * shuts down each topic's consumer. ConsumerStartTask runs startConsumers on a shared timer after
 * a configured delay and reschedules itself on failure until its retry count runs out.
 * getTopicInfo, startConsumers and the scheduler throw or log until a non-empty map has been
 * given.
 */
package com.zoho.commons.queue;

import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.PropertiesUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueConfig {
	
	private static final Logger LOGGER = Logger.getLogger(QueueConfig.class.getName());
	private static QueueConfig _instance;
	private final Map<String, TopicInfo<?, ?>> topicInfoMap;
	
	public enum QueueType {
		ZQUEUE,
		IN_MEMORY_QUEUE
	}

	QueueConfig(Map<String, TopicInfo<?, ?>> topicInfoMap) {
		// The copy hides later changes to the caller's map, and ConcurrentHashMap rejects a null
		// topic name or TopicInfo with a NullPointerException.
		this.topicInfoMap = Collections.unmodifiableMap(new ConcurrentHashMap<>(topicInfoMap));
		LOGGER.log(Level.SEVERE, "[ZCL-Queue] Config initialized :: Topics configured : {0}", topicInfoMap.keySet());
	}
	
	static void initialize(Map<String, TopicInfo<?, ?>> topicInfoMap) {
		if (_instance == null) {
			_instance = new QueueConfig(topicInfoMap);
		} else {
			throw new ZCLException("[ZCL-Queue] QueueConfig Already initialized");
		}
	}
	
	static boolean isInitialized() {
		// A config built from an empty map counts as not initialized, yet initialize still refuses
		// a second call.
		return _instance != null && !_instance.topicInfoMap.isEmpty();
	}
	
	public static TopicInfo getTopicInfo(String topic) {
		if (isInitialized()) {
			// An unknown topic name yields null rather than an exception.
			return _instance.topicInfoMap.get(topic);
		}
		throw new ZCLException("[ZCL-Queue] QueueConfig not initialized or empty");
	}
	
	static short startConsumers() throws Exception {
		if (isInitialized()) {
			short consumerStartCount = 0;
			for (Map.Entry<String, TopicInfo<?, ?>> entry : _instance.topicInfoMap.entrySet()) {
				TopicInfo<?, ?> topicInfo = entry.getValue();
				if (topicInfo.getConsumer() != null) {
					// An exception from start leaves the loop, so later topics are not started in
					// that pass and no count is returned.
					topicInfo.getConsumer().start();
					consumerStartCount++;
				}
			}
			return consumerStartCount;
		}
		throw new ZCLException("[ZCL-Queue] QueueConfig not initialized or empty");
	}
	
	static void shutdownConsumers() throws Exception {
		if (isInitialized()) {
			for (Map.Entry<String, TopicInfo<?, ?>> entry : _instance.topicInfoMap.entrySet()) {
				TopicInfo<?, ?> topicInfo = entry.getValue();
				if (topicInfo.getConsumer() != null) {
					topicInfo.getConsumer().shutdown();
				}
			}
		} else {
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] No Topic configured to shutdown consumers");
		}
	}
	
	static class ConsumerStartTask extends TimerTask {
		static Timer TIMER;
		/**
		 * Read once when the class loads and shared by every task; each failed attempt decrements
		 * it.
		 */
		static int consumerStartRetryCount = PropertiesUtil.ZCLProperties.getInt("queue.startConsumerRetryCount");
		
		@Override
		public void run() {
			try {
				short consumerStartCount = QueueConfig.startConsumers();
				LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers started .. No of consumers started {0}", consumerStartCount);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while starting consumers :: ", e);
				// Post-decrement: with a count of 3, failures while it is 3, 2 and 1 reschedule,
				// giving three retries, and the failure at 0 gives up.
				if (consumerStartRetryCount-- != 0) {
					scheduleConsumerStartTask();
					LOGGER.log(Level.SEVERE, "[ZCL-Queue] Retrying to start consumers :: attempt count : {0}", consumerStartRetryCount);
				} else {
					LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer start attempt exceeded. Consumer starting failed");
				}
			}
		}
		
		static void scheduleConsumerStartTask() {
			if (QueueConfig.isInitialized()) {
				if (TIMER == null) {
					// Created lazily as a non-daemon thread and reused for every retry; the delay
					// passed to schedule is in milliseconds.
					TIMER = new Timer(ConsumerStartTask.class.getName() + "-Thread", false);
				}
				TIMER.schedule(new ConsumerStartTask(), PropertiesUtil.ZCLProperties.getLong("queue.startConsumersDelay"));
			} else {
				LOGGER.log(Level.SEVERE, "[ZCL-Queue] No Topic configured to start consumers");
			}
		}
	}
}
