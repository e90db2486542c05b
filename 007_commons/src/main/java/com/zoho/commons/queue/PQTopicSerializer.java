package com.zoho.commons.queue;

import com.zoho.commons.exception.ZCLException;

public class PQTopicSerializer<K, V> {

    private final Serializer keySerializer;
    private final Serializer valueSerializer;

    /**
     * Both classes must implement Serializer and have an accessible no-arg constructor. The key
     * class is checked first, so when both fail only its error is reported.
     */
    public PQTopicSerializer(Class<K> keyClass, Class<V> valueClass) throws InstantiationException, IllegalAccessException {
        if (!Serializer.class.isAssignableFrom(keyClass)) {
            throw new ZCLException(keyClass.getName() + " must implement " + Serializer.class.getName());
        } else if (!Serializer.class.isAssignableFrom(valueClass)) {
            throw new ZCLException(valueClass.getName() + " must implement " + Serializer.class.getName());
        }

        keySerializer = (Serializer) keyClass.newInstance();
        valueSerializer = (Serializer) valueClass.newInstance();
    }

    public Serializer getKeySerializer() {
        return keySerializer;
    }

    public Serializer getValueSerializer() {
        return valueSerializer;
    }
}
