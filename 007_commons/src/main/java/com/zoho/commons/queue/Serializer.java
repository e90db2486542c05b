package com.zoho.commons.queue;

/**
 * Implementations need an accessible no-arg constructor because PQTopicSerializer creates them
 * reflectively.
 */
public interface Serializer {
    byte[] serialize(Object obj);
    Object deserialize(byte[] data);
}
