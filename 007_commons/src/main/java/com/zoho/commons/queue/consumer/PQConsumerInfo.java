/*
 * Holds what a PQConsumer needs to build its listeners: the queue consumer config, the processor
 * with its transaction type, the listener count and a poll timeout.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.queue.agent.consumer.ZQConsumerConfig;

public class PQConsumerInfo<K, V> 
{
	private final ZQConsumerConfig zqConsumerConfig;
	private long pollTimeOut;
	private final ProcessorInfo<K, V> processorInfo;
	private final Integer threadCount;
	
    public PQConsumerInfo(ZQConsumerConfig zqConsumerConfig, ProcessorInfo processorInfo, Integer threadCount)
	{
        // The poll timeout defaults to 1000. A change through setPollTimeOut only counts if it
        // happens before the PQConsumer is built, because each listener reads the value once, at
        // construction.
        this.pollTimeOut = 1000;
		this.zqConsumerConfig = zqConsumerConfig;
		this.processorInfo = processorInfo;
		this.threadCount = threadCount;
	}

    public ZQConsumerConfig getZqConsumerConfig() {
        return zqConsumerConfig;
    }

    public long getPollTimeOut() {
        return pollTimeOut;
    }

    public void setPollTimeOut(long pollTimeOut) {
        this.pollTimeOut = pollTimeOut;
    }

    public ProcessorInfo<K, V> getProcessorInfo() 
    {
        return processorInfo;
    }

    public int getThreadCount() 
    {
        return threadCount;
    }

}
