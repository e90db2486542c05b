/*
 * Describes one ZQueue topic and builds its producer and, when a processor is configured, its
 * consumer. The constructor checks or defaults the Kafka partitioner class and wraps it in a
 * producer config with the fixed pool sizes. It then passes itself to the producer and consumer it
 * creates, which can read the topic and serializer settings back through the getters here. Key and
 * message class lookups delegate to the DQTopicSerializer given at construction.
 */
package com.zoho.commons.queue;

import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.queue.consumer.DQConsumer;
import com.zoho.commons.queue.consumer.DQConsumerGroupConfig;
import com.zoho.commons.queue.producer.DQProducer;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.producer.ZQProducerConfig;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.Partitioner;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.internals.DefaultPartitioner;

import java.util.Map;

public class DQTopicInfo<K, V> extends TopicInfo<K, V> {

  private final ZQTopic zqTopic;
  private final DQTopicSerializer dqTopicSerializer;

  DQTopicInfo(String serviceName, String topicName, DQTopicSerializer dqTopicSerializer, Class<? extends Partitioner> partitionerClass, ZQProperties zqProperties, DQConsumerGroupConfig dqConsumerGroupConfig) throws Exception {
    super(topicName);
    this.zqTopic = new ZQTopic(serviceName, topicName);
    this.dqTopicSerializer = dqTopicSerializer;

    // A custom partitioner must implement Partitioner, or construction fails with ZCLException
    // before any producer exists. With none configured, the Kafka DefaultPartitioner is used.
    if(partitionerClass != null)
    {
      if (!Partitioner.class.isAssignableFrom(partitionerClass)) {
        throw new ZCLException(partitionerClass.getName() + " must implement " + Partitioner.class.getName());
      }
    }
    else
    {
      partitionerClass = DefaultPartitioner.class;
    }
    Map<String, Object> kafkaProducerConfig = null;
    ZQProducerConfig zqProducerConfig = new ZQProducerConfig(kafkaProducerConfig, (Class) partitionerClass, DQConstants.PRODUCER_POOL_DEFAULT_CORE_SIZE, DQConstants.PRODUCER_POOL_DEFAULT_MAX_SIZE);
    this.producer = new DQProducer<>(this, zqProperties, zqProducerConfig);

    // A consumer is built only when the group config carries a processor, which QueueInitializer
    // supplies only for topics with consumer.start true. Otherwise getConsumer returns null and
    // QueueConfig skips this topic when starting consumers.
    this.consumer = dqConsumerGroupConfig.getConsumerProcessor() != null ? new DQConsumer<K,V>(this, zqProperties, dqConsumerGroupConfig) : null;
  }

  public ZQTopic getZQTopic() {
    return this.zqTopic;
  }

  @Override
  public QueueConfig.QueueType getQueueType() {
    return QueueConfig.QueueType.ZQUEUE;
  }

  public Class<K> getKeyClass()
  {
    return dqTopicSerializer.getKeyClass();
  }

  public Class<V> getMessageClass()
  {
    return dqTopicSerializer.getValueClass();
  }

  public boolean isKeySerialize()
  {
    return dqTopicSerializer.isKeySerialized();
  }

  public boolean isMessageSerialize()
  {
    return dqTopicSerializer.isValueSerialized();
  }
}
