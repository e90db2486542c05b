/*
 * Reads every zcl-queue.properties file found across modules and builds one TopicInfo per topic,
 * then hands the combined map to QueueConfig. load parses a single file. An in-memory topic is
 * kept only when its consumer is switched on. A ZQUEUE topic always gets a producer, and also gets
 * a consumer if it is listed in CONSUMER_ENABLED_TOPICS. Consumer thread counts are summed across
 * files in a static counter that sizes the shared consumer executor pool. startConsumers does not
 * start anything directly; it schedules the start for when the startupNotification message
 * arrives.
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.queue.consumer.PQConsumerInfo;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.consumer.ProcessorInfo;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueInitializer {

    private static final Logger LOGGER = Logger.getLogger(QueueInitializer.class.getName());

    /**
     * Running total of ZQUEUE consumer threads over every file loaded in the current initialize
     * call; it sizes the shared executor pool.
     */
    private static int pqConsumersCountAcrossFiles = 0;

    //Queue Props files can be in multiple module confs, all of them are loaded
    public static void initialize() throws Exception {
        try {
            // Boolean.getBoolean reads a system property and is true only when it is set to
            // "true"; in that case no topic, producer or consumer is created.
            if (Boolean.getBoolean("app.readonly.mode")) {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Skipping the initialization of Queue Config as server is started in RO mode");
                return;
            }

            if (!Configuration.getBoolean("production")) {
                // Outside production, the queue client is pointed at a development server before
                // any topic is created.
                System.setProperty("zq.server.domain", "https://queue.dev.example/");
            }

            Map<String, TopicInfo<?, ?>> topicInfoMap = new HashMap<>();
            // Reset here so that calling initialize again does not add new thread counts to the
            // totals of an earlier run.
            pqConsumersCountAcrossFiles = 0;
            for (File queuePropFile : CCommon.getConfFileFromAllModules("zcl-queue.properties")) {
                load(queuePropFile, topicInfoMap);
            }
            // QueueConfig is initialized only when at least one topic was loaded from some file.
            if (!topicInfoMap.isEmpty()) {
                QueueConfig.initialize(topicInfoMap);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while initializing queue props :: ", e);
            // The exception is rethrown after logging, so the caller sees the failure; topics
            // loaded from earlier files are not passed to QueueConfig.
            throw e;
        }
    }

    private static void load(File file, Map<String, TopicInfo<?, ?>> topicInfoMap) throws Exception {

        Properties properties = CCommon.loadProperties(file);
        List<String> topicNames = new ArrayList<>();

        for (String key : properties.stringPropertyNames()) {
            // For example, "orders.queue.type" splits into three parts and yields topic "orders",
            // while "a.b.queue.type" has four parts and is ignored, so topic names cannot contain
            // dots.
            String[] splits = key.split("[.]");
            if (splits.length == 3 && splits[1].equalsIgnoreCase("queue") && splits[2].equalsIgnoreCase("type")) {
                topicNames.add(splits[0]);
            }
        }

        int pqConsumersCountInThisServer = 0;
        for (String topicName : topicNames) {
            // valueOf throws IllegalArgumentException for an unknown type name, which aborts the
            // whole initialization.
            QueueConfig.QueueType queueType = QueueConfig.QueueType.valueOf(properties.getProperty(topicName + ".queue.type"));
            boolean startConsumer;
            if (queueType == QueueConfig.QueueType.IN_MEMORY_QUEUE) {
                //For InMemoryQueue , consumer will run only if property set true for that queue
                startConsumer = Boolean.parseBoolean(properties.getProperty(topicName + ".consumer.start"));
                if (!startConsumer) {
                    continue;
                }
            } else {
                // consumer runs only for topics listed in CONSUMER_ENABLED_TOPICS
                startConsumer = PQConstants.CONSUMER_ENABLED_TOPICS.contains(topicName);
                // QUEUE_CONSUMER_SERVER_COUNT must be greater than 0 when the consumer is enabled
                if (startConsumer && PQConstants.QUEUE_CONSUMER_SERVER_COUNT <= 0) {
                    throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_CONSUMER,
                            "Consumer server count should be greater than 0.");
                }
            }
            Class<?> processorClass = null;
            String processorClassName = properties.getProperty(topicName + ".consumer.processor.class");
            if (processorClassName != null) {
                // A configured class that cannot be found throws ClassNotFoundException here,
                // before anything is built for this topic.
                processorClass = Class.forName(processorClassName);
            }
            if (processorClass != null && !Processor.class.isAssignableFrom(processorClass)) {
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_PROCESSOR_CLASS_CONFIGURED, "[ZCL-Queue] Invalid processor class configured : " + processorClassName);
            }
            // The processor is instantiated only when the consumer will start; a disabled ZQUEUE
            // topic carries a null processor.
            Processor<?, ?> processor = startConsumer ? (Processor<?, ?>) Class.forName(processorClassName).newInstance() : null;
            TopicInfo<?, ?> topicInfo;
            switch (queueType) {
                case IN_MEMORY_QUEUE:
                    // Integer.parseInt throws NumberFormatException when a property is missing, so
                    // the thread count, queue size and transaction type are all mandatory for a
                    // started in-memory topic.
                    int threadCount = Integer.parseInt(properties.getProperty(topicName + ".consumer.thread.count"));
                    int queueSize = Integer.parseInt(properties.getProperty(topicName + ".consumer.queue.size"));
                    TransactionType transactionType = TransactionType.valueOf(Integer.parseInt(properties.getProperty(topicName + ".consumer.processor.transaction.type")));

                    // processor is non-null here, because in-memory topics reach this point only
                    // when their consumer starts.
                    topicInfo = new InMemoryQueueTopicInfo<>(topicName, threadCount, queueSize, Objects.requireNonNull(processor), transactionType);
                    break;
                case ZQUEUE:
                    String groupId = properties.getProperty(topicName + ".consumer.group.name");
                    // A group name is required only when this server runs the consumer;
                    // producer-only topics may omit it.
                    if (startConsumer && Objects.isNull(groupId)) {
                        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer Group Name is not provided for topic {0}", new Object[]{topicName});
                        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED, "Consumer Group Name is not provided for topic " + topicName + " in zcl-queue.properties");
                    }
                    String serviceName = properties.getProperty(topicName + ".zqueue.service");
                    String keyClassName = properties.getProperty(topicName + ".key.class");
                    String valueClassName = properties.getProperty(topicName + ".value.class");
                    String isSyncProducerProperty = properties.getProperty(topicName + ".producer.synchronous.send");

                    // These four properties are required for every ZQUEUE topic, whether or not
                    // its consumer starts.
                    if (Objects.isNull(serviceName) || Objects.isNull(keyClassName) || Objects.isNull(valueClassName) || Objects.isNull(isSyncProducerProperty)) {
                        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Invalid configuration is provided for topic {0} - " + "Service Name = {1} Key Class = {2} Value Class = {3} Is Synchronous Producer = {4}"
                                , new Object[]{topicName, serviceName, keyClassName, valueClassName, isSyncProducerProperty});
                        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_QUEUE_CONFIG_PROVIDED, "Invalid configuration is provided for topic " + topicName + " in zcl-queue.properties");
                    }

                    Class<?> keyClass = Class.forName(keyClassName);
                    Class<?> valueClass = Class.forName(valueClassName);
                    PQTopicSerializer<?, ?> pqTopicSerializer = new PQTopicSerializer<>(keyClass, valueClass);
                    boolean isSynchronousProducer = Boolean.parseBoolean(isSyncProducerProperty);

                    //---- Producer spec
                    String partitionerClassName = properties.getProperty(topicName + ".producer.partition.class");
                    // A missing property yields a null class, which is passed on as-is to
                    // PQProducerInfo.getInstance.
                    Class<? extends Partitioner> partitionerClass = partitionerClassName != null ? (Class<? extends Partitioner>) Class.forName(partitionerClassName) : null;

                    String fallbackClassName = properties.getProperty(topicName + ".producer.fallback.class");
                    Class<? extends PQFallback> fallbackClass = fallbackClassName != null ? (Class<? extends PQFallback>) Class.forName(fallbackClassName) : null;

                    PQTopic pqTopic = new PQTopic(serviceName, topicName);
                    pqTopic.setPQTopicSerializer(pqTopicSerializer);


                    PQTopicInfo<?, ?> pqTopicInfo = new PQTopicInfo<>(pqTopic);

                    PQProducerInfo<?, ?> pqProducerInfo = PQProducerInfo.getInstance(partitionerClass, fallbackClass, isSynchronousProducer);
                    pqTopicInfo.setProducerInfo(pqProducerInfo);
                    // The producer is created right away for every ZQUEUE topic, before the
                    // consumer spec is read.
                    pqTopicInfo.createProducer();

                    if (startConsumer) {

                        //---- Consumer spec
                        transactionType = TransactionType.valueOf(Integer.parseInt(properties.getProperty(topicName + ".consumer.processor.transaction.type")));

                        Map<String, Object> KafkaConsumerConfigMap = null;

                        // The group name is passed for both of the first two arguments, and the
                        // extra consumer config map is null.
                        ZQConsumerConfig zqConsumerConfig = new ZQConsumerConfig(groupId, groupId, KafkaConsumerConfigMap);
                        ProcessorInfo<?, ?> processorInfo = new ProcessorInfo<>(Objects.requireNonNull(processor), transactionType);
                        // The partition count is asked from the queue service for each
                        // consumer-enabled topic while initialization runs.
                        Integer partitionsCount = (Integer) ZQAgentAPI.getTopicInfo(serviceName, topicName).get("totalNumberOfPartitions");
                        int threadCountInCurrentServer;
                        // This is ceiling division, so the servers together cover every partition.
                        // With 10 partitions and 3 servers, 10 % 3 = 1, giving 10 / 3 + 1 = 4
                        // threads; with 9 partitions the result is 3.
                        if (partitionsCount % PQConstants.QUEUE_CONSUMER_SERVER_COUNT == 0) {
                            threadCountInCurrentServer = partitionsCount / PQConstants.QUEUE_CONSUMER_SERVER_COUNT;
                        } else {
                            threadCountInCurrentServer = (partitionsCount / PQConstants.QUEUE_CONSUMER_SERVER_COUNT) + 1;
                        }
                        // The sum over this file's consumer topics is added to the executor pool
                        // size below.
                        pqConsumersCountInThisServer += threadCountInCurrentServer; // summing to set consumer thread count for current server
                        PQConsumerInfo<?, ?> pqConsumerInfo = new PQConsumerInfo<>(zqConsumerConfig, processorInfo, threadCountInCurrentServer);
                        pqTopicInfo.setConsumerInfo(pqConsumerInfo);
                        pqTopicInfo.createConsumer();
                    }
                    topicInfo = pqTopicInfo;
                    break;
                default:
                    throw new IllegalArgumentException("[ZCL-Queue] Unsupported queue type : " + queueType);
            }

            // The map is shared across all files, so the same topic name in two files, or loaded
            // twice, throws TOPIC_ALREADY_EXISTS.
            if (!topicInfoMap.containsKey(topicName)) {
                topicInfoMap.put(topicName, topicInfo);
            } else {
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.TOPIC_ALREADY_EXISTS, "[ZCL-Queue] Duplicate topic name found :: " + topicName);
            }
        }

        // The pool size is set only when this file enabled at least one ZQUEUE consumer, and
        // covers the consumers of all files loaded so far.
        pqConsumersCountAcrossFiles += pqConsumersCountInThisServer;
        if (pqConsumersCountInThisServer > 0) {
            // The pool size is set again after each qualifying file, so the last call holds the
            // grand total of threads.
            ConsumerManager.setSimplifiedConsumerExecutorPoolSize(pqConsumersCountAcrossFiles);
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer Executor Pool Size configured = {0}", pqConsumersCountAcrossFiles);
        }
    }

    public static void startConsumers() throws Exception {
        if (Boolean.getBoolean("app.readonly.mode")) {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Skipping the starting of consumers as server is started in RO mode");
            return;
        }
        // The listener ignores the message content and only schedules the consumer start task.
        MessageListener messageListener = msg -> QueueConfig.ConsumerStartTask.scheduleConsumerStartTask();
        Messenger.subscribe("startupNotification", messageListener, Boolean.TRUE, null);
        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer startup scheduled on startupNotification MessageListener");
    }

    public static void shutdownConsumers() throws Exception {
        // Shutdown goes entirely through QueueConfig, which holds the topics built during
        // initialize.
        QueueConfig.shutdownConsumers();
    }
}
