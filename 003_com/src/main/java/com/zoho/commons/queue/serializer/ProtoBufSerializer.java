/*
 * Turns protobuf message objects into bytes and back by calling the message class's public
 * `toByteArray()` instance method and static `parseFrom(byte[])` method through reflection. Both
 * methods are looked up once in the constructor, so a class lacking either fails when the
 * serializer is built rather than on the first message. When a reflective call fails in
 * `serialize` or `deserialize`, the error becomes a checked `ZCLQueueException`, with the class
 * name and the offending object or bytes in an error map.
 */
package com.zoho.commons.queue.serializer;

import com.zoho.commons.protobuf.GeneratedMessageV3;
import com.zoho.commons.queue.Serializer;
import com.zoho.commons.queue.exception.ZCLQueueException;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ProtoBufSerializer<T extends GeneratedMessageV3> implements Serializer<T> {

   private static final Logger LOGGER = Logger.getLogger(ProtoBufSerializer.class.getName());
   private static final Class<?> BYTE_ARRAY_CLASS;

   static {
      try {
         // Resolves to the same class as `byte[].class`; it is the parameter type used to find
         // `parseFrom(byte[])`.
         BYTE_ARRAY_CLASS = Class.forName(byte[].class.getName());
      }
      catch (ClassNotFoundException e) {
         throw new RuntimeException("[ZCL-Queue] [ZCL QUEUE ALERT] Exception occurred while initializing Byte Array Class", e);
      }
   }

   private final Class<T> serializerClass;
   private final Method serializerMethod;
   private final Method deSerializerMethod;

   public ProtoBufSerializer(Class<T> serializerClass) {
      try {
         this.serializerClass = serializerClass;
         // `getMethod` finds only public methods, including inherited ones, so both lookups need
         // public methods on the given class.
         serializerMethod = serializerClass.getMethod("toByteArray");
         deSerializerMethod = serializerClass.getMethod("parseFrom", BYTE_ARRAY_CLASS);
      }
      catch (Exception exception) {
         LOGGER.severe("[ZCL-Queue] [ZCL QUEUE ALERT] Exception occurred while initialising ProtoBufSerializer for class " + serializerClass.getName());
         throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_SERIALIZER, "[ZCL-Queue] Exception occurred while initialising ProtoBufSerializer for class " + serializerClass.getName(), exception);
      }
   }

   @Override
   public byte[] serialize(T object) throws ZCLQueueException {
      try {
         // A null object makes `Method.invoke` throw `NullPointerException` on this instance
         // method, which is not caught here.
         return (byte[]) serializerMethod.invoke(object);
      }
      catch (IllegalAccessException | InvocationTargetException exception) {
         Map<String, Object> errorInfo = new HashMap<>();
         errorInfo.put("CLASS", serializerClass.getName());
         errorInfo.put("OBJECT", object);
         // For an `InvocationTargetException`, `getCause()` is the exception thrown inside
         // `toByteArray()` itself.
         throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.CANNOT_SERIALIZE_MESSAGE, "[ZCL-Queue] Exception occurred while serializing message", errorInfo, exception.getCause());
      }
   }

   @Override
   public T deserialize(byte[] byteArray) throws ZCLQueueException {
      try {
         // `Method.invoke` ignores the receiver for a static method, so passing the class works;
         // the explicit array passes `byteArray` as the single argument.
         return (T) deSerializerMethod.invoke(serializerClass, new Object[]{byteArray});
      }
      catch (IllegalAccessException | InvocationTargetException exception) {
         Map<String, Object> errorInfo = new HashMap<>();
         errorInfo.put("CLASS", serializerClass.getName());
         // The bytes are rendered as a decimal list, e.g. `[8, -1]`, and a null array becomes
         // `"null"`.
         errorInfo.put("BYTE_ARRAY", Arrays.toString(byteArray));
         throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.CANNOT_DESERIALIZE_MESSAGE, "[ZCL-Queue] Exception occurred while deserializing message", errorInfo, exception.getCause());
      }
   }
}
