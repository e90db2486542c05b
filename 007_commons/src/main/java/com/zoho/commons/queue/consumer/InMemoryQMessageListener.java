/*
 * Runs a Processor on a record off the calling thread. processMessage hands a task to the
 * TaskExecutor for the topic, and that task picks a ConsumerProcessorBean by data space name and
 * transaction type, then runs the processor through that bean.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.commons.db.rdbms.enums.TransactionType;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InMemoryQMessageListener<K,V>
{
	private static final Logger LOGGER = Logger.getLogger(InMemoryQMessageListener.class.getName());
	
	private final TransactionType transactionType;
	private final Processor<K,V> consumerProcessor;
	
	public InMemoryQMessageListener(TransactionType transactionType, Processor<K,V> consumerProcessor)
	{
		this.transactionType = transactionType;
		this.consumerProcessor = consumerProcessor;
	}
	
	/**
	 * Returns as soon as the task is submitted. Failures inside the task are only logged at
	 * SEVERE, so the caller never sees them and nothing here runs the record again.
	 */
	void processMessage(String topic, K recordKey, V recordValue) throws Exception
	{
		TaskExecutor.getExecutor(topic).submit( () ->
		{
			try
			{
				ConsumerProcessorBean<K, V> consumerProcessorBean = Util.getConsumerProcessorBean(consumerProcessor.getDataSpaceName(recordKey, recordValue), transactionType);
				consumerProcessorBean.process(consumerProcessor, recordKey, recordValue);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception in Processor execution :: Processor class : "+consumerProcessor.getClass().getName()+", Topic : "+topic, e);
			}
		});
	}
}
