/*
 * Reads each module's zcl-queue.properties, builds a TopicInfo per configured topic and registers
 * the combined set with QueueConfig. load turns each file's properties into in-memory or ZQueue
 * topics and validates processor and partitioner classes along the way; a bad value aborts with an
 * exception. Consumers are not started here. startConsumers only subscribes to the startup
 * notification, which later schedules QueueConfig's start task, and shutdownConsumers forwards to
 * QueueConfig.
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.sas.provisioning.Configuration;
import com.zoho.commons.db.rdbms.util.TransactionType;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.queue.consumer.DQConsumerGroupConfig;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.util.CommonUtil;
import com.zoho.commons.util.PropertiesUtil;
import com.zoho.queue.agent.ZQProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueInitializer {

  private static final Logger LOGGER = Logger.getLogger(QueueInitializer.class.getName());

  public static void initialize() throws Exception {
    try {
      Map<String, TopicInfo> topicInfoMap = new HashMap<>();
      for (File queuePropFile : CommonUtil.getConfFileFromAllModules("zcl-queue.properties")) {
        load(queuePropFile, topicInfoMap);
      }

      // All files share one map, so a topic name defined in two files throws. With no topics at
      // all, QueueConfig stays uninitialized and its lookups then throw.
      if(!topicInfoMap.isEmpty()) {
        QueueConfig.initialize(topicInfoMap);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while initializing queue props :: ", e);
      throw e;
    }
  }

  @SuppressWarnings("unchecked")
  private static void load(File file, Map<String, TopicInfo> topicInfoMap) throws Exception {

    Properties properties = CommonUtil.loadProperties(file);
    List<String> topicNames = new ArrayList<>();

    for(String key : properties.stringPropertyNames()) {
      // Topic names come from keys of exactly three dot-separated parts whose last two are queue
      // and type, ignoring case. For example, orders.queue.type yields orders, while a topic name
      // containing a dot gives more parts and is skipped.
      String[] splits = key.split("[.]");
      if(splits.length == 3 && splits[1].equalsIgnoreCase("queue") && splits[2].equalsIgnoreCase("type") ) {
        topicNames.add(splits[0]);
      }
    }

    for(String topicName : topicNames) {

      boolean startConsumer = Boolean.parseBoolean(properties.getProperty(topicName+".consumer.start"));
      // The value must be an exact QueueType constant name, or valueOf throws
      // IllegalArgumentException.
      QueueConfig.QueueType queueType = QueueConfig.QueueType.valueOf(properties.getProperty(topicName+".queue.type"));

      // A ZQueue topic is registered even when consumer.start is false, since DQTopicInfo still
      // builds its producer. It then gets a null processor and no consumer.
      if(startConsumer || queueType != QueueConfig.QueueType.IN_MEMORY_QUEUE) { // InMemoryQueues will be processed only if consumers are needed (startConsumer=true)
        // Thread count, processor class and transaction type are required for every registered
        // topic, including producer-only ZQueue ones. A missing number makes parseInt throw
        // NumberFormatException.
        int threadCount = Integer.parseInt(properties.getProperty(topicName + ".consumer.thread.count"));

        String processorClassName = properties.getProperty(topicName+".consumer.processor.class");
        if (processorClassName == null || !Processor.class.isAssignableFrom(Class.forName(processorClassName))) {
          throw new ZCLException("[ZCL-Queue] Invalid processor class configured : " + processorClassName);
        }
        // The processor class is checked for every topic but instantiated only when consumers
        // start. A null processor is what later stops DQTopicInfo from creating a consumer.
        com.zoho.commons.queue.consumer.Processor processor = startConsumer ? (Processor)Class.forName(processorClassName).newInstance() : null;
        TransactionType transactionType = TransactionType.valueOf(Integer.parseInt(properties.getProperty(topicName + ".consumer.processor.transaction.type")));

        TopicInfo topicInfo;
        switch (queueType)
        {
          case IN_MEMORY_QUEUE:
            int queueSize = Integer.parseInt(properties.getProperty(topicName + ".consumer.queue.size"));
            topicInfo = new InMemoryQueueTopicInfo(topicName, threadCount, queueSize, processor, transactionType);
            break;
          case ZQUEUE:
            String groupId = properties.getProperty(topicName + ".consumer.group.name");
            String serviceName = properties.getProperty(topicName + ".zqueue.service");
            boolean keySerialize = Boolean.parseBoolean(properties.getProperty(topicName + ".key.serialize"));
            // Key and value classes are loaded only when consumers start and serialization is on;
            // otherwise the serializer holds null for them.
            Class keyClass = startConsumer && keySerialize ? Class.forName(properties.getProperty(topicName + ".key.type")) : null;
            boolean valueSerialize = Boolean.parseBoolean(properties.getProperty(topicName + ".value.serialize"));
            Class valueClass = startConsumer && valueSerialize ? Class.forName(properties.getProperty(topicName + ".value.type")) : null;
            DQTopicSerializer dqTopicSerializer = new DQTopicSerializer(keySerialize, valueSerialize, keyClass, valueClass);

            String partitionerClassName = properties.getProperty(topicName + ".producer.partition.class");
            // Without a partitioner property, null is passed and DQTopicInfo falls back to the
            // Kafka DefaultPartitioner.
            Class partitionerClass = partitionerClassName != null ? Class.forName(partitionerClassName) : null;

            // Always called with false, so each ZQueue topic gets fresh ZQProperties built from
            // the development settings.
            ZQProperties zqProperties = getZQProperties(false);
            DQConsumerGroupConfig dqConsumerGroupConfig = new DQConsumerGroupConfig(groupId, transactionType, processor, threadCount);

            topicInfo = new DQTopicInfo(serviceName, topicName, dqTopicSerializer, partitionerClass, zqProperties, dqConsumerGroupConfig);
            break;
          default:
            throw new IllegalArgumentException("[ZCL-Queue] Unsupported queue type : " + queueType);
        }

        if (!topicInfoMap.containsKey(topicName)) {
          topicInfoMap.put(topicName, topicInfo);
        } else {
          throw new ZCLException("[ZCL-Queue] Duplicate topic name found :: " + topicName);
        }
      }
    }
  }

  private static ZQProperties getZQProperties(boolean isProduction)
  {
    Properties properties = new Properties();
    if(isProduction){
      throw new RuntimeException("Yet to be supported");
    } else {
      // Sets a JVM-wide system property, seen by all code in the process, each time a ZQueue topic
      // is loaded.
      System.setProperty("zq.server.domain", "https://mq.corp.example/");
      properties.put("dev.zuid", PropertiesUtil.ZCLProperties.getString("zqueue.appcreator.dev.zuid"));
      properties.put("nonsas.dc.name", PropertiesUtil.ZCLProperties.getString("zqueue.nonsas.dc.name"));
      properties.put("dev.deployment", PropertiesUtil.ZCLProperties.getString("zqueue.dev.deployment"));
      properties.put("nonsas.iam.domain", PropertiesUtil.ZCLProperties.getString("zqueue.nonsas.iam.domain"));
    }

    return new ZQProperties(properties);
  }

  public static void startConsumers() throws Exception {
    // The listener schedules the start task only when the startup notification arrives and the app
    // is not read-only, so a read-only app never starts consumers through this path.
    MessageListener messageListener = msg -> {
      if(!Configuration.isAppReadOnly) {
        QueueConfig.ConsumerStartTask.scheduleConsumerStartTask();
      }
    };
    Messenger.subscribe("startupNotification", messageListener, Boolean.TRUE, null);

    LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer startup scheduled on startupNotification MessageListener");
  }

  public static void shutdownConsumers() throws Exception {
    QueueConfig.shutdownConsumers();
  }
}
