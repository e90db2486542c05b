/*
 * Turns a String into bytes and back for the queue, rejecting any other type; both directions use
 * the platform default charset, so both sides must share it.
 */
package com.zoho.commons.queue.serializer;

import com.zoho.commons.queue.Serializer;

public class StringSerializer implements Serializer {

    @Override
    public byte[] serialize(Object obj) {
        if (!(obj instanceof String)) {
            throw new RuntimeException("String Serializer should be used only for String. Provided object is " + obj);
        }
        return ((String) obj).getBytes();
    }

    @Override
    public Object deserialize(byte[] byteArray) {
        return new String(byteArray);
    }
}
