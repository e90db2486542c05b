/*
 * Per-topic, immutable flags for whether keys and values are serialized, and the classes they map
 * to. The classes may be null, since QueueInitializer loads them only when the topic's consumer
 * starts.
 */
package com.zoho.commons.queue;

public class DQTopicSerializer<K, V> {

  private final boolean keySerialize;
  private final boolean valueSerialize;
  private final Class<K> keyClass;
  private final Class<V> valueClass;

  public DQTopicSerializer(boolean keySerialize, boolean valueSeralize, Class<K> keyClass, Class<V> valueClass)
  {
    this.keySerialize = keySerialize;
    this.valueSerialize = valueSeralize;
    this.keyClass = keyClass;
    this.valueClass = valueClass;
  }

  public boolean isKeySerialized() {
    return keySerialize;
  }

  public boolean isValueSerialized() {
    return valueSerialize;
  }

  public Class<K> getKeyClass() {
    return keyClass;
  }

  public Class<V> getValueClass() {
    return valueClass;
  }
}
