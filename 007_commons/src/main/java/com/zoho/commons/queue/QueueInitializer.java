/*
 * Reads every zcl-queue.properties file found across modules, builds a TopicInfo for each
 * configured topic and registers the combined map in QueueConfig once. In-memory topics are kept
 * only when their consumer is enabled; persistent topics always get a producer and, if enabled, a
 * consumer sized from the topic's partition count. initialize must run before startConsumers,
 * which only arranges for consumers to start when a startup notification arrives.
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.queue.consumer.PQConsumerInfo;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.consumer.ProcessorInfo;
import com.zoho.commons.queue.producer.PQFallback;
import com.zoho.commons.queue.producer.PQProducerInfo;
import com.zoho.commons.util.CommonUtil;
import com.zoho.commons.util.PropertiesUtil;
import com.zoho.conf.Configuration;
import com.zoho.queue.agent.ZQAgentAPI;
import com.zoho.queue.agent.ZQProperties;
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
	 * Running total of persistent consumer threads across all files, used to size the shared
	 * consumer executor pool.
	 */
	private static int pqConsumersCountInThisServer = 0;

	public static void initialize() throws Exception {
		try {
			Map<String, TopicInfo<?, ?>> topicInfoMap = new HashMap<>();
			// Reset so that a repeated call does not add to the previous run's total.
			pqConsumersCountInThisServer = 0;
			for (File queuePropFile : CommonUtil.getConfFileFromAllModules("zcl-queue.properties")) {
				load(queuePropFile, topicInfoMap);
			}
			// When no topics are found, QueueConfig stays uninitialized and its lookups throw.
			if (!topicInfoMap.isEmpty()) {
				QueueConfig.initialize(topicInfoMap);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while initializing queue props :: ", e);
			throw e;
		}
	}

	private static void load(File file, Map<String, TopicInfo<?, ?>> topicInfoMap) throws Exception {
		Properties properties = CommonUtil.loadProperties(file);
		List<String> topicNames = new ArrayList<>();
		for(String key : properties.stringPropertyNames()) {
			// Topics come from keys of the form topic.queue.type, matched case-insensitively on
			// the last two parts: orders.queue.type gives topic orders, while a topic name
			// containing a dot splits into more than three parts and is skipped.
			String[] splits = key.split("[.]");
			if (splits.length == 3 && splits[1].equalsIgnoreCase("queue") && splits[2].equalsIgnoreCase("type")) {
				topicNames.add(splits[0]);
			}
		}
		for (String topicName : topicNames) {
			// A missing value, or anything but true in any case, leaves the consumer off.
			boolean startConsumer = Boolean.parseBoolean(properties.getProperty(topicName + ".consumer.start"));
			// The type value must match an enum constant name exactly, or valueOf throws
			// IllegalArgumentException.
			QueueConfig.QueueType queueType = QueueConfig.QueueType.valueOf(properties.getProperty(topicName + ".queue.type"));
			// An in-memory topic without a consumer is not registered at all, whereas a persistent
			// topic is registered for its producer alone.
			if (startConsumer || queueType != QueueConfig.QueueType.IN_MEMORY_QUEUE) {
				String processorClassName = properties.getProperty(topicName + ".consumer.processor.class");
				Class<?> processorClass = processorClassName != null ? Class.forName(processorClassName) : null;
				// A configured processor class is checked even when the consumer is off, so a
				// wrong class still fails loading.
				if (processorClass != null && !Processor.class.isAssignableFrom(processorClass)) {
					throw new ZCLException("[ZCL-Queue] Invalid processor class configured : " + processorClassName);
				}
				// The processor is created only when the consumer starts, which needs the class
				// property and an accessible no-arg constructor.
				Processor<?, ?> processor = startConsumer ? (Processor<?, ?>) Class.forName(processorClassName).newInstance() : null;
				TopicInfo<?, ?> topicInfo;
				switch (queueType) {
				case IN_MEMORY_QUEUE:
					int threadCount = Integer.parseInt(properties.getProperty(topicName + ".consumer.thread.count"));
					int queueSize =  Integer.parseInt(properties.getProperty(topicName + ".consumer.queue.size"));
					TransactionType transactionType = TransactionType.valueOf(Integer.parseInt(properties.getProperty(topicName + ".consumer.processor.transaction.type")));
					// The processor is non-null here because an in-memory topic reaches this point
					// only with its consumer enabled; the three numeric properties are required,
					// since parseInt fails on a missing value.
					topicInfo = new InMemoryQueueTopicInfo<>(topicName, threadCount, queueSize, Objects.requireNonNull(processor), transactionType);
					break;
				case ZQUEUE:
					String groupId = properties.getProperty(topicName + ".consumer.group.name");
					String serviceName = properties.getProperty(topicName + ".zqueue.service");
					// Load key and value class
					Class<?> keySerializerClass = Class.forName(properties.getProperty(topicName + ".key.serializer.class"));
					Class<?> valueSerializerClass = Class.forName(properties.getProperty(topicName + ".value.serializer.class"));
					// Both serializer classes are required and resolved now, so an unsupported
					// class fails loading.
					PQTopicSerializer<?, ?> pqTopicSerializer = new PQTopicSerializer<>(keySerializerClass, valueSerializerClass);
					// Load partition and fallback class
					String partitionerClassName = properties.getProperty(topicName + ".producer.partition.class");
					// The partitioner and fallback are optional; the casts are unchecked, so the
					// class types are not verified here.
					Class<? extends Partitioner> partitionerClass =  partitionerClassName != null ? (Class<? extends Partitioner>) Class.forName(partitionerClassName) : null;
					String fallbackClassName = properties.getProperty(topicName + ".producer.fallback.class");
					Class<? extends PQFallback> fallbackClass = fallbackClassName != null ? (Class<? extends PQFallback>) Class.forName(fallbackClassName) : null;
					// The production setting chooses which set of connection properties the agent
					// receives.
					ZQProperties zqProperties = getZQProperties(Configuration.getBoolean("production"));
					PQTopic pqTopic = new PQTopic(serviceName, topicName);
					// Set before PQTopicInfo is built so its serializer getters have something to
					// read.
					pqTopic.setPQTopicSerializer(pqTopicSerializer);
					PQTopicInfo<?, ?> pqTopicInfo = new PQTopicInfo<>(pqTopic);

					// init producer for topic info
					PQProducerInfo<?, ?> pqProducerInfo = PQProducerInfo.getInstance(partitionerClass, fallbackClass);
					// Every persistent topic gets a producer, whether or not its consumer is
					// started.
					pqTopicInfo.initProducer(pqProducerInfo, zqProperties);

					// init consumer for topic info
					if (startConsumer) {
						transactionType = TransactionType.valueOf(Integer.parseInt(properties.getProperty(topicName + ".consumer.processor.transaction.type")));
						Map<String, Object> KafkaConsumerConfigMap = null;// TODO : Is this required for zoho queue ?
						ZQConsumerConfig zqConsumerConfig = new ZQConsumerConfig(groupId, groupId, KafkaConsumerConfigMap);
						ProcessorInfo<?, ?> processorInfo = new ProcessorInfo<>(Objects.requireNonNull(processor), transactionType);
						// Calculate how many consumers should be started in this server
						Integer partitionsCount = (Integer) ZQAgentAPI.getTopicInfo(serviceName, topicName).get(PQConstants.TOPIC_PARTITIONS_COUNT);
                        Integer consumerServerCount = PropertiesUtil.ZCLProperties.getInt("queue.consumerServerCount");
						int threadCountInCurrentServer;
						// Ceiling division spreads partitions over the consumer servers: 10
						// partitions on 3 servers gives 3 remainder 1, so 4 threads, while 9 on 3
						// gives exactly 3. The server count must be non-zero.
						if (partitionsCount % consumerServerCount == 0) {
							threadCountInCurrentServer = partitionsCount / consumerServerCount;
						} else {
							threadCountInCurrentServer = (partitionsCount / consumerServerCount) + 1;
						}
						// Counted across all loaded files, so the executor pool size set below after
						// each file covers every ZQUEUE consumer found so far.
						pqConsumersCountInThisServer += threadCountInCurrentServer;
						PQConsumerInfo<?, ?> pqConsumerInfo = new PQConsumerInfo<>(zqConsumerConfig, processorInfo, threadCountInCurrentServer);
						pqTopicInfo.initConsumer(pqConsumerInfo, zqProperties);
					}
					topicInfo = pqTopicInfo;
					break;
				default:
					throw new IllegalArgumentException("[ZCL-Queue] Unsupported queue type : " + queueType);
				}
				// The map is shared across all files, so the same topic named in two files is
				// rejected.
				if (!topicInfoMap.containsKey(topicName)) {
					topicInfoMap.put(topicName, topicInfo);
				} else {
					throw new ZCLException("[ZCL-Queue] Duplicate topic name found :: " + topicName);
				}
			}
		}
		// Runs after each file with the running total, so the last call reflects every persistent
		// consumer found.
		if (pqConsumersCountInThisServer > 0) {
			// Set pool size for subscribers required
            ConsumerManager.setSimplifiedConsumerExecutorPoolSize(pqConsumersCountInThisServer);
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer Executor Pool Size configured = {0}", pqConsumersCountInThisServer);
        }
	}

	/**
	 * Both branches supply client id, secret and refresh token from ZCL properties; the
	 * non-production branch also sets the server domain as a JVM-wide system property and adds the
	 * nonsas.dc.name and dev.deployment keys.
	 */
	private static ZQProperties getZQProperties(boolean isProduction) {
		Properties properties = new Properties();
		if (isProduction) {
			properties.put("client.id", PropertiesUtil.ZCLProperties.getString("zqueue.client.id"));
            properties.put("client.secret", PropertiesUtil.ZCLProperties.getString("zqueue.client.secret"));
            properties.put("refresh.token", PropertiesUtil.ZCLProperties.getString("zqueue.refresh.token"));
		} else {
			System.setProperty("zq.server.domain", "https://queue.internal.example/");
			properties.put("client.id", PropertiesUtil.ZCLProperties.getString("zqueue.client.id"));
			properties.put("client.secret", PropertiesUtil.ZCLProperties.getString("zqueue.client.secret"));
			properties.put("refresh.token", PropertiesUtil.ZCLProperties.getString("zqueue.refresh.token"));
			properties.put("nonsas.dc.name", PropertiesUtil.ZCLProperties.getString("zqueue.nonsas.dc.name"));
			properties.put("dev.deployment", PropertiesUtil.ZCLProperties.getString("zqueue.dev.deployment"));
		}
		return new ZQProperties(properties);
	}

	public static void startConsumers() throws Exception {
		MessageListener messageListener = message -> {
			// Consumers are not scheduled while Configuration.isAppReadOnly is set.
			if (!com.adventnet.sas.provisioning.Configuration.isAppReadOnly) {
				QueueConfig.ConsumerStartTask.scheduleConsumerStartTask();
			}
		};
		// The actual start waits for the startupNotification message; the listener then schedules
		// ConsumerStartTask, which applies the configured delay and retries.
		Messenger.subscribe("startupNotification", messageListener, Boolean.TRUE, null);
		LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumer startup scheduled on startupNotification MessageListener");
	}

	public static void shutdownConsumers() throws Exception {
		// With no topics configured, QueueConfig only logs instead of throwing.
		QueueConfig.shutdownConsumers();
	}
}
