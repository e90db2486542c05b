/*
 * Converts a Long to eight big-endian bytes and back, so a queue can carry it as a byte array;
 * serialize accepts only Long, while deserialize folds any number of bytes into a long.
 */
package com.zoho.commons.queue.serializer;

import com.zoho.commons.queue.Serializer;

public class LongSerializer implements Serializer {

    @Override
    public byte[] serialize(Object obj) {
        if (!(obj instanceof Long)) {
            throw new RuntimeException("Long Serializer should be used only for Long. Provided object is " + obj);
        }
        long longValue = (long) obj;
        byte[] returnByteArray = new byte[Long.BYTES];
        // Fills the array from its last index backward, taking the low byte each time, so 1L
        // becomes seven zero bytes followed by 1.
        for (int i = returnByteArray.length - 1; i >= 0; i--) {
            returnByteArray[i] = (byte) longValue;
            longValue >>>= 8;
        }
        return returnByteArray;
    }

    @Override
    public Object deserialize(byte[] byteArray) {
        long longValue = 0;
        for (byte b : byteArray) {
            longValue <<= Byte.SIZE;
            // Masking with 0xFF stops a negative byte such as -1 from sign-extending over the
            // upper bits; with more than eight bytes, only the last eight survive the shifts.
            longValue |= b & 0xFF;
        }
        return longValue;
    }

}
