/*
 * Builds the topic registry from every module's zcl-queue.properties file and defers starting
 * consumers until a startup notification arrives. initialize merges all the files into one map,
 * rejects topic names that repeat across files, and passes the map to QueueConfig only if at least
 * one topic was found. startConsumers only subscribes; the actual start happens on QueueConfig's
 * timer.
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.sas.provisioning.Configuration;
import com.zoho.commons.db.rdbms.util.TransactionType;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueInitializer
{

    private static final Logger LOGGER = Logger.getLogger(QueueInitializer.class.getName());

    public static void initialize() throws Exception
    {
        try
        {
            Map<String, TopicInfo> topicInfoMap = new HashMap<>();
            for (File queuePropFile : CommonUtil.getConfFileFromAllModules("zcl-queue.properties"))
            {
                load(queuePropFile,topicInfoMap);
            }
            if(!topicInfoMap.isEmpty()) {
                QueueConfig.initialize(topicInfoMap);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while initializing queue props :: ", e);
            // Logged and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }


    private static void load(File queuePropFile, Map<String, TopicInfo> topicInfoMap) throws Exception
    {
        Properties properties = CommonUtil.loadProperties(queuePropFile);
        List<String> topicNames = new ArrayList<>();
        for (String key : properties.stringPropertyNames())
        {
            // A topic is declared by a key of exactly three dot-separated parts ending in
            // queue.type, so a topic name cannot contain a dot. For example, orders.queue.type
            // declares the topic orders.
            String[] splits = key.split("[.]");
            if (splits.length == 3 && splits[1].equalsIgnoreCase("queue") && splits[2].equalsIgnoreCase("type"))
            {
                topicNames.add(splits[0]);
            }
        }

        for (String topicName : topicNames)
        {
            boolean startConsumer = Boolean.parseBoolean(properties.getProperty(topicName + ".consumer.start"));
            QueueConfig.QueueType queueType = QueueConfig.QueueType.valueOf(properties.getProperty(topicName + ".queue.type"));
            // In-memory topics that do not start a consumer are dropped and never registered, so
            // getTopicInfo returns null for them.
            if(!startConsumer && queueType == QueueConfig.QueueType.IN_MEMORY_QUEUE) {
                continue;
            }

            // Thread count and transaction type are parsed for every registered topic. A missing
            // value therefore fails with NumberFormatException even when no consumer starts.
            int threadCount = Integer.parseInt(properties.getProperty(topicName + ".consumer.thread.count"));
            // Queue size is read only for started in-memory consumers, and the group name only for
            // started MQ consumers. Every other topic gets -1 or null.
            int queueSize = startConsumer &&  queueType == QueueConfig.QueueType.IN_MEMORY_QUEUE ? Integer.parseInt(properties.getProperty(topicName + ".consumer.queue.size")) : -1;
            String consumerGroup = startConsumer &&  queueType == QueueConfig.QueueType.MQUEUE ? properties.getProperty(topicName + ".consumer.group.name") : null;
            String processorClassName = properties.getProperty(topicName + ".consumer.processor.class");
            // The processor class must exist and implement Processor even when the consumer is not
            // started, although it is instantiated only when the consumer starts.
            if(processorClassName == null || !Processor.class.isAssignableFrom(Class.forName(processorClassName))) {
                throw new ZCLException("[ZCL-Queue] Invalid processor class configured : " + processorClassName);
            }
            Processor processor = startConsumer ? (Processor) Class.forName(processorClassName).newInstance() : null;
            boolean keySerialize = Boolean.parseBoolean(properties.getProperty(topicName + ".key.serialize"));
            // Key and message classes are resolved only when serialization is on and a consumer
            // starts. Otherwise the MQ topic holds null classes.
            Class keyClass = startConsumer && keySerialize ? Class.forName(properties.getProperty(topicName + ".key.type")) : null;
            boolean messageSerialize = Boolean.parseBoolean(properties.getProperty(topicName + ".message.serialize"));
            Class messageClass = startConsumer && messageSerialize ? Class.forName(properties.getProperty(topicName + ".message.type")) : null;
            TransactionType transactionType = TransactionType.valueOf(Integer.parseInt(properties.getProperty(topicName + ".consumer.processor.transaction.type")));
            String partitionerClassName = properties.getProperty(topicName + ".producer.partition.class");
            Class partitionerClass = partitionerClassName != null ? Class.forName(partitionerClassName) : null;
            // The duplicate check matters across files, because keys within one properties file
            // are already unique.
            if (!topicInfoMap.containsKey(topicName)) {
                topicInfoMap.put(topicName, TopicInfo.getTopicInfo(topicName, queueType, threadCount, queueSize, consumerGroup, processor, keySerialize, messageSerialize, keyClass, messageClass, transactionType, partitionerClass));
            }
            else {
                throw new ZCLException("[ZCL-Queue] Duplicate topic name found :: " + topicName);
            }
        }
    }

    public static void startConsumers() throws Exception
    {
        MessageListener messageListener = msg -> {
            // Read-only app instances never start consumers. Every other instance schedules the
            // timed start, which retries on failure.
            if(!Configuration.isAppReadOnly)
            {
                QueueConfig.ConsumerStartTask.scheduleConsumerStartTask();
            }
        };
        Messenger.subscribe("startupNotification",messageListener,Boolean.TRUE,null);
        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer startup scheduled on startupNotification MessageListener");
    }

    public static void shutdownConsumers() throws Exception
    {
        QueueConfig.shutdownConsumers();
    }

}
