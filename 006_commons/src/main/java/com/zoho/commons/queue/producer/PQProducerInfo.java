/*
 * Builds the producer settings for a queue: a ZQProducerConfig made from the Kafka settings map
 * and a partitioner class, a fallback handler instance, and a flag for synchronous sending.
 * getInstance is the only way to build one. It checks that the given partitioner and fallback
 * classes implement the expected interfaces, and uses DefaultPartitioner and
 * DefaultFallbackHandler when they are null.
 */
package com.zoho.commons.queue.producer;

import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.queue.agent.producer.ZQProducerConfig;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.Partitioner;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.internals.DefaultPartitioner;

import java.util.Map;

public class PQProducerInfo<K, V> {

	private final ZQProducerConfig zqProducerConfig;
	
	private final boolean isSynchronousProducer;
	
	private final PQFallback<K, V> fallback;
	
	private PQProducerInfo(ZQProducerConfig zqProducerConfig, PQFallback<K, V> fallback, boolean isSynchronousProducer) {
		this.zqProducerConfig = zqProducerConfig;
		this.isSynchronousProducer = isSynchronousProducer;
		this.fallback = fallback;
	}
	
	public static PQProducerInfo getInstance(KafkaProducerConfig kafkaProducerConfig, Class<? extends Partitioner> partitionerClass, Class<? extends PQFallback> fallbackClass, boolean isSynchronousProducer) throws InstantiationException, IllegalAccessException {
		ZQProducerConfig zqProducerConfig = null;
		if(partitionerClass != null) {
			if(!Partitioner.class.isAssignableFrom(partitionerClass)) {
				throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_PARTITIONER_CLASS_CONFIGURED, "[ZCL-Queue] "+partitionerClass.getName()+" must implement "+Partitioner.class.getName());
			}
		}
		else {
			partitionerClass = DefaultPartitioner.class;
		}

		// kafkaProducerConfig must not be null. The map it returns is null when no Kafka setting
		// was given, and that null is passed on to ZQProducerConfig unchanged.
		Map<String, Object> kafkaProducerConfigMap = kafkaProducerConfig.getConfigMap();
		zqProducerConfig = new ZQProducerConfig(kafkaProducerConfigMap, partitionerClass, 5, 5);
		if(fallbackClass != null) {
			if(!PQFallback.class.isAssignableFrom(fallbackClass)) {
				throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.INVALID_FALLBACK_CLASS_CONFIGURED, "[ZCL-Queue] "+fallbackClass.getName()+" must implement "+PQFallback.class.getName());
			}
		}
		else {
			fallbackClass = DefaultFallbackHandler.class;
		}
		// The fallback class needs an accessible no-argument constructor. Otherwise newInstance
		// throws InstantiationException or IllegalAccessException to the caller of getInstance.
		PQFallback<?, ?> fallback = (PQFallback<?, ?>)fallbackClass.newInstance();
		return new PQProducerInfo(zqProducerConfig, fallback, isSynchronousProducer);
	}
	
	public ZQProducerConfig getZqProducerConfig() {
		return zqProducerConfig;
	}
	
	public boolean isSynchronousProducer() {
		return isSynchronousProducer;
	}
	
	public PQFallback<?, ?> getFallback() {
		return fallback;
	}
}
