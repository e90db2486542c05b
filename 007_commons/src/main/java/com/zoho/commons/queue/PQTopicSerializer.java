/*
 * Chooses one Serializer for a topic's key class and one for its value class at construction, then
 * returns them unchanged through its getters.
 */
package com.zoho.commons.queue;

import com.zoho.commons.protobuf.GeneratedMessageV3;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.queue.serializer.LongSerializer;
import com.zoho.commons.queue.serializer.ProtoBufSerializer;
import com.zoho.commons.queue.serializer.StringSerializer;

public class PQTopicSerializer<K, V> {

    private final Serializer keySerializer;
    private final Serializer valueSerializer;

    /**
     * Each class is either a Serializer with an accessible no-arg constructor, a protobuf message
     * class, String or Long. The key class is checked first, so when both fail only its error is
     * reported.
     */
    public PQTopicSerializer(Class<K> keyClass, Class<V> valueClass) throws InstantiationException, IllegalAccessException {
        keySerializer = getSerializer(keyClass);
        valueSerializer = getSerializer(valueClass);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Serializer getSerializer(Class<?> clazz) throws InstantiationException, IllegalAccessException {
        // The checks run in this order, so a class that is itself a Serializer is instantiated
        // even if it is also a protobuf message; newInstance needs an accessible no-arg
        // constructor.
        if (Serializer.class.isAssignableFrom(clazz)) {
            return (Serializer) clazz.newInstance();
        } else if (GeneratedMessageV3.class.isAssignableFrom(clazz)) {
            return new ProtoBufSerializer(clazz);
        } else if (clazz == String.class) {
            return new StringSerializer();
        } else if (clazz == Long.class) {
            return new LongSerializer();
        }
        // Any other class, for example Integer, ends here with an unchecked error that names the
        // class.
        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_KEY_OR_VALUE_CLASS_CONFIGURED, clazz.getName() + " must implement " + Serializer.class.getName() + " or be a protobuf message, String or Long");
    }

    public Serializer getKeySerializer() {
        return keySerializer;
    }

    public Serializer getValueSerializer() {
        return valueSerializer;
    }
}
