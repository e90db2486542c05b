/*
 * Builds the producer settings for PQProducer: a ZQProducerConfig fixed to the default
 * partitioner, plus a fallback instance. Both are created through the static getInstance, because
 * the constructor is private.
 */
package com.zoho.commons.queue.producer;

import com.zoho.commons.exception.ZCLException;
import com.zoho.queue.agent.producer.ZQProducerConfig;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.Partitioner;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.internals.DefaultPartitioner;

import java.util.Map;

public class PQProducerInfo<K, V> 
{
	private final ZQProducerConfig zqProducerConfig;
	private final PQFallback<K, V> fallback;
	
	private PQProducerInfo(ZQProducerConfig zqProducerConfig, PQFallback<K, V> fallback)
	{
		this.zqProducerConfig = zqProducerConfig;
		this.fallback = fallback;
	}
	
	public static PQProducerInfo getInstance(Class<? extends Partitioner> partitioner, Class<? extends PQFallback> fallback) throws InstantiationException, IllegalAccessException
	{
		// Any non-null partitioner is refused, so callers must pass null, and DefaultPartitioner
		// is then used.
		if( partitioner != null )
		{
			throw new RuntimeException("Custom Partitioner is restricted for now.");
		}
		else
		{
			partitioner = DefaultPartitioner.class;
		}
		
		// No extra Kafka producer settings are passed. The config receives only the partitioner
		// class and the two numeric arguments.
		Map<String, Object> kafkaProducerConfig = null; 
		ZQProducerConfig zqProducerConfig = new ZQProducerConfig(kafkaProducerConfig, (Class) partitioner, 3, 3);
		
		if(fallback != null)
		{
			// The class must implement PQFallback and have an accessible no-argument constructor,
			// because newInstance below creates it. A null class selects DefaultFallbackHandler.
			if(!PQFallback.class.isAssignableFrom(fallback))
			{
				throw new ZCLException(fallback.getName()+" must implement "+PQFallback.class.getName());
			}
		}
		else
		{
			fallback = DefaultFallbackHandler.class;
		}
		
		PQFallback<?,?> fallbackFn = fallback.newInstance();
		
		return new PQProducerInfo(zqProducerConfig, fallbackFn);
	}

	public ZQProducerConfig getZqProducerConfig() 
	{
		return zqProducerConfig;
	}

	public PQFallback<?,?> getFallback()
	{
		return fallback;
	}

}
