/*
 * Serializes protobuf messages of one class to bytes and back by reflection. It calls the class's
 * toByteArray instance method and its static parseFrom(byte[]) method. Both methods are looked up
 * once in the constructor and reused on every call. A class that lacks either method therefore
 * fails at construction with a runtime exception, not on first use.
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

public class ProtoBufSerializer<T extends GeneratedMessageV3> implements Serializer<T> {

	private static final Class<?> BYTE_ARRAY_CLASS;
	
	private final Class<T> serializerClass;
	
	private final Method serializerMethod;
	
	private final Method deSerializerMethod;

	static {
		try {
			// Gets the Class object for byte[] so that parseFrom can be looked up by its exact
			// parameter type.
			BYTE_ARRAY_CLASS = Class.forName(byte[].class.getName());
		} 
		catch (ClassNotFoundException e) {
			throw new RuntimeException("[ZCL-Queue] Exception occurred while initializing Byte Array Class", e);
		}
	}
	
	public ProtoBufSerializer(Class<T> serializerClass) {
		try {
			this.serializerClass = serializerClass;
			serializerMethod = serializerClass.getMethod("toByteArray");
			deSerializerMethod = serializerClass.getMethod("parseFrom", BYTE_ARRAY_CLASS);
		}
		catch(Exception exception) {
			throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_SERIALIZER, "[ZCL-Queue] Exception occurred while initialising ProtoBufSerializer for class "+serializerClass.getName(), exception);
		}
	}
	
	@Override
	public byte[] serialize(T object) throws ZCLQueueException {
		try {
			// A null object makes invoke throw NullPointerException, which is not caught here.
			return (byte[])serializerMethod.invoke(object);
		}
		catch(IllegalAccessException | InvocationTargetException exception) {
			Map<String, Object> errorInfo = new HashMap<>();
			errorInfo.put("CLASS", serializerClass.getName());
			errorInfo.put("OBJECT", object);
			// For an InvocationTargetException, getCause gives the exception thrown inside
			// toByteArray itself.
			throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.CANNOT_SERIALIZE_MESSAGE, "[ZCL-Queue] Exception occurred while serializing message", errorInfo, exception.getCause());
		}
	}

	@Override
	public T deserialize(byte[] byteArray) throws ZCLQueueException {
		try {
			// parseFrom is static, so invoke ignores the receiver argument. The cast to Object
			// passes the array as the single argument instead of spreading it as varargs.
			return (T)deSerializerMethod.invoke(serializerClass, (Object)byteArray);
		}
		catch(IllegalAccessException | InvocationTargetException exception) {
			Map<String, Object> errorInfo = new HashMap<>();
			errorInfo.put("CLASS", serializerClass.getName());
			// Arrays.toString renders the bytes as a bracketed, comma-separated list, and gives
			// "null" for a null array.
			errorInfo.put("BYTE_ARRAY", Arrays.toString(byteArray));
			throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.CANNOT_DESERIALIZE_MESSAGE, "[ZCL-Queue] Exception occurred while deserializing message", errorInfo, exception.getCause());
		}
	}
}
