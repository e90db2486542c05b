/*
 * Builds and drives a set of PQMessageListener instances for one topic, one per configured thread.
 * The constructor creates them all, start registers each with ConsumerManager, and shutdown closes
 * each. Start and shutdown only make sense after construction, because the array is filled only
 * there. Records arrive as byte arrays, and each listener turns them into K and V itself.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.queue.PQTopicInfo;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.consumer.ConsumerManager;
import com.zoho.queue.agent.consumer.ZQConsumerConfig;
import com.zoho.queue.agent.consumer.ZQSimplifiedMessageListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PQConsumer<K,V> extends Consumer<byte[], byte[]>
{
	private static final Logger LOGGER = Logger.getLogger(PQConsumer.class.getName());
	private final ZQSimplifiedMessageListener[] simplifiedListeners;
	private final PQTopicInfo pqTopicInfo;
	
	public PQConsumer(PQTopicInfo<K,V> pqTopicInfo, ZQProperties zqProperties, PQConsumerInfo<K,V> pqConsumerInfo) throws Exception
	{
		// The superclass sets threadCount here, and the array size and the loop below both read
		// it, so this call has to come first.
		super(pqConsumerInfo.getThreadCount());
		this.pqTopicInfo = pqTopicInfo;
		this.simplifiedListeners = new ZQSimplifiedMessageListener[threadCount];
		initConsumer(pqTopicInfo, zqProperties, pqConsumerInfo);
	}
	
	private void initConsumer(PQTopicInfo<K,V> pqTopicInfo, ZQProperties zqProperties, PQConsumerInfo<K,V> pqConsumerInfo) throws Exception
	{
		for( int index = 0; index < threadCount; index++ )
		{
			// Every listener gets the same ZQConsumerConfig object from the info bean and differs
			// only as a separate instance.
			ZQConsumerConfig zqConsumerConfig = pqConsumerInfo.getZqConsumerConfig();
			simplifiedListeners[index] = new PQMessageListener<>(pqTopicInfo, zqProperties, zqConsumerConfig, pqConsumerInfo);
		}
		LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers has been initialized for topic {0}. Consumer Count = {1}", new Object[]{pqTopicInfo.getName(), threadCount});
	}
	
	@Override
	public void start()
	{

		for( ZQSimplifiedMessageListener simplifiedListener : simplifiedListeners)
		{
			ConsumerManager.startSimplifiedMessageListener(simplifiedListener);
		}
		LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers has been started for topic {0}. Consumer Count = {1}", new Object[]{pqTopicInfo.getName(), threadCount});
	}

	@Override
	public void shutdown()
	{
		for( ZQSimplifiedMessageListener simplifiedListener : simplifiedListeners)
		{
			simplifiedListener.close();
		
		}
		LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers has been shutdown for topic {0}. Consumer Count = {1}", new Object[]{pqTopicInfo.getName(), threadCount});
	}
}
