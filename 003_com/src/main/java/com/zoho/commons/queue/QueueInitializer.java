/*
 * Reads every module's zcl-queue.properties, turns each configured topic into a topic description,
 * and hands the collected map to QueueConfig. initialize walks the files and calls load for each
 * one. load finds the topic keys and builds either an in-memory topic, with its processor and
 * rejection handler, or a ZQueue topic with an optional producer and consumer. It uses
 * getProcessorInfo, getKafkaProducerConfig and getKafkaConsumerConfig for the shared pieces.
 * Across files it keeps a running count of consumer threads, which sizes the consumer executor
 * pool. startConsumers only acts after initialize has initialized QueueConfig, and
 * shutdownConsumers delegates to QueueConfig.
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.commons.queue.consumer.KafkaConsumerConfig;
import com.zoho.commons.queue.consumer.PQConsumerInfo;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.consumer.ProcessorInfo;
import com.zoho.commons.queue.consumer.rejectedexecutionhandler.DefaultInMemoryQRejectionHandler;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.queue.producer.KafkaProducerConfig;
import com.zoho.commons.queue.producer.PQFallback;
import com.zoho.commons.queue.producer.PQProducerInfo;
import com.zoho.commons.util.CCommon;
import com.zoho.conf.Configuration;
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
import java.util.concurrent.RejectedExecutionHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueInitializer {

    private static final Logger LOGGER = Logger.getLogger(QueueInitializer.class.getName());

    /**
     * Running total of ZQueue consumer threads across every file loaded by one initialize call;
     * initialize resets it to 0 so that a repeated call does not add to an old total.
     */
    private static int pqConsumersCountInAllFiles = 0;

    /**
     * Loads all queue configuration unless the server is in read-only mode. Errors are logged;
     * outside a cold start they are rethrown to the caller. During a cold start they are swallowed
     * and startup continues with whatever was registered, or with nothing if
     * QueueConfig.initialize was never reached.
     */
    public static void initialize() throws Exception {
        try
        {
            // Boolean.getBoolean is true only when the system property equals "true" ignoring
            // case, so a value such as "yes" does not count as read-only mode.
            if (System.getProperties().getProperty("app.readonly.mode") != null && Boolean.getBoolean("app.readonly.mode") == true)
            {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Skipping the initialization of Queue Config as server is started in RO mode");
                return;
            }
            // The domain override applies only outside production. It is set before the files are
            // loaded, because loading builds the ZQ topics and looks them up on the queue server.
            if(!Configuration.getBoolean("production"))
            {
                System.setProperty("zq.server.domain", "https://queue.corp.example/");
            }
            // Shared by every file, so a topic name declared in two modules is caught as a
            // duplicate in load.
            Map<String,TopicInfo<?,?>> topicInfoMap = new HashMap<>();
            pqConsumersCountInAllFiles = 0;

            //Initializing the queue props from all modules
            for(File queuePropFile : CCommon.getConfFileFromAllModules("zcl-queue.properties"))
            {
                load(queuePropFile, topicInfoMap);
            }

            // QueueConfig.initialize is not called when no topic was registered, for example when
            // no file declares a topic or every in-memory topic has its consumer switched off.
            if(!topicInfoMap.isEmpty())
            {
                QueueConfig.initialize(topicInfoMap);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] [ZCL QUEUE ALERT]  Exception while initializing queue props :: ", e);
            if(!PersistenceInitializer.isColdStart())
            {
                throw e;
            }
        }
    }

    /**
     * Registers the topics of one properties file into the shared map. Each topic is handled in
     * its own try block. During a cold start a bad topic is logged and skipped and the next one is
     * tried; otherwise the first failure ends the method and propagates.
     */
    private static void load(File file, Map<String, TopicInfo<?, ?>> topicInfoMap) throws Exception
    {
        Properties properties = CCommon.loadProperties(file);
        List<String> topicKeys = new ArrayList<>();
        for(String key : properties.stringPropertyNames())
        {
            String[] splits = key.split("[.]");
            // A topic is declared by a key of exactly three dot-separated parts whose last two are
            // queue and type in any case, e.g. orders.queue.type gives topic orders. A topic name
            // containing a dot never matches. Because case is ignored, orders.queue.type and
            // orders.QUEUE.TYPE both count, and whichever is processed second fails as a
            // duplicate.
            if(splits.length == 3 && splits[1].equalsIgnoreCase("queue") && splits[2].equalsIgnoreCase("type"))
            {
                topicKeys.add(key);
            }
        }

        int pqConsumersCountInThisServer = 0;

        for(String topicKey : topicKeys)
        {
            String topicName = topicKey.split("[.]")[0];
            try
            {
                // valueOf needs the exact constant name; an unknown value throws
                // IllegalArgumentException, a missing one NullPointerException, and both are
                // handled by the catch below like any other config error.
                QueueConfig.QueueType queueType = QueueConfig.QueueType.valueOf(properties.getProperty(topicKey));
                boolean startConsumer;
                if(queueType == QueueConfig.QueueType.IN_MEMORY_QUEUE)
                {
                    // An in-memory topic whose consumer.start is absent or not true is skipped
                    // entirely and never added to the map.
                    startConsumer = Boolean.parseBoolean(properties.getProperty(topicName + ".consumer.start"));
                    if(!startConsumer)
                    {
                        continue;
                    }
                }
                else
                {
                    // For ZQueue topics the consumer switch comes from PQConstants rather than the
                    // file. A consumer also needs a positive server count, because that count is
                    // used as a divisor below.
                    startConsumer = PQConstants.CONSUMER_ENABLED_TOPICS.contains(topicName);

                    if(startConsumer && PQConstants.QUEUE_CONSUMER_SERVER_COUNT <= 0)
                    {
                        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_CONSUMER, "Consumer server count should be greater than 0.");
                    }
                }

                TopicInfo<?,?> topicInfo;
                switch (queueType) {
                    case IN_MEMORY_QUEUE:
                        // Both sizes are required: a missing or non-numeric property makes
                        // parseInt throw NumberFormatException.
                        int threadCount = Integer.parseInt(properties.getProperty(topicName + ".consumer.thread.count"));
                        int queueSize = Integer.parseInt(properties.getProperty(topicName + ".consumer.queue.size"));

                        // A custom handler class is loaded by name and must offer a constructor
                        // taking a single String, which receives the topic name; without one, the
                        // default handler is built with the topic name.
                        String rejectedExecutionHandlerClassName = properties.getProperty((topicName + ".consumer.rejectedexecutionhandler.class"));
                        Class<? extends RejectedExecutionHandler> rejectedExecutionHandlerClass = rejectedExecutionHandlerClassName != null? (Class<? extends RejectedExecutionHandler>) Class.forName(rejectedExecutionHandlerClassName) : null;

                        RejectedExecutionHandler rejectedExecutionHandler;

                        if (rejectedExecutionHandlerClass == null)
                        {
                            rejectedExecutionHandler = new DefaultInMemoryQRejectionHandler(topicName);
                        }
                        else
                        {
                            rejectedExecutionHandler = rejectedExecutionHandlerClass.getDeclaredConstructor(String.class).newInstance(topicName);
                        }

                        ProcessorInfo<?,?> iMQProcessorInfo = getProcessorInfo(topicName, properties);

                        topicInfo = new InMemoryQueueTopicInfo<>(topicName, threadCount, queueSize, iMQProcessorInfo, rejectedExecutionHandler);
                        break;
                    case ZQUEUE:
                        // The group name is required only when a consumer is started; a topic
                        // without a consumer may omit it.
                        String groupId = properties.getProperty(topicName + ".consumer.group.name");
                        if(startConsumer && Objects.isNull(groupId))
                        {
                            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer Group Name is not provided for topic {0}", new Object[]{topicName});
                            throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED,"Consumer Group Name is not provided for topic " + topicName + " in zcl-queue.properties");
                        }

                        String serviceName = properties.getProperty(topicName + ".zqueue.service");

                        String keyClassName = properties.getProperty(topicName + ".key.class");
                        String valueClassName = properties.getProperty(topicName + ".value.class");

                        if (Objects.isNull(serviceName) || Objects.isNull(keyClassName) || Objects.isNull(valueClassName))
                        {
                            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Invalid configuration is provided for topic {0} - Service Name = {1} Key Class = {2} Value Class = {3} ", new Object[]{topicName, serviceName, keyClassName, valueClassName});
                            throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED,"Invalid configuration is provided for topic " + topicName + " in zcl-queue.properties");
                        }

                        // Key and value classes are loaded by name here for the topic serializer,
                        // so an unknown class name fails this topic with ClassNotFoundException.
                        Class<?> keyClass = Class.forName(keyClassName);
                        Class<?> valueClass = Class.forName(valueClassName);

                        PQTopicSerializer<?, ?> pqTopicSerializer = new PQTopicSerializer<>(keyClass, valueClass);
                        PQTopic pqTopic = new PQTopic(serviceName, topicName);
                        pqTopic.setPQTopicSerializer(pqTopicSerializer);

                        @SuppressWarnings("rawtypes")
                        PQTopicInfo<?, ?> pqTopicInfo = new PQTopicInfo(pqTopic);

                        String initializeProducerProperty = properties.getProperty(topicName+".producer.initialize");
                        // Producer creation defaults to on when the property is absent; any value
                        // other than true, ignoring case, turns it off, e.g. false or no.
                        boolean initializeProducer = initializeProducerProperty == null || Boolean.parseBoolean(initializeProducerProperty);

                        if(initializeProducer)
                        {
                            // When a producer is built, the synchronous-send flag has no default
                            // and must be set explicitly.
                            String isSyncProducerProperty = properties.getProperty(topicName + ".producer.synchronous.send");
                            if (Objects.isNull(isSyncProducerProperty))
                            {
                                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Invalid configuration is provided for topic {0} - Service Name = {1} The property {2}.producer.synchronous.send is not set", new Object[]{topicName, serviceName,topicName});
                                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED, "Invalid configuration is provided for topic " + topicName + " in zcl-queue.properties");
                            }
                            boolean isSynchronousProducer = Boolean.parseBoolean(isSyncProducerProperty);

                            String partitionerClassName = properties.getProperty(topicName + ".producer.partition.class");
                            // Partitioner and fallback are optional; when a property is absent,
                            // null is passed to PQProducerInfo in place of the class.
                            Class<? extends Partitioner> partitionerClass = partitionerClassName != null? (Class<? extends Partitioner>) Class.forName(partitionerClassName) : null;

                            String fallbackClassName = properties.getProperty(topicName + ".producer.fallback.class");
                            Class<? extends PQFallback> fallbackClass = fallbackClassName != null? (Class<? extends PQFallback>) Class.forName(fallbackClassName) : null;

                            KafkaProducerConfig kafkaProducerConfig = getKafkaProducerConfig(topicName, properties);

                            @SuppressWarnings({"unchecked","rawtypes"})
                            PQProducerInfo<?, ?> pqProducerInfo = PQProducerInfo.getInstance(kafkaProducerConfig,partitionerClass, fallbackClass, isSynchronousProducer);
                            pqTopicInfo.createProducer(pqProducerInfo);
                        }

                        if(startConsumer)
                        {
                            ProcessorInfo<?,?> pqProcessorInfo = getProcessorInfo(topicName, properties);
                            KafkaConsumerConfig kafkaConsumerConfig = getKafkaConsumerConfig(topicName, properties);
                            // The group name is passed as both of the first two arguments, and the
                            // poll settings go in as the consumer's config map.
                            ZQConsumerConfig zqConsumerConfig = new ZQConsumerConfig(groupId, groupId, kafkaConsumerConfig.getConfigMap());
                            // The partition count is fetched from the queue server for every
                            // consumer-enabled topic, and the returned Integer is unboxed in the
                            // division below.
                            Integer partitionCount = (Integer) ZQAgentAPI.getTopicInfo(serviceName, topicName).get("totalNumberOfPartitions");
                            int threadCountInCurrentServer;
                            // Threads per server are the partition count divided by the server
                            // count, rounded up, so the servers together cover every partition: 12
                            // partitions on 4 servers give 3, while 10 partitions on 3 servers
                            // give 3 + 1 = 4.
                            if (partitionCount % PQConstants.QUEUE_CONSUMER_SERVER_COUNT == 0)
                            {
                                threadCountInCurrentServer = partitionCount / PQConstants.QUEUE_CONSUMER_SERVER_COUNT;
                            }
                            else
                            {
                                threadCountInCurrentServer = (partitionCount / PQConstants.QUEUE_CONSUMER_SERVER_COUNT) + 1;
                            }
                            // This total covers the topics of this one file; it is added to the
                            // total of all files below, which sizes the pool.
                            pqConsumersCountInThisServer += threadCountInCurrentServer;
                            @SuppressWarnings({"rawtypes","unchecked"})
                            PQConsumerInfo<?, ?> pqConsumerInfo = new PQConsumerInfo(zqConsumerConfig, pqProcessorInfo, threadCountInCurrentServer);
                            pqTopicInfo.createConsumer(pqConsumerInfo);
                        }
                        topicInfo = pqTopicInfo;
                        break;
                    default:
                        throw new IllegalArgumentException("[ZCL-Queue] Unsupported queue type : " + queueType);
                }

                // Duplicates are checked only after the topic object, with its producer and
                // consumer, has been built. The first registration stays in the map and the later
                // one is rejected with TOPIC_ALREADY_EXISTS.
                if(!topicInfoMap.containsKey(topicName))
                {
                    topicInfoMap.put(topicName, topicInfo);
                }
                else
                {
                    throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.TOPIC_ALREADY_EXISTS, "[ZCL-Queue] Duplicate topic name found :: " + topicName);
                }
            }
            catch(Exception exception)
            {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while loading props",exception);
                if(!PersistenceInitializer.isColdStart())
                {
                    throw exception;
                }
            }
        }
        // The pool size is set after each file using the cumulative total, so the last file that
        // adds consumers fixes the final size; e.g. 4 threads from one file and 6 from the next
        // set the size to 4, then 10.
        if (pqConsumersCountInThisServer > 0) {
            pqConsumersCountInAllFiles += pqConsumersCountInThisServer;
            ConsumerManager.setSimplifiedConsumerExecutorPoolSize(pqConsumersCountInAllFiles);
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer Executor Pool Size configured = {0}", pqConsumersCountInAllFiles);
        }
    }

    /**
     * Both values fall back to defaults when absent, 500 records per poll and the PQConstants
     * interval, but must be positive. A non-numeric value throws NumberFormatException instead of
     * falling back.
     */
    private static KafkaConsumerConfig getKafkaConsumerConfig(String topicName, Properties properties)
    {
        int maxPollIntervalInMS = Integer.parseInt(properties.getProperty(topicName + ".consumer.max.poll.interval.ms", String.valueOf(PQConstants.DEFAULT_CONSUMER_POLL_INTERVAL)));
        int maxRecordsInPoll = Integer.parseInt(properties.getProperty(topicName + ".consumer.max.poll.records", String.valueOf(500)));
        if(maxRecordsInPoll > 0 && maxPollIntervalInMS > 0)
        {
            KafkaConsumerConfig kafkaConsumerConfig = new KafkaConsumerConfig();
            kafkaConsumerConfig.setMaxPollRecords(maxRecordsInPoll);
            kafkaConsumerConfig.setMaxPollIntervalMs(maxPollIntervalInMS);
            return kafkaConsumerConfig;
        }
        else
        {
            throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED,"MAX_POLL_RECORDS_CONFIG & MAX_POLL_INTERVAL_CONFIG should be greater than 0 for topic " + topicName + " in zcl-queue.properties");
        }
    }

    /**
     * Only properties that are present and non-empty override the config's own defaults, and
     * negative values are clamped to 0, e.g. linger.ms=-5 becomes 0; a non-numeric value throws
     * NumberFormatException.
     */
    private static KafkaProducerConfig getKafkaProducerConfig(String topicName, Properties properties)
    {
        KafkaProducerConfig kafkaProducerConfig = new KafkaProducerConfig();
        // topicName is reused as the key prefix, e.g. orders becomes orders.producer., so the
        // lookups read orders.producer.batch.size and the like.
        topicName = topicName + ".producer.";
        String batchSizeStringValue = properties.getProperty(topicName + "batch.size");
        if(batchSizeStringValue != null && !batchSizeStringValue.isEmpty())
        {
            kafkaProducerConfig.setBatchSize(Integer.max(0, Integer.parseInt(batchSizeStringValue)));
        }

        String lingerMsStringValue = properties.getProperty(topicName + "linger.ms");
        if(lingerMsStringValue != null && !lingerMsStringValue.isEmpty())
        {
            kafkaProducerConfig.setLingerMs(Integer.max(0, Integer.parseInt(lingerMsStringValue)));
        }

        String deliveryTimeoutMsStringValue = properties.getProperty(topicName + "delivery.timeout.ms");
        if(deliveryTimeoutMsStringValue != null && !deliveryTimeoutMsStringValue.isEmpty())
        {
            kafkaProducerConfig.setDeliveryTimeoutMs(Integer.max(0, Integer.parseInt(deliveryTimeoutMsStringValue)));
        }

        return kafkaProducerConfig;
    }
    /**
     * Does not start consumers itself: it subscribes a listener to the startupNotification
     * message, and that listener schedules the consumer start task when the message arrives.
     */
    public static void startConsumers() throws Exception
    {
        if (System.getProperties().getProperty("app.readonly.mode") != null && Boolean.getBoolean("app.readonly.mode") == true)
        {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Skipping the starting of consumers as server is started in RO mode");
            return;
        }

        // Subscription depends on QueueConfig having been initialized, which initialize does only
        // when at least one topic was registered; initialize must therefore run before this
        // method.
        if (QueueConfig.isInitialized())
        {
            MessageListener messageListener = (msg) -> QueueConfig.ConsumerStartTask.scheduleConsumerStartTask();
            Messenger.subscribe("startupNotification", messageListener, Boolean.TRUE, null);
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer startup scheduled on startupNotification MessageListener");
        }
    }

    /**
     * Delegates entirely to QueueConfig; unlike the other two entry points it does not check for
     * read-only mode.
     */
    public static void shutdownConsumers() throws Exception
    {
        QueueConfig.shutdownConsumers();
    }

    /**
     * Builds the processor used by both queue types. The processor class must be set, implement
     * Processor and have a no-argument constructor. The transaction timeout property is mandatory
     * even though it is read only here.
     */
    private static ProcessorInfo<?, ?> getProcessorInfo(String topicName, Properties properties) throws Exception
    {
        String processorClassName = properties.getProperty(topicName + ".consumer.processor.class");
        Class<?> processorClass = processorClassName != null? Class.forName(processorClassName) : null;
        if(processorClass == null)
        {
            throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_PROCESSOR_CLASS_CONFIGURED, "[ZCL-Queue] Processor class not configured for topic : " + topicName);
        }
        else
        {
            if(!Processor.class.isAssignableFrom(processorClass))
            {
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_PROCESSOR_CLASS_CONFIGURED, "[ZCL-Queue] Invalid processor class configured : " + processorClassName);
            }
            else
            {
                Processor<?,?> processor = (Processor<?, ?>) processorClass.getDeclaredConstructor().newInstance();
                String transactionTimeout = properties.getProperty(topicName + ".consumer.processor.transaction.timeout");
                if(transactionTimeout != null && !transactionTimeout.isEmpty())
                {
                    int transactionTimeOutInSeconds = Integer.parseInt(transactionTimeout);
                    // Accepted timeouts are -1 or 1 to 300 seconds: 0, -2 and 301 are rejected,
                    // while -1, 1 and 300 are accepted.
                    if (transactionTimeOutInSeconds < -1 || transactionTimeOutInSeconds > 300 || transactionTimeOutInSeconds == 0)
                    {
                        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED, "Transaction timeout should be -1 or in range (1 to 300) for topic " + topicName + " in zcl-queue.properties");
                    }
                    return new ProcessorInfo<>(Objects.requireNonNull(processor), transactionTimeOutInSeconds);
                }
                else
                {
                    // An absent or empty timeout fails the topic instead of using a default.
                    throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED,"To start consumers, transaction timeout should be set for topic " + topicName + " in zcl-queue.properties");
                }
            }
        }
    }
}
