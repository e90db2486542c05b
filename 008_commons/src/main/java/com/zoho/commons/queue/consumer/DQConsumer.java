/*
 * Builds one message listener per configured thread for a single topic and consumer group, then
 * starts or closes them together. The constructor creates every listener up front from the group
 * config, so a failure there aborts construction. start hands each listener to ConsumerManager,
 * and shutdown closes each one in array order.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.queue.DQTopicInfo;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.consumer.ConsumerManager;
import com.zoho.queue.agent.consumer.ZQConsumerConfig;
import com.zoho.queue.agent.consumer.ZQSimplifiedMessageListener;

import java.util.logging.Logger;

public class DQConsumer<K, V> extends Consumer<byte[], byte[]> {
    private static final Logger LOGGER = Logger.getLogger(DQConsumer.class.getName());

    private final ZQSimplifiedMessageListener[] simplifiedListeners;

    public DQConsumer(DQTopicInfo<K,V> dQTopicInfo, ZQProperties zqProperties, DQConsumerGroupConfig<K, V> dqConsumerGroupConfig) throws Exception {

        super(dqConsumerGroupConfig.getThreadCount());
        // Sized from the thread count set by the super call. A negative count throws
        // NegativeArraySizeException, and zero leaves start and shutdown with nothing to do.
        simplifiedListeners = new ZQSimplifiedMessageListener[threadCount];
        createConsumers(dQTopicInfo, zqProperties, dqConsumerGroupConfig);
    }

    private void createConsumers(DQTopicInfo<K,V> dQTopicInfo, ZQProperties zqProperties, DQConsumerGroupConfig<K, V> dqConsumerGroupConfig) throws Exception{
        for(int i = 0; i < threadCount; i++){
            // A fresh config object is built for each listener, yet all of them share the same
            // group id, client id and config map.
            ZQConsumerConfig zqConsumerConfig =
                    new ZQConsumerConfig(dqConsumerGroupConfig.getGroupId(), dqConsumerGroupConfig.getClientId(), dqConsumerGroupConfig.getConsumerConfigMap());
            simplifiedListeners[i] = new DQMessageListener<>(dQTopicInfo, zqProperties, zqConsumerConfig,
                    dqConsumerGroupConfig.getTransactionType(), dqConsumerGroupConfig.getConsumerProcessor(), dqConsumerGroupConfig.getPollTimeOut());
        }
    }

    @Override
    public void start(){
        for(ZQSimplifiedMessageListener simplifiedListener : simplifiedListeners){
            ConsumerManager.startSimplifiedMessageListener(simplifiedListener);
        }
    }

    @Override
    public void shutdown(){
        for(ZQSimplifiedMessageListener simplifiedListener : simplifiedListeners){
            simplifiedListener.close();
        }
    }
}
