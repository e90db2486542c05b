/*
 * Tracks one queue topic's producer and consumer and builds each lazily on first use.
 * createProducer or createConsumer stores the settings, builds the wrapper and moves its state
 * from INITIALIZATION_RESTRICTED to YET_TO_INITIALIZE. The first getProducer or getConsumer call
 * then runs the setup and records the outcome in that state. Serializers and the underlying
 * ZQTopic come from the wrapped PQTopic, and the producer and consumer objects live in fields
 * inherited from TopicInfo.
 */
package com.zoho.commons.queue;

import com.zoho.commons.queue.consumer.Consumer;
import com.zoho.commons.queue.consumer.PQConsumer;
import com.zoho.commons.queue.consumer.PQConsumerInfo;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.queue.producer.PQProducer;
import com.zoho.commons.queue.producer.PQProducerInfo;
import com.zoho.commons.queue.producer.Producer;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.error.ZQAgentException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PQTopicInfo<K, V> extends TopicInfo<K, V>
{
    private static final Logger LOGGER = Logger.getLogger(PQTopicInfo.class.getName());
    private final PQTopic pqTopic;
    private PQProducerInfo producerInfo;
    private PQConsumerInfo<K, V> consumerInfo;
    /**
     * Volatile because getProducer reads it without holding the lock; both states stay
     * INITIALIZATION_RESTRICTED until the matching create method runs.
     */
    private volatile PQConstants.State producerState = PQConstants.State.INITIALIZATION_RESTRICTED;
    private PQConstants.State consumerState = PQConstants.State.INITIALIZATION_RESTRICTED;

    PQTopicInfo(PQTopic pqTopic)
    {
        super(pqTopic.getTopicName());
        this.pqTopic = pqTopic;
    }

    public ZQTopic getZQTopic()
    {
        return this.pqTopic.getZqTopic();
    }

    public PQProducerInfo getProducerInfo()
    {
        return producerInfo;
    }

    public PQConsumerInfo<K, V> getConsumerInfo()
    {
        return consumerInfo;
    }

    public QueueConfig.QueueType getQueueType()
    {
        return QueueConfig.QueueType.ZQUEUE;
    }

    public PQConstants.State getProducerState()
    {
        return producerState;
    }

    public PQConstants.State getConsumerState()
    {
        return consumerState;
    }

    public Serializer<K> getKeySerializer()
    {
        // The unchecked cast relies on the PQTopic's serializer pair having been built for this
        // topic's K and V types.
        return (Serializer<K>) pqTopic.getPQTopicSerializer().getKeySerializer();
    }
    
    public Serializer<V> getValueSerializer()
    {
        return (Serializer<V>) pqTopic.getPQTopicSerializer().getValueSerializer();
    }

    public Producer<K, V> getProducer()
    {
        switch (this.producerState)
        {
            case INITIALIZATION_SUCCESS:
                return this.producer;
            // The state is read again under the lock so that only one thread runs initProducer.
            case YET_TO_INITIALIZE:
                //double check locking
                synchronized (this)
                {
                    if (this.producerState.equals(PQConstants.State.YET_TO_INITIALIZE))
                    {
                        initProducer();
                    }
                }
                return this.producer;
            case INITIALIZATION_RESTRICTED:
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Producer is not allowed for topic {0}.", new Object[]{this.getName()});
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.PRODUCER_NOT_ALLOWED, "Producer is not allowed for topic " + this.getName());
            case INITIALIZATION_FAILURE:
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] [ZCL QUEUE ALERT] Producer initialization already failed for topic {0}. Hence, cannot produce for this topic.", new Object[]{this.getName()});
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_PRODUCER, "Producer is in failure state for topic " + this.getName());
            default:
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.UNKNOWN_STATE, "Unknown producer state: " + producerState);
        }
    }

    public Consumer<K, V> getConsumer()
    {
        switch (this.consumerState)
        {
            case INITIALIZATION_SUCCESS:
                return this.consumer;
            case YET_TO_INITIALIZE:
                initConsumer();
                return this.consumer;
            case INITIALIZATION_RESTRICTED:
                // Returns null rather than throwing, which QueueConfig.startConsumers and
                // shutdownConsumers rely on to skip topics that have no consumer.
                return null;
            // Any other state lands here, including INITIALIZATION_FAILURE, which initConsumer
            // never sets.
            default:
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.UNKNOWN_STATE, "Unknown consumer state: " + consumerState);
        }
    }

    /**
     * Must run before getProducer, which otherwise throws PRODUCER_NOT_ALLOWED; the volatile state
     * is written last, so a thread that sees YET_TO_INITIALIZE also sees the settings and producer
     * assigned just above.
     */
    public void createProducer(PQProducerInfo producerInfo)
    {
        this.producerInfo = producerInfo;
        this.producer = new PQProducer<>(this);
        this.producerState = PQConstants.State.YET_TO_INITIALIZE;
    }

    public void createConsumer(PQConsumerInfo consumerInfo)
    {
        this.consumerInfo = consumerInfo;
        // PQConsumer works on the raw byte arrays, so it is held through a raw Consumer reference.
        this.consumer = (Consumer) new PQConsumer<>(this);
        this.consumerState = PQConstants.State.YET_TO_INITIALIZE;
    }

    /**
     * Runs under the lock in getProducer. ZQAgentException and IOException move the state to
     * INITIALIZATION_FAILURE, so later getProducer calls throw without retrying; any other
     * exception leaves the state at YET_TO_INITIALIZE, and the next call tries again.
     */
    private void initProducer()
    {
        //lazily initialized
        @SuppressWarnings({"unchecked", "rawtypes"})
        PQProducer<K, V> pqProducer = (PQProducer) this.producer;
        try
        {
            pqProducer.initSimplifiedProducers(this.producerInfo.getZqProducerConfig());
            this.producerState = PQConstants.State.INITIALIZATION_SUCCESS;
        }
        catch (ZQAgentException | IOException exception)
        {
            this.producerState = PQConstants.State.INITIALIZATION_FAILURE;
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] [ZCL QUEUE ALERT] Exception occurred while initializing producer for topic " + this.getName(), exception);
            throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_PRODUCER, "Exception occurred while initializing producer", exception);
        }
    }

    /**
     * If initListeners throws, the state stays YET_TO_INITIALIZE and the next getConsumer call
     * runs the setup again.
     */
    private void initConsumer()
    {
        //lazily initialized
        @SuppressWarnings({"unchecked", "rawtypes"})
        PQConsumer<K, V> pqConsumer = (PQConsumer) this.consumer;
        pqConsumer.initListeners();
        this.consumerState = PQConstants.State.INITIALIZATION_SUCCESS;
    }

}
