/*
 * Holds the process-wide, write-once registry of configured topics and drives their consumers. The
 * loader calls initialize once with the parsed map, after which getTopicInfo looks topics up.
 * Consumers are started by a timer task that retries on failure, and shutdown stops every non-null
 * consumer. A registry with no topics counts as uninitialized everywhere.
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

public class QueueConfig
{

    private static final Logger LOGGER = Logger.getLogger(QueueConfig.class.getName());

    private static QueueConfig _instance = null;

    private final Map<String, TopicInfo> topicInfoMap;

    QueueConfig(Map<String,TopicInfo> topicInfoMap)
    {
        // The map is copied and wrapped read-only, so later changes to the caller's map do not
        // reach the registry. ConcurrentHashMap rejects null keys and values.
        this.topicInfoMap = Collections.unmodifiableMap(new ConcurrentHashMap<>(topicInfoMap));
        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Config initialized :: Topics configured : {0}", new Object[]{topicInfoMap.keySet()});
    }

    /**
     * Succeeds only while no instance exists and throws on any later call, so the set of topics is
     * fixed after the first load.
     */
    static void initialize(Map<String, TopicInfo> topicInfoMap)
    {
        if (_instance == null)
        {
            _instance = new QueueConfig(topicInfoMap);
        }
        else
        {
            throw new ZCLException("[ZCL-Queue] QueueConfig Already initialized");
        }

    }

    static boolean isInitialized()
    {
        return _instance != null && !_instance.topicInfoMap.isEmpty();
    }

    public enum QueueType
    {
        MQUEUE, IN_MEMORY_QUEUE
    }

    public static TopicInfo getTopicInfo(String topic)
    {
        if (!isInitialized())
        {
            throw new ZCLException("[ZCL-Queue] QueueConfig not initialized or empty");
        }
        // Returns null for a topic name that was not configured.
        return _instance.topicInfoMap.get(topic);
    }

    /**
     * Counts only topics that have a consumer. An exception from any start propagates to the
     * caller without a count, after the consumers earlier in the loop have already been started.
     */
    static short startConsumers() throws Exception
    {
        if (!isInitialized())
        {
            throw new ZCLException("[ZCL-Queue] QueueConfig not initialized or empty");
        }
        short consumerStartCount = 0;
        for (Map.Entry<String, TopicInfo> entry : _instance.topicInfoMap.entrySet())
        {
            TopicInfo topicInfo = entry.getValue();
            if (topicInfo.getConsumer() != null)
            {
                topicInfo.getConsumer().start();
                consumerStartCount++;
            }
        }
        return consumerStartCount;
    }

    static void shutdownConsumers() throws Exception
    {
        if (isInitialized())
        {
            for (Map.Entry<String, TopicInfo> entry : _instance.topicInfoMap.entrySet())
            {
                TopicInfo topicInfo = entry.getValue();
                if (topicInfo.getConsumer() != null)
                {
                    topicInfo.getConsumer().shutdown();
                }
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] No Topic configured to shutdown consumers");
        }
    }

    static class ConsumerStartTask extends TimerTask
    {

        @Override
        public void run()
        {
            try
            {
                short consumerStartCount = startConsumers();
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers started .. No of consumers started {0}", new Object[]{consumerStartCount});
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while starting consumers :: ", e);
                // This is a post-decrement check. A starting count of 2 allows two rescheduled
                // attempts, and the logged value is the count left after the current attempt.
                if (consumerStartRetryCount-- != 0)
                {
                    scheduleConsumerStartTask();
                    LOGGER.log(Level.SEVERE, "[ZCL-Queue] Retrying to start consumers :: attempt count : {0}", new Object[]{consumerStartRetryCount});
                }
                else
                {
                    LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer start attempt exceeded. Consumer starting failed");
                }
            }
        }

        /**
         * The timer is created once and then reused, and its thread is non-daemon. Each attempt
         * waits startConsumersDelay milliseconds before it runs.
         */
        static void scheduleConsumerStartTask()
        {
            if (QueueConfig.isInitialized())
            {
                if (TIMER == null)
                {
                    TIMER = new Timer(ConsumerStartTask.class.getName() + "-Thread", false);
                }
                TIMER.schedule(new ConsumerStartTask(), PropertiesUtil.ZCLProperties.getLong("startConsumersDelay"));
            }
            else
            {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] No Topic configured to start consumers");
            }
        }

        /**
         * Read once at class load and shared by all attempts, so the retry budget is not reset
         * between calls.
         */
        static int consumerStartRetryCount = PropertiesUtil.ZCLProperties.getInt("startConsumerRetryCount");
        static Timer TIMER;

    }

}
