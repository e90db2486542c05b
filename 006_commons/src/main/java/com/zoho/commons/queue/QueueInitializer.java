/*
 * Builds every queue topic declared in zcl-queue.properties files across all modules and registers
 * them with QueueConfig. initialize must run first. It scans each file, turns each topic's
 * queue.type entry into an in-memory topic or a ZQueue topic with its producer and, when enabled,
 * its consumer, and fails on any invalid or duplicate topic. startConsumers then defers consumer
 * start until a startupNotification message arrives, and shutdownConsumers hands stopping to
 * QueueConfig. A static consumer count carries over between files so that one shared executor pool
 * is sized for all of them.
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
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
     * Running total of ZQueue consumer threads planned across all property files. initialize
     * resets it first, so a repeated call does not add to an old total.
     */
    private static int pqConsumersCountInAllFiles = 0;

    public static void initialize() throws Exception {
        try {
            // Read-only mode is a JVM system property checked before any file is read, so no
            // topic, producer or consumer is created in that mode.
            if (Boolean.getBoolean("app.readonly.mode")) {
                LOGGER.log(Level.SEVERE,"[ZCL-Queue] Skipping the initialization of Queue Config as server is started in RO mode");
                return;
            }
            Map<String, TopicInfo<?, ?>> topicInfoMap = new HashMap<>();
            pqConsumersCountInAllFiles = 0;
            /**
             * If any ZQueue topic is configured, set the queue server domain
             * in case of non-production mode, before the topics are loaded.
             */
            if (!Configuration.getBoolean("production") && hasZQueueTopicConfigured()) {
                System.setProperty("zq.server.domain", "https://mq-server.example/");
            }
            for (File queuePropFile : CCommon.getConfFileFromAllModules("zcl-queue.properties")) {
                load(queuePropFile, topicInfoMap);
            }
            // An empty map, such as when every in-memory topic has consumer.start false, means
            // QueueConfig.initialize is never called.
            if(!topicInfoMap.isEmpty()) {
                QueueConfig.initialize(topicInfoMap);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while initializing queue props :: ", e);
            throw e;
        }
    }

    /**
     * Topics are found from keys of exactly three dot-separated parts ending in queue.type,
     * matched case-insensitively. orders.queue.type yields topic orders, while a.b.queue.type is
     * ignored because it splits into four parts. Each topic then reads its settings under the same
     * prefix, and any invalid setting aborts loading with an exception.
     */
    private static void load(File file, Map<String, TopicInfo<?, ?>> topicInfoMap) throws Exception {
        Properties properties = CCommon.loadProperties(file);
        List<String> topicNames = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            String[] splits = key.split("[.]");
            if (splits.length == 3 && splits[1].equalsIgnoreCase("queue") && splits[2].equalsIgnoreCase("type")) {
                topicNames.add(splits[0]);
            }
        }

        int pqConsumersCountInThisServer = 0;

        for (String topicName : topicNames) {
            // valueOf needs the exact enum constant name, so a misspelt or lower-case type throws
            // IllegalArgumentException.
            QueueConfig.QueueType queueType = QueueConfig.QueueType.valueOf(properties.getProperty(topicName + ".queue.type"));
            boolean startConsumer;
            // An in-memory topic whose consumer.start is not true is skipped and never registered.
            // A ZQueue topic is always registered, and only its consumer depends on
            // PQConstants.CONSUMER_ENABLED_TOPICS.
            if (queueType == QueueConfig.QueueType.IN_MEMORY_QUEUE) {
                startConsumer = Boolean.parseBoolean(properties.getProperty(topicName + ".consumer.start"));
                if (!startConsumer) {
                    continue;
                }
            } else {
                startConsumer = PQConstants.CONSUMER_ENABLED_TOPICS.contains(topicName);
                // A positive server count is required because it divides the partition count when
                // consumer threads are sized below.
                if(startConsumer && PQConstants.QUEUE_CONSUMER_SERVER_COUNT <= 0) {
                    throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_CONSUMER, "Consumer server count should be greater than 0.");
                }
            }

            // The class must implement Processor. It is instantiated through its no-argument
            // constructor only when consumers will start, so a producer-only topic may leave it
            // unset.
            String processorClassName = properties.getProperty(topicName + ".consumer.processor.class");
            Class<?> processorClass = processorClassName != null ? Class.forName(processorClassName) : null;
            if (processorClass != null && !Processor.class.isAssignableFrom(processorClass)) {
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_PROCESSOR_CLASS_CONFIGURED, "[ZCL-Queue] Invalid processor class configured : " + processorClassName);
            }
            Processor<?, ?> processor = startConsumer ? (Processor<?, ?>) Class.forName(processorClassName).newInstance() : null;

            // Defaults to -1 when unset. Otherwise only -1 or 1 to 300 is accepted, so 0, -5 or
            // 301 throw.
            int transactionTimeOutInSeconds = -1;
            String transactionTimeout = properties.getProperty(topicName + ".consumer.processor.transaction.timeout");
            if (transactionTimeout != null && !transactionTimeout.isEmpty()) {
                transactionTimeOutInSeconds = Integer.parseInt(transactionTimeout);
                if ((transactionTimeOutInSeconds < -1) || (transactionTimeOutInSeconds > 300) || (transactionTimeOutInSeconds == 0)) {
                    throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED, "Transaction timeout should be -1 or in range (1 to 300) for topic " + topicName + " in zcl-queue.properties");
                }
            } else {
                // if consumers are to be started but timeout is not configured throw an exception
                if (startConsumer) {
                    throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED, "To start consumers, transaction timeout should be set for topic " + topicName + " in zcl-queue.properties");
                }
            }
            TopicInfo<?, ?> topicInfo;
            switch (queueType) {
                case IN_MEMORY_QUEUE: {
                    // Thread count and queue size are required for in-memory topics; a missing
                    // value makes parseInt throw NumberFormatException.
                    int threadCount = Integer.parseInt(properties.getProperty(topicName + ".consumer.thread.count"));
                    int queueSize = Integer.parseInt(properties.getProperty(topicName + ".consumer.queue.size"));
                    String rejectedExecutionHandlerClassName = properties.getProperty(topicName + ".consumer.rejectedexecutionhandler.class");
                    // A custom rejection handler is built through a constructor taking the topic
                    // name, the same argument the default handler receives. Without such a
                    // constructor, getDeclaredConstructor throws.
                    Class<? extends RejectedExecutionHandler> rejectedExecutionHandlerClass = rejectedExecutionHandlerClassName != null ? (Class<? extends RejectedExecutionHandler>) Class.forName(rejectedExecutionHandlerClassName) : null;
                    RejectedExecutionHandler rejectedExecutionHandler;
                    if (rejectedExecutionHandlerClass == null) {
                        rejectedExecutionHandler = new DefaultInMemoryQRejectionHandler(topicName);
                    } else {
                        rejectedExecutionHandler = rejectedExecutionHandlerClass.getDeclaredConstructor(String.class).newInstance(topicName);
                    }
                    // requireNonNull holds here because an in-memory topic reaching this point
                    // always has startConsumer true, so a processor was instantiated.
                    topicInfo = new InMemoryQueueTopicInfo<>(topicName, threadCount, queueSize, Objects.requireNonNull(processor), transactionTimeOutInSeconds, rejectedExecutionHandler);
                    break;
                }
                case ZQUEUE: {
                    String groupId = properties.getProperty(topicName + ".consumer.group.name");
                    // The group name matters only when consuming. It is passed as both of the
                    // first two ZQConsumerConfig arguments below.
                    if (startConsumer && Objects.isNull(groupId)) {
                        LOGGER.log(Level.SEVERE,"[ZCL-Queue] Consumer Group Name is not provided for topic {0}", new Object[] {topicName});
                        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED,"Consumer Group Name is not provided for topic " + topicName + " in zcl-queue.properties");
                    }
                    String serviceName = properties.getProperty(topicName + ".zqueue.service");
                    String keyClassName = properties.getProperty(topicName + ".key.class");
                    String valueClassName = properties.getProperty(topicName + ".value.class");
                    String isSyncProducerProperty = properties.getProperty(topicName + ".producer.synchronous.send");
                    // Service, key class, value class and the synchronous-send flag are mandatory
                    // even for producer-only topics, because a producer is always created below.
                    if (Objects.isNull(serviceName)
                            || Objects.isNull(keyClassName)
                            || Objects.isNull(valueClassName)
                            || Objects.isNull(isSyncProducerProperty)) {
                        LOGGER.log(Level.SEVERE,"[ZCL-Queue] Invalid configuration is provided for topic {0} - Service Name = {1} Key Class = {2} Value Class = {3} Is Synchronous Producer = {4}", new Object[] {topicName, serviceName, keyClassName, valueClassName, isSyncProducerProperty});
                        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED,"Invalid configuration is provided for topic " + topicName + " in zcl-queue.properties");
                    }
                    // Key and value classes are loaded here, so a wrong class name fails during
                    // initialization rather than at the first send.
                    Class<?> keyClass = Class.forName(keyClassName);
                    Class<?> valueClass = Class.forName(valueClassName);
                    PQTopicSerializer<?, ?> pqTopicSerializer = new PQTopicSerializer<>(keyClass, valueClass);
                    boolean isSynchronousProducer = Boolean.parseBoolean(isSyncProducerProperty);
                    String partitionerClassName = properties.getProperty(topicName + ".producer.partition.class");
                    Class<? extends Partitioner> partitionerClass = partitionerClassName != null ? (Class<? extends Partitioner>) Class.forName(partitionerClassName) : null;
                    String fallbackClassName = properties.getProperty(topicName + ".producer.fallback.class");
                    Class<? extends PQFallback> fallbackClass = fallbackClassName != null ? (Class<? extends PQFallback>) Class.forName(fallbackClassName) : null;

                    PQTopic pqTopic = new PQTopic(serviceName, topicName);
                    pqTopic.setPQTopicSerializer(pqTopicSerializer);

                    PQTopicInfo<?, ?> pqTopicInfo = new PQTopicInfo<>(pqTopic);
                    KafkaProducerConfig kafkaProducerConfig = getKafkaProducerConfig(topicName, properties);
                    PQProducerInfo<?, ?> pqProducerInfo = PQProducerInfo.getInstance(kafkaProducerConfig, partitionerClass, fallbackClass, isSynchronousProducer);
                    pqTopicInfo.setProducerInfo(pqProducerInfo);
                    pqTopicInfo.createProducer();
                    if (startConsumer) {
                        // max.poll.records defaults to 500 when unset and must be positive. It is
                        // the only entry in the consumer config map.
                        int maxRecordsInPoll = Integer.parseInt(properties.getProperty(topicName + ".consumer.max.poll.records", String.valueOf(500)));
                        if(maxRecordsInPoll <= 0)
                            throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED,"MAX_POLL_RECORDS_CONFIG should be greater than 0 for topic " + topicName + " in zcl-queue.properties");
                        Map<String, Object> kafkaConsumerConfigMap = new HashMap<>();
                        kafkaConsumerConfigMap.put("max.poll.records", maxRecordsInPoll);
                        ZQConsumerConfig zqConsumerConfig = new ZQConsumerConfig(groupId, groupId, kafkaConsumerConfigMap);
                        ProcessorInfo<?, ?> processorInfo = new ProcessorInfo<>(Objects.requireNonNull(processor), transactionTimeOutInSeconds);

                        Integer partitionsCount = (Integer) ZQAgentAPI.getTopicInfo(serviceName, topicName).get("totalNumberOfPartitions");
                        // Spread the partitions over the consumer servers, rounding up
                        int threadCountInCurrentServer;
                        // For 10 partitions over 3 servers, 10 % 3 is 1, so each server runs 10 /
                        // 3 + 1 = 4 threads. For 9 partitions it runs exactly 3.
                        if(partitionsCount % PQConstants.QUEUE_CONSUMER_SERVER_COUNT == 0) {
                            threadCountInCurrentServer = partitionsCount / PQConstants.QUEUE_CONSUMER_SERVER_COUNT;
                        } else {
                            threadCountInCurrentServer = (partitionsCount / PQConstants.QUEUE_CONSUMER_SERVER_COUNT) + 1;
                        }
                        // This per-file sum feeds the executor pool size set after the loop.
                        pqConsumersCountInThisServer += threadCountInCurrentServer;
                        PQConsumerInfo<?, ?> pqConsumerInfo = new PQConsumerInfo<>(zqConsumerConfig, processorInfo, threadCountInCurrentServer);
                        pqTopicInfo.setConsumerInfo(pqConsumerInfo);
                        pqTopicInfo.createConsumer();
                    }
                    topicInfo = pqTopicInfo;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("[ZCL-Queue] Unsupported queue type : " + queueType);
                }
            }
            // The map is shared across all files, so a name repeated in a later file also counts
            // as a duplicate and throws.
            if (!topicInfoMap.containsKey(topicName)) {
                topicInfoMap.put(topicName, topicInfo);
            } else {
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.TOPIC_ALREADY_EXISTS, "[ZCL-Queue] Duplicate topic name found :: " + topicName);
            }
        }

        // The pool size is set to the running total across files loaded so far, so the last file
        // with consumers sets it for all. For 4 threads in one file and 6 in a later one, it
        // becomes 4 and then 10.
        if(pqConsumersCountInThisServer > 0) {
            pqConsumersCountInAllFiles += pqConsumersCountInThisServer;
            ConsumerManager.setSimplifiedConsumerExecutorPoolSize(pqConsumersCountInAllFiles);
            LOGGER.log(Level.SEVERE,"[ZCL-Queue] Consumer Executor Pool Size configured = {0}", pqConsumersCountInAllFiles);
        }
    }

    /**
     * Reads the optional batch.size, linger.ms and delivery.timeout.ms settings under the topic's
     * producer prefix. Each set value is raised to at least 0, so -5 becomes 0. Unset or empty
     * values leave the KafkaProducerConfig defaults, and a non-numeric value throws
     * NumberFormatException.
     */
    private static KafkaProducerConfig getKafkaProducerConfig(String topicName, Properties properties) {
        KafkaProducerConfig kafkaProducerConfig = new KafkaProducerConfig();
        topicName = topicName + ".producer.";

        String batchSizeStringValue = properties.getProperty(topicName + "batch.size");
        if(Objects.nonNull(batchSizeStringValue) && !batchSizeStringValue.isEmpty()) {
            kafkaProducerConfig.setBatchSize(Integer.max(0, Integer.parseInt(batchSizeStringValue)));
        }

        String lingerMsStringValue = properties.getProperty(topicName + "linger.ms");
        if(Objects.nonNull(lingerMsStringValue) && !lingerMsStringValue.isEmpty()) {
            kafkaProducerConfig.setLingerMs(Integer.max(0, Integer.parseInt(lingerMsStringValue)));
        }

        String deliveryTimeoutMsStringValue = properties.getProperty(topicName + "delivery.timeout.ms");
        if(Objects.nonNull(deliveryTimeoutMsStringValue) && !deliveryTimeoutMsStringValue.isEmpty()) {
            kafkaProducerConfig.setDeliveryTimeoutMs(Integer.max(0, Integer.parseInt(deliveryTimeoutMsStringValue)));
        }

        return kafkaProducerConfig;
    }

    /**
     * Only registers a listener: consumer start is scheduled through QueueConfig.ConsumerStartTask
     * when a startupNotification message arrives. Nothing is registered in read-only mode or when
     * QueueConfig reports it is not initialized.
     */
    public static void startConsumers() throws Exception {
        if (Boolean.getBoolean("app.readonly.mode")) {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Skipping the starting of consumers as server is started in RO mode");
            return;
        }
        if (QueueConfig.isInitialized()) {
            MessageListener messageListener = msg -> {
                QueueConfig.ConsumerStartTask.scheduleConsumerStartTask();
            };
            Messenger.subscribe("startupNotification", messageListener, Boolean.TRUE, null);
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer startup scheduled on startupNotification MessageListener");
        }
    }

    public static void shutdownConsumers() throws Exception {
        QueueConfig.shutdownConsumers();
    }

    /**
     * Reports whether any topic in the map is a PQTopicInfo, the type built for ZQUEUE entries.
     */
    private static boolean hasZQueueTopic(Map<String, TopicInfo<?, ?>> topicInfoMap) {
        for (TopicInfo<?, ?> topicInfo : topicInfoMap.values()) {
            if (topicInfo instanceof PQTopicInfo) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the same property files with the same three-part key rule as load, but before any
     * topic is built. The type value must equal ZQUEUE exactly, unlike the case-insensitive key
     * match.
     */
    private static boolean hasZQueueTopicConfigured() throws Exception {
        for (File queuePropFile : CCommon.getConfFileFromAllModules("zcl-queue.properties")) {
            Properties properties = CCommon.loadProperties(queuePropFile);
            for (String key : properties.stringPropertyNames()) {
                String[] splits = key.split("[.]");
                if (splits.length == 3 && splits[1].equalsIgnoreCase("queue") && splits[2].equalsIgnoreCase("type")
                        && QueueConfig.QueueType.ZQUEUE.name().equals(properties.getProperty(key))) {
                    return true;
                }
            }
        }
        return false;
    }

}
