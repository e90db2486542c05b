/*
 * Receives raw byte records from the message queue and turns the key and message back into objects
 * when the topic has serialization enabled. It then runs the processor through the transaction
 * bean chosen by the dataspace name. The record is committed only after processing succeeds, and
 * any failure is logged and rethrown to the queue consumer.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.db.rdbms.util.TransactionType;
import com.zoho.commons.queue.MQTopicInfo;
import com.zoho.commons.queue.ObjectByteConverter;
import com.zoho.mqueue.consumer.ConsumerRecord;
import com.zoho.mqueue.consumer.MessageListener;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MQMessageListener<K, V> implements MessageListener<byte[], byte[]> {

	private static final Logger LOGGER = Logger.getLogger(MQMessageListener.class.getName());

	private final TransactionType transactionType;
	private final Processor<K, V> consumerProcessor;
	private final MQTopicInfo<K, V> topicInfo;

	public MQMessageListener(MQTopicInfo<K, V> topicInfo, TransactionType transactionType, Processor<K, V> consumerProcessor) {
		this.transactionType = transactionType;
		this.topicInfo = topicInfo;
		this.consumerProcessor = consumerProcessor;
	}

	@Override
	public void processMessage(ConsumerRecord<byte[], byte[]> consumerRecord) throws Exception {
		try {
			// Null keys, and keys of topics without key serialization, are passed on as the raw
			// byte array cast to K; the message line below follows the same rule.
			final K key = Objects.nonNull(consumerRecord.getKey()) && topicInfo.isKeySerialize() ? ObjectByteConverter.deserialize(consumerRecord.getKey(), topicInfo.getKeyClass()) : (K) consumerRecord.getKey();

			final V message = Objects.nonNull(consumerRecord.getMessage()) && topicInfo.isMessageSerialize() ? ObjectByteConverter.deserialize(consumerRecord.getMessage(), topicInfo.getMessageClass()) : (V) consumerRecord.getMessage();

			ConsumerProcessorBean<K, V> consumerProcessorBean = Util.getConsumerProcessorBean(consumerProcessor.getDataSpaceName(key, message), transactionType);
			consumerProcessorBean.process(consumerProcessor, key, message);
			// Committing last means a failed bean lookup or process call leaves the record
			// uncommitted.
			consumerRecord.commit();
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception in processing message :: Topic : " + consumerRecord.getTopic(), e);
			throw e;
		}
	}
}
