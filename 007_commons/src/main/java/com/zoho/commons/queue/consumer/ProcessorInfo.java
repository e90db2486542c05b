/*
 * Pairs the Processor that handles consumed records with the transaction type that Util uses to
 * choose the ConsumerProcessorBean it runs in. PQMessageListener reads both for every record.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.db.rdbms.enums.TransactionType;

public class ProcessorInfo<K, V>
{
	private final Processor<K, V> consumerProcessor;
	private final TransactionType transactionType;
	
	public ProcessorInfo(Processor<K, V> consumerProcessor, TransactionType transactionType)
	{
		this.consumerProcessor = consumerProcessor;
		this.transactionType = transactionType;
	}

    public Processor<K, V> getConsumerProcessor() {
        return consumerProcessor;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }
	
}
