/*
 * Consumes records one at a time. Each record's key and value bytes are turned back into objects
 * with the topic's serializers, the processor runs inside the bean chosen by data space and
 * transaction type, and then the offset is committed. On any failure the listener seeks back to
 * the last committed offsets instead of committing. handleOtherError decides which consumer errors
 * close the listener.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.queue.PQTopicInfo;
import com.zoho.commons.queue.Serializer;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.consumer.ZQConsumerConfig;
import com.zoho.queue.agent.consumer.ZQSimplifiedMessageListener;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PQMessageListener<K,V> extends ZQSimplifiedMessageListener
{
	private static final Logger LOGGER = Logger.getLogger(PQMessageListener.class.getName());
			
	private final ProcessorInfo<K,V> processorInfo;

	private final Serializer keySerializer;
	private final Serializer valueSerializer;
	
	public PQMessageListener(PQTopicInfo<K,V> pqTopicInfo, ZQProperties zqProperties, ZQConsumerConfig consumerConfig, PQConsumerInfo<K,V> pqConsumerInfo) throws Exception
	{
		// The poll timeout is read from the info bean only here, so later changes to it do not
		// reach this listener.
		super(pqTopicInfo.getZQTopic(), zqProperties, consumerConfig, pqConsumerInfo.getPollTimeOut());
		this.processorInfo = pqConsumerInfo.getProcessorInfo();

		this.keySerializer = pqTopicInfo.getKeySerializer();
		this.valueSerializer = pqTopicInfo.getValueSerializer();
	}

	public boolean processRecords(ConsumerRecord<byte[], byte[]> consumerRecord)
	{
		try
		{
			// A record with a null key or value keeps null for that part, so the processor and
			// getDataSpaceName must accept null.
			K recordKey = null;
			
			if(Objects.nonNull(consumerRecord.key()))
			{
				recordKey = (K) keySerializer.deserialize(consumerRecord.key());
			}
			
			V recordValue = null;
			
			if(Objects.nonNull(consumerRecord.value()))
			{
				recordValue = (V) valueSerializer.deserialize(consumerRecord.value());
			}

			ConsumerProcessorBean<K, V> consumerProcessorBean = Util.getConsumerProcessorBean(processorInfo.getConsumerProcessor().getDataSpaceName(recordKey, recordValue), processorInfo.getTransactionType());
			
			consumerProcessorBean.process(processorInfo.getConsumerProcessor(), recordKey, recordValue);	
			
			// The commit runs only after process returns without throwing, so a record whose
			// processing fails is never committed.
			commitFn();
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Offset committed successfully for Topic : {0}", consumerRecord.topic());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception in processing message :: Topic : {0} -- {1}", new Object[]{consumerRecord.topic(),e});
			// Rewinding to the committed offsets without committing lets the failed record be
			// polled again. The method still returns true in both paths.
			seekToPreviousCommittedOffsets();
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Seeking previous offset for Topic : {0}", consumerRecord.topic());
		}
		return true;
	}

	protected boolean handleCommit()
	{
		return true;
	}

	protected void handleOtherError(Exception exception, com.zoho.queue.shaded.common.kafka.security.util.Error error)
	{
		if(error != null)
		{
			switch (error)
			{
				// STALE_AUTH_META is only logged and the listener keeps running. Every other
				// non-null error closes the listener after logging.
				case STALE_AUTH_META:
				{
					LOGGER.log(Level.SEVERE, "[ZCL-Queue] Error occurred while consuming message == ErrorType : {0} Error : {1} Description : {2} : Exception : {3} == ", new Object[]{error, error.type(), error.description(), exception});	
					break;
				}
				default:
				{
					LOGGER.log(Level.SEVERE, "[ZCL-Queue] Error occurred while consuming message == ErrorType : {0} Error : {1} Description : {2} : Exception : {3} == ", new Object[]{error, error.type(), error.description(), exception});	
					close();
					LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers are closed successfully");
					break;
				}
			}
		}
		else
		{
			// With no error code, an exception is only logged and the listener stays open.
			if(exception != null)
			{
				LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception occurred while consuming message --> ", exception);
			}
		}
	}
}
