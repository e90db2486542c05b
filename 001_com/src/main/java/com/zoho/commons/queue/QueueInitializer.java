/*
 * Reads every module's zcl-queue.properties into topic definitions and registers them with
 * QueueConfig, building either an in-memory queue topic or a ZQUEUE topic for each. For ZQUEUE
 * topics the producer is created while loading, and when the topic is enabled for consumption
 * here, a consumer is created with a thread count derived from the topic's partition count. Those
 * thread counts add up into a static total that sets the consumer executor pool size. initialize
 * must run before startConsumers, which only defers the actual start until a startup notification
 * arrives. Both entry points return early in read-only mode.
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.sas.provisioning.Configuration;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.queue.consumer.PQConsumerInfo;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.consumer.ProcessorInfo;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.queue.producer.PQFallback;
import com.zoho.commons.queue.producer.PQProducerInfo;
import com.zoho.commons.util.CCommon;
import com.zoho.queue.agent.ZQAgentAPI;
import com.zoho.queue.agent.consumer.ConsumerManager;
import com.zoho.queue.agent.consumer.ZQConsumerConfig;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.Partitioner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueInitializer
{
    private static final Logger LOGGER = Logger.getLogger(QueueInitializer.class.getName());

    /**
     * Running total of ZQUEUE consumer threads across all files loaded in one initialize call;
     * each load adds its own share.
     */
    private static int totalPQConsumersCount = 0;

    /**
     * Loads all queue configuration files into one map and initializes QueueConfig with it; any
     * failure is logged and rethrown to the caller.
     */
    public static void initialize() throws Exception
    {
        try
        {
            // In read-only mode nothing is loaded, so QueueConfig is never initialized and no
            // producers or consumers are created.
            if(Configuration.isAppReadOnly)
            {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Skipping the initialization of Queue Config as server is started in RO mode");
                return;
            }
            //Call property override prior to loading the queue.properties.
            if(!com.zoho.conf.Configuration.getBoolean("production"))
            {
                // Set as a system property only when the production flag is false, and before any
                // configuration file is read.
                System.setProperty("zq.server.domain", "https://mq.staging.example/");
            }
            Map<String, TopicInfo<?,?>> topicInfoMap = new HashMap<>();
            // Reset so that calling initialize again does not add onto the previous total.
            totalPQConsumersCount = 0;
            for(File queuePropFile : CCommon.getConfFileFromAllModules("zcl-queue.properties"))
            {
                // The map is shared across files, so a topic defined in two modules fails as a
                // duplicate.
                load(queuePropFile, topicInfoMap);
            }
            // An in-memory topic whose consumer.start is not true is skipped and never added, so
            // the map can end up empty; QueueConfig is then not initialized.
            if(!topicInfoMap.isEmpty())
            {
                QueueConfig.initialize(topicInfoMap);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while initializing queue props :: ", e);
            throw e;
        }
    }
    
    /**
     * Parses one properties file, builds a TopicInfo per topic and adds it to the shared map,
     * throwing on any invalid or duplicate topic.
     */
    private static void load(File file, Map<String, TopicInfo<?,?>> topicInfoMap) throws Exception
    {
        Properties prop = CCommon.loadProperties(file);
        List<String> topicNames = new ArrayList<>();
        for(String key : prop.stringPropertyNames())
        {
            // Only keys with exactly three dot-separated parts count: "orders.queue.type" gives
            // topic "orders", while "a.b.queue.type" splits into four parts and is ignored.
            String[] splits = key.split("[.]");
            if(splits.length == 3 && splits[1].equalsIgnoreCase("queue") && splits[2].equalsIgnoreCase("type"))
            {
                topicNames.add(splits[0]);
            }
        }
        // Summed per file, then added to the total across all files, which sets the executor
        // pool size.
        int pqConsumersCountInThisServer=0;

        for(String topicName : topicNames)
        {
            // Enum valueOf throws IllegalArgumentException for an unknown type name and
            // NullPointerException if the property is absent.
            QueueConfig.QueueType queueType = QueueConfig.QueueType.valueOf(prop.getProperty(topicName + ".queue.type"));
            boolean startConsumer = false;
            if(queueType == QueueConfig.QueueType.IN_MEMORY_QUEUE)
            {
                startConsumer = Boolean.parseBoolean(prop.getProperty((topicName + ".consumer.start")));
                if(!startConsumer)
                {
                    continue;
                }
            }
            else
            {
                // Non in-memory topics are always built, but their consumer starts only if the
                // topic is listed in CONSUMER_ENABLED_TOPICS.
                startConsumer = PQConstants.CONSUMER_ENABLED_TOPICS.contains(topicName);
                // The consumer server count is the divisor for the partition split below, so zero
                // or a negative count is rejected before any division.
                if(startConsumer && PQConstants.QUEUE_CONSUMER_SERVER_COUNT <= 0)
                {
                    throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_CONSUMER, "Consumer server count should be greater than 0.");
                }
            }
            
            String processorClassName = prop.getProperty(topicName + ".consumer.processor.class");
            Class<?> processorClass = (processorClassName != null)? Class.forName(processorClassName) :null;
            // A configured class that does not implement Processor is rejected before any instance
            // is made.
            if(processorClass != null && !Processor.class.isAssignableFrom(processorClass))
            {
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_PROCESSOR_CLASS_CONFIGURED, "[ZCL-Queue] Invalid processor class configured : " + processorClassName);
            }

            // A processor is created through its no-arg constructor only when a consumer will
            // start; producer-only topics keep it null.
            Processor<?, ?> processor = (startConsumer) ? (Processor<?, ?>) Class.forName(processorClassName).newInstance() : null;

            TopicInfo<?, ?> topicInfo;
            switch(queueType)
            {
                case IN_MEMORY_QUEUE:
                        // Integer.parseInt throws NumberFormatException if any of these properties
                        // is missing or not a number.
                        int threadCount        = Integer.parseInt(prop.getProperty((topicName + ".consumer.thread.count")));
                        int queueSize          = Integer.parseInt(prop.getProperty((topicName + ".consumer.queue.size")));
                        TransactionType transactionType = TransactionType.valueOf(Integer.parseInt(prop.getProperty((topicName + ".consumer.processor.transaction.type"))));

                    topicInfo = new InMemoryQueueTopicInfo<>(topicName, threadCount, queueSize, Objects.requireNonNull(processor), transactionType);

                    break;
                case ZQUEUE:

                    String consumerGroupName    = prop.getProperty((topicName + ".consumer.group.name"));
                    // The group name is required only when a consumer starts; producer-only topics
                    // may omit it.
                    if(startConsumer && Objects.isNull(consumerGroupName))
                    {
                        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer Group Name is not provided for topic {0}", new Object[]{topicName});
                        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED, "Consumer Group Name is not provided for topic " + topicName + " in zcl-queue.properties");
                    }
                    String serviceName                          = prop.getProperty((topicName + ".zqueue.service"));
                    String keyClassName                         = prop.getProperty((topicName + ".key.class"));
                    String valueClassName                       = prop.getProperty((topicName + ".value.class"));
                    String isSyncProducerProperty               = prop.getProperty((topicName + ".producer.synchronous.send"));
                    // All four of service, key class, value class and the synchronous-send flag
                    // must be present, otherwise the topic is logged and rejected.
                    if(!Objects.isNull(serviceName) && !Objects.isNull(keyClassName) && !Objects.isNull(valueClassName) && !Objects.isNull(isSyncProducerProperty))
                    {
                        Class<?> keyClass = Class.forName(keyClassName), valueClass = Class.forName(valueClassName);
                        PQTopicSerializer topicSerializer = new PQTopicSerializer(keyClass , valueClass);
                        boolean isSynchronousProducer           = Boolean.parseBoolean(isSyncProducerProperty);
                        String partitionerClassName             = prop.getProperty((topicName + ".producer.partition.class"));
                        // Partitioner and fallback are optional and stay null when no class is
                        // named.
                        Class<? extends Partitioner> partitionerClass = (partitionerClassName != null)? (Class<? extends Partitioner>)Class.forName(partitionerClassName) : null;
                        String fallbackClassName             = prop.getProperty((topicName + ".producer.fallback.class"));
                        Class<? extends PQFallback> fallbackClass = (fallbackClassName != null)? (Class<? extends PQFallback>)Class.forName(fallbackClassName) : null;
                        PQTopic pqTopic = new PQTopic(serviceName, topicName);
                        pqTopic.setPQTopicSerializer(topicSerializer);

                        PQTopicInfo pqTopicInfo = new PQTopicInfo(pqTopic);
                        PQProducerInfo<?, ?> producerInfo = PQProducerInfo.getInstance(partitionerClass, fallbackClass, isSynchronousProducer );
                        pqTopicInfo.setProducerInfo(producerInfo);
                        // The producer is created here, even for producer-only topics and before
                        // the duplicate-name check further down.
                        pqTopicInfo.createProducer();
                        
                        if(startConsumer)
                        {
                            TransactionType transactionType1 = TransactionType.valueOf(Integer.parseInt(prop.getProperty((topicName + ".consumer.processor.transaction.type"))));
                            Map<String, Object> KafkaConsumerConfigMap  = null;
                            // The group name fills both leading arguments, and the consumer
                            // configuration map is passed as null.
                            ZQConsumerConfig consumerInfo               = new ZQConsumerConfig(consumerGroupName, consumerGroupName, KafkaConsumerConfigMap);
                            ProcessorInfo<?, ?> processorInfo           = new ProcessorInfo(Objects.requireNonNull(processor), transactionType1);

                            // The partition count comes from a live lookup of the topic through
                            // ZQAgentAPI.
                            Integer partitionsCount                 = (Integer) ZQAgentAPI.getTopicInfo(serviceName,topicName).get("totalNumberOfPartitions");
                            // Example: 10 partitions over 3 servers leave a remainder, so 10 / 3 +
                            // 1 = 4 threads; 9 partitions divide evenly into 3.
                            int threadCountInCurrentServer = 1;

                            // spread the partitions across the consumer servers, rounding up
                            if(partitionsCount % PQConstants.QUEUE_CONSUMER_SERVER_COUNT==0)
                            {
                                threadCountInCurrentServer = partitionsCount / PQConstants.QUEUE_CONSUMER_SERVER_COUNT;
                                
                            }
                            else
                            {
                                threadCountInCurrentServer = (partitionsCount/PQConstants.QUEUE_CONSUMER_SERVER_COUNT)+1;
                            }
                            // Only topics whose consumer starts add to this file's count;
                            // in-memory topics use their own thread.count and never add here.
                            pqConsumersCountInThisServer+=threadCountInCurrentServer;
                            PQConsumerInfo pqConsumerInfo = new PQConsumerInfo(consumerInfo, processorInfo, threadCountInCurrentServer);
                            pqTopicInfo.setConsumerInfo(pqConsumerInfo);
                            pqTopicInfo.createConsumer();
                        }
                        topicInfo = pqTopicInfo;
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Invalid configuration is provided for topic {0} - Service Name = {1} Key Class = {2} Value Class = {3} Is Synchronous Producer = {4}", new Object[]{topicName, serviceName, keyClassName, valueClassName, isSyncProducerProperty});
                        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED, "Invalid configuration is provided for topic " + topicName + " in zcl-queue.properties");
                    }

                    break;
                default:
                    throw new IllegalArgumentException("[ZCL-Queue] Unsupported queue type : " + queueType);
            }
            // A topic name already in the map, from this file or an earlier one, throws instead of
            // replacing the entry.
            if (! topicInfoMap.containsKey(topicName)) {
                topicInfoMap.put(topicName, topicInfo);
            } 
            else
            {
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.TOPIC_ALREADY_EXISTS,"[ZCL-Queue] Duplicate topic name found :: " + topicName);
            }
        }
        if(pqConsumersCountInThisServer>0)
        {
            totalPQConsumersCount += pqConsumersCountInThisServer;
            // The pool size is set after every file that contributes, so it grows with each file:
            // file counts of 4 and 2 set it to 4 and then 6.
            ConsumerManager.setSimplifiedConsumerExecutorPoolSize(totalPQConsumersCount);
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer Executor Pool Size configured = {0}", totalPQConsumersCount);
        }
    }
    
    /**
     * Schedules consumer startup rather than starting consumers now: a listener on
     * "startupNotification" triggers QueueConfig's start task when that message is delivered.
     */
    public static void startConsumers() throws Exception
    {
        if(Configuration.isAppReadOnly)
        {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Skipping the starting of consumers as server is started in RO mode");
            return;
        }
        MessageListener ml = msg -> {
            QueueConfig.ConsumerStartTask.scheduleConsumerStartTask();
        };
        Messenger.subscribe("startupNotification",ml,true,null);
        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer startup scheduled on startupNotification MessageListener");
    }
    
    /**
     * Delegates consumer shutdown to QueueConfig, which holds the topics registered during
     * initialize.
     */
    public static void shutdownConsumers() throws Exception
    {
        QueueConfig.shutdownConsumers();
    }
}
