/*
 * Converts keys and messages to and from bytes. Byte arrays pass through unchanged, strings use
 * the platform default charset, longs become eight big-endian bytes, and anything else falls back
 * to Java object serialization. Deserialize picks its path from the requested class, so callers
 * must ask for the same type that was serialized.
 */
package com.zoho.commons.queue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectByteConverter
{

    public static byte[] serialize(Object object) throws IOException
    {

        if (object instanceof byte[])
        {
            return (byte[]) object;
        }

        if (object instanceof String)
        {
            return ((String) object).getBytes();
        }

        if (object instanceof Long)
        {
            return serializeLong((Long) object);
        }

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos))
        {
            oos.writeObject(object);
            oos.flush();
            return bos.toByteArray();
        }
    }

    public static <T> T deserialize(byte[] bytes, Class<T> klass) throws IOException, ClassNotFoundException
    {

        if (klass.equals(byte[].class))
        {
            return (T) bytes;
        }

        if (klass.equals(String.class))
        {
            return (T) new String(bytes);
        }

        if (klass.equals(Long.class))
        {
            return (T) deserializeLong(bytes);
        }

        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             ObjectInputStream ois = new ObjectInputStream(bis))
        {
            return (T) ois.readObject();
        }
    }

    /**
     * Fills the array from the last index backwards, taking the low byte each time and then
     * shifting by Long.BYTES, which is 8 bits. For example, 258 becomes 0,0,0,0,0,0,1,2.
     */
    private static byte[] serializeLong(long l) {
        byte[] returnByteArray = new byte[Long.BYTES];
        for (int i = returnByteArray.length - 1; i >= 0; i--)
        {
            returnByteArray[i] = (byte) l;
            l >>>= Long.BYTES;
        }
        return returnByteArray;
    }

    /**
     * Reads the bytes most significant first, so 0,0,0,0,0,0,1,2 gives back 258. An empty array
     * gives 0.
     */
    private static Long deserializeLong(byte[] bytes) {
        long returnLong = 0;
        for (byte currentByte : bytes)
        {
            returnLong <<= Long.BYTES;
            returnLong |= currentByte & 0xFF;
        }
        return returnLong;
    }

}
