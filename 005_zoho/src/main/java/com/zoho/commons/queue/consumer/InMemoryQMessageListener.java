/*
 * Runs each in-memory message asynchronously on the executor registered under the topic name. It
 * looks up a transaction-specific processor bean by the processor's dataspace name and invokes the
 * processor through that bean.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.commons.db.rdbms.util.TransactionType;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InMemoryQMessageListener<K, V> {

	private static final Logger LOGGER = Logger.getLogger(InMemoryQMessageListener.class.getName());

	private final TransactionType transactionType;
	private final Processor<K, V> consumerProcessor;

	public InMemoryQMessageListener(TransactionType transactionType, Processor<K, V> consumerProcessor) {
		this.transactionType = transactionType;
		this.consumerProcessor = consumerProcessor;
	}

	void processMessage(String topic, K key, V message) throws Exception {
		// The executor is found by topic name, so the consumer's start must have created it first;
		// this method returns as soon as the task is submitted.
		TaskExecutor.getExecutor(topic).submit(() -> {
			try {
				ConsumerProcessorBean<K, V> consumerProcessorBean = Util.getConsumerProcessorBean(consumerProcessor.getDataSpaceName(key, message), transactionType);
				consumerProcessorBean.process(consumerProcessor, key, message);
			}
			catch (Exception e) {
				// Failures are logged and swallowed here, since the submitted task's result is
				// never read.
				LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception in Processor execution :: Processor class : " + consumerProcessor.getClass().getName() + ", Topic : " + topic, e);
			}
		});
	}
}
