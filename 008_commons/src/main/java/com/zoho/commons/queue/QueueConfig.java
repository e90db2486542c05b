/*
 * Holds the process-wide, read-only map from topic name to TopicInfo and drives consumer start and
 * shutdown across it. QueueInitializer calls initialize once with the loaded topics; a second call
 * throws. Each lookup, start and shutdown first checks isInitialized, which also treats an empty
 * map as uninitialized. Consumer start runs on a Timer through ConsumerStartTask, which retries a
 * failed start after a configured delay.
 */
package com.zoho.commons.queue;

import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.PropertiesUtil;
import com.zoho.queue.agent.consumer.ConsumerManager;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueConfig {

  private static final Logger LOGGER = Logger.getLogger(QueueConfig.class.getName());

  public enum QueueType {
    ZQUEUE,
    IN_MEMORY_QUEUE
  }

  private static QueueConfig _instance;
  private final Map<String, TopicInfo> topicInfoMap;

  QueueConfig(Map<String, TopicInfo> topicInfoMap) {
    // The copy detaches the config from the caller's map, and the unmodifiable wrapper rejects
    // later puts, so the topic set is fixed once initialized.
    this.topicInfoMap = Collections.unmodifiableMap(new ConcurrentHashMap<>(topicInfoMap));
    LOGGER.log(Level.SEVERE, "[ZCL-Queue] Config initialized :: Topics configured : {0}", topicInfoMap.keySet());
  }

  /**
   * Initialize Queue Config does not start consumers.
   * @param topicInfoMap TopicInfo map
   */
  static void initialize(Map<String, TopicInfo> topicInfoMap) {
    if(_instance == null) {
      _instance = new QueueConfig(topicInfoMap);
    } else {
      throw new ZCLException("[ZCL-Queue] QueueConfig Already initialized");
    }
  }

  static boolean isInitialized() {
    return _instance != null && !_instance.topicInfoMap.isEmpty();
  }

  public static TopicInfo getTopicInfo(String topic) {
    if(isInitialized()) {
      return _instance.topicInfoMap.get(topic);
    } else {
      throw new ZCLException("[ZCL-Queue] QueueConfig not initialized or empty");
    }
  }

  /**
   * Sizes the ZQueue consumer executor pool and starts every configured consumer.
   * @return number of consumers started
   */
  static short startConsumers() throws Exception {
    if(isInitialized()) {
      // The first pass sums thread counts of ZQueue consumers only, so the shared executor pool is
      // sized before any consumer starts. For example, two ZQueue topics with 3 and 2 threads give
      // a pool of 5, and in-memory consumers add nothing.
      int totalZQConsumersCount = 0;
      for(Map.Entry<String, TopicInfo> entry : _instance.topicInfoMap.entrySet()) {
        TopicInfo topicInfo = entry.getValue();
        if(topicInfo.getQueueType().equals(QueueType.ZQUEUE) && topicInfo.getConsumer() != null) {
          totalZQConsumersCount += topicInfo.getConsumer().getThreadCount();
        }
      }
      if(totalZQConsumersCount > 0) {
        ConsumerManager.setSimplifiedConsumerExecutorPoolSize(totalZQConsumersCount);
      }

      short consumerStartCount = 0;
      // The second pass starts each non-null consumer of either queue type. If one start throws,
      // the exception reaches ConsumerStartTask, and a retry runs this whole method again from the
      // first topic.
      for(Map.Entry<String, TopicInfo> entry : _instance.topicInfoMap.entrySet()) {
        TopicInfo topicInfo = entry.getValue();
        if (topicInfo.getConsumer() != null) {
          topicInfo.getConsumer().start();
          consumerStartCount++;
        }
      }
      return consumerStartCount;
    } else {
      throw new ZCLException("[ZCL-Queue] QueueConfig not initialized or empty");
    }
  }

  static void shutdownConsumers() throws Exception {
    if(isInitialized()) {
      for (Map.Entry<String, TopicInfo> entry : _instance.topicInfoMap.entrySet()) {
        TopicInfo topicInfo = entry.getValue();
        if (topicInfo.getConsumer() != null) {
          topicInfo.getConsumer().shutdown();
        }
      }
    } else {
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] No Topic configured to shutdown consumers");
    }
  }

  /**
   * Starts the configured consumers and reschedules itself on failure
   * until consumerStartRetryCount is used up.
   */
  static class ConsumerStartTask extends TimerTask {

    static Timer TIMER;
    /**
     * Read once when the class loads, and counts the retries left across all scheduled tasks.
     */
    static int consumerStartRetryCount = PropertiesUtil.ZCLProperties.getInt("startConsumerRetryCount");

    @Override
    public void run() {
      try {
        short consumerStartCount = startConsumers();
        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers started .. No of consumers started {0}", consumerStartCount);
      }
      catch (Exception e) {
        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while starting consumers :: ", e);
        // The post-decrement compares the value before subtracting. With a count of 2, the first
        // and second failures reschedule (leaving 1, then 0) and the third gives up, making three
        // attempts in all. The logged count is the number of retries left.
        if( (consumerStartRetryCount--) !=0) {
          scheduleConsumerStartTask();
          LOGGER.log(Level.SEVERE, "[ZCL-Queue] Retrying to start consumers :: attempt count : {0}", consumerStartRetryCount);
        } else {
          LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer start attempt exceeded. Consumer starting failed");
        }
      }
    }

    static void scheduleConsumerStartTask() {
      if(isInitialized()) {
        if (null == TIMER) {
          // Created once and reused for retries. Its thread is non-daemon, so it keeps the JVM
          // alive.
          TIMER = new Timer(ConsumerStartTask.class.getName() + "-Thread", false);
        }
        // Timer.schedule takes the delay in milliseconds.
        TIMER.schedule(new ConsumerStartTask(), PropertiesUtil.ZCLProperties.getLong("startConsumersDelay"));
      } else {
        LOGGER.log(Level.SEVERE, "[ZCL-Queue] No Topic configured to start consumers");
      }
    }
  }
}
