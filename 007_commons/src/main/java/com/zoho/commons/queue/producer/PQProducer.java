/*
 * Sends K and V values to a queue topic as byte-array records and waits for each one. send
 * serializes the key and value with the topic's serializers, borrows a producer from
 * ProducerManager, sends and flushes, then reads the PQCallBack to decide what happens next.
 * Success logs the metadata; configuration, permission and unhandled errors throw; retriable and
 * non-queue errors are retried with a rising count until the fallback receives the record.
 * initProducers has to run before any send so that a producer can be borrowed, and
 * shutdownProducers closes them.
 */
package com.zoho.commons.queue.producer;

import com.zoho.commons.queue.PQConstants;
import com.zoho.commons.queue.PQTopicInfo;
import com.zoho.commons.queue.Serializer;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.error.ZQAgentException;
import com.zoho.queue.agent.producer.ProducerManager;
import com.zoho.queue.agent.producer.ZQProducerConfig;
import com.zoho.queue.agent.producer.ZQSimplifiedKafkaProducer;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.RecordMetadata;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PQProducer<K,V> extends Producer<K,V>
{
	private static final Logger LOGGER = Logger.getLogger(PQProducer.class.getName());

	private final ZQTopic zqTopic;
	private final PQFallback<K,V> fallback;
	public PQProducer(PQTopicInfo<K, V> pqTopicInfo, PQProducerInfo producerInfo)
	{
		super(pqTopicInfo);
		this.zqTopic = pqTopicInfo.getZQTopic();
		// The fallback comes from PQProducerInfo, which supplies DefaultFallbackHandler when none
		// was named.
		this.fallback = producerInfo.getFallback();
		
	}

	public void initProducers(ZQProperties zqProperties, ZQProducerConfig zqProducerConfig) throws ZQAgentException, IOException
	{
		ProducerManager.initSimplifiedProducer(zqTopic, zqProperties, zqProducerConfig);
		LOGGER.log(Level.SEVERE, "[ZCL-Queue] Producer has been initialized for topic {0}", topicInfo.getName());
	}
	
	public void shutdownProducers()
	{
		try
		{
			// Producers are closed by the topic name without index, the same name each record is
			// sent to. A failure here is logged without the exception and is not rethrown.
			ProducerManager.close(zqTopic.getKafkaTopicWithoutIndex());
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] The producers are shut down successfully for topic {0}", zqTopic.getKafkaTopicWithoutIndex());
		}
		catch( Exception e )
		{
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while shutting down producers for topic {0}", zqTopic.getKafkaTopicWithoutIndex());
		}
	}
	
	@Override
	public void send(V value) throws Exception
	{
		Serializer valueSerializer = ( (PQTopicInfo<K, V>) topicInfo ).getValueSerializer();
		// The record has no key, so partition choice is left to the partitioner set in
		// PQProducerInfo.
		ProducerRecord<byte[], byte[]> producerRecord  = new ProducerRecord<>( zqTopic.getKafkaTopicWithoutIndex(), valueSerializer.serialize(value) );
		send(producerRecord);
	}

	@Override
	public void send(K key, V value) throws Exception
	{
		Serializer keySerializer = ( (PQTopicInfo<K, V>) topicInfo ).getKeySerializer();
		Serializer valueSerializer = ( (PQTopicInfo<K, V>) topicInfo ).getValueSerializer();
		ProducerRecord<byte[], byte[]> producerRecord  = new ProducerRecord<>( zqTopic.getKafkaTopicWithoutIndex(), keySerializer.serialize(key), valueSerializer.serialize(value));
		send(producerRecord);
	}
	
	private void send(ProducerRecord<byte[],byte[]> producerRecord) throws Exception
	{
		// Every public send starts at retry count 0.
		send(producerRecord, 0);
	}
	
	private void send(ProducerRecord<byte[],byte[]> producerRecord, Integer retryCount) throws Exception
	{
		// A producer is borrowed for each attempt and returned in the finally block, so a retry
		// borrows again only after the previous producer has been given back.
		ZQSimplifiedKafkaProducer<byte[], byte[]> producer = (ZQSimplifiedKafkaProducer<byte[], byte[]>) ProducerManager.borrowProducer(zqTopic);
		PQCallBack pqCallBack = new PQCallBack(producer, producerRecord, retryCount);
		
		try
		{
			producer.send(producerRecord, pqCallBack);
			// flush blocks until the send completes, so the callback has set its status before the
			// switch reads it.
			producer.flush();
			
			switch (pqCallBack.getDeliveryStatus())
			{
				case SUCCESS :
				{
					RecordMetadata recordMetadata = pqCallBack.getRecordMetadata();
					LOGGER.log(Level.SEVERE, "[ZCL-Queue] Record is produced to kafka successfully :::: Topic - {0}, Partition - {1}, Offset - {2}, {3}, {4}", new Object[]{recordMetadata.topic(),recordMetadata.partition(),recordMetadata.offset(),recordMetadata.serializedKeySize(),recordMetadata.serializedValueSize()});
					return;
				}
				// These two statuses log the error and then fall through into PERMISSION_ERROR, so
				// they log a second line and throw as well.
				case INVALID_ZQ_CONFIG_ERROR :
				case UNHANDLED_ZQ_ERROR :
				{
					LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception occurred while sending message: Delivery Status - {0} Error - {1} RecordMetaData - {2}", new Object[]{pqCallBack.getDeliveryStatus(),pqCallBack.getError(),pqCallBack.getRecordMetadata()});
				}
				case PERMISSION_ERROR :
				{
					LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception occurred while sending message: Delivery Status - {0} RecordMetaData - {1}", new Object[]{pqCallBack.getDeliveryStatus(),pqCallBack.getRecordMetadata()});
					throw new RuntimeException("[ZCL-Queue] Exception occurred while sending message");
				}
				case NON_ZQ_ERROR :
				case RETRIABLE_ERROR :
				{
					// At retry count 3, the key and value are deserialized back and handed to the
					// fallback. Otherwise the send is retried below.
					if(pqCallBack.getRetryCount() == 3)
					{
						fallback.handleFallback(topicInfo.getName(), (K) ((PQTopicInfo<K, V>) topicInfo).getKeySerializer().deserialize(producerRecord.key()), (V) ((PQTopicInfo<K, V>) topicInfo).getValueSerializer().deserialize(producerRecord.value()));
					}
					// After the fallback the method ends without throwing, so callers see a normal
					// return even though the record was not delivered.
					break;
				}
				default :
				{
					throw new RuntimeException("[ZCL-Queue] No such Delivery Status"+pqCallBack.getDeliveryStatus());
				}
			}
		}
		finally
		{
			ProducerManager.returnProducer(zqTopic, producer);
		}
		// RETRIABLE_ERROR and NON_ZQ_ERROR below count 3 retry. It sleeps for the wait listed at the
		// current count and then sends again with the count raised by one. For example, after the
		// first failed attempt it waits PRODUCER_RETRY_WAIT_TIMES[0] and resends with count 1.
		if ((pqCallBack.getDeliveryStatus() == PQCallBack.DeliveryStatus.RETRIABLE_ERROR || pqCallBack.getDeliveryStatus() == PQCallBack.DeliveryStatus.NON_ZQ_ERROR) && pqCallBack.getRetryCount() < 3)
		{
			// Recursion depth is bounded. Counts 0, 1 and 2 retry, so a record is sent at most
			// four times before the fallback at count 3, and only wait-table indexes 0 to 2 are
			// read.
			Thread.sleep(PQConstants.PRODUCER_RETRY_WAIT_TIMES[pqCallBack.getRetryCount()]);
			send(producerRecord, pqCallBack.getRetryCount() + 1);
		}
	}
}
