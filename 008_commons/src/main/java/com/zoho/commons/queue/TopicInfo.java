/*
 * Base for a configured topic. It keeps the topic's name and the consumer and producer that
 * subclasses assign in their constructors; the consumer may stay null.
 */
package com.zoho.commons.queue;

import com.zoho.commons.queue.consumer.Consumer;
import com.zoho.commons.queue.producer.Producer;

public abstract class TopicInfo<K, V> {

  private final String name;
  protected Consumer<K, V> consumer;
  protected Producer<K, V> producer;

  public TopicInfo(String name) {
    this.name = name;

  }
  public String getName() {
    return name;
  }

  public Consumer<K, V> getConsumer() {
    return consumer;
  }

  public Producer<K,V> getProducer()
  {
    return producer;
  }

  public abstract QueueConfig.QueueType getQueueType();

}
