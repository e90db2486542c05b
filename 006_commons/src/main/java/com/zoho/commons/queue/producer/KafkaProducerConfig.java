/*
 * Collects optional Kafka producer settings for batch size, linger time and delivery timeout. The
 * ones that were set are turned into a map keyed by the standard Kafka property names.
 */
package com.zoho.commons.queue.producer;

import java.util.HashMap;
import java.util.Map;

public class KafkaProducerConfig {
	
	public static final String BATCH_SIZE_CONFIG = "batch.size";

	public static final String LINGER_MS_CONFIG = "linger.ms";
	
	public static final String DELIVERY_TIMEOUT_MS_CONFIG = "delivery.timeout.ms";
	
	private Integer batchSize = null;
	
	private Integer lingerMs = null;
	
	private Integer deliveryTimeoutMs = null;
	
	public KafkaProducerConfig() {
		
	}
	
	public void setBatchSize(Integer batchSize) {
		this.batchSize = batchSize;
	}

	public void setLingerMs(Integer lingerMs) {
		this.lingerMs = lingerMs;
	}

	public void setDeliveryTimeoutMs(Integer deliveryTimeoutMs) {
		this.deliveryTimeoutMs = deliveryTimeoutMs;
	}
	
	public Map<String, Object> getConfigMap() {
		Map<String, Object> kafkaProducerConfigMap = new HashMap<>();
		if (batchSize != null) {
			kafkaProducerConfigMap.put(KafkaProducerConfig.BATCH_SIZE_CONFIG, this.batchSize);
		}
		if (lingerMs != null) {
			kafkaProducerConfigMap.put(KafkaProducerConfig.LINGER_MS_CONFIG, this.lingerMs);
		}
		if (deliveryTimeoutMs != null) {
			kafkaProducerConfigMap.put(KafkaProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, this.deliveryTimeoutMs);
		}
		// Returns null rather than an empty map when no setter was given a non-null value. For
		// example, calling only setLingerMs(10) yields the one-entry map {linger.ms=10}.
		return kafkaProducerConfigMap.isEmpty() ? null : kafkaProducerConfigMap;
	}
}
