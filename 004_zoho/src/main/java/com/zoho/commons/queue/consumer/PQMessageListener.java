/*
 * Consumes records from a persistent queue topic, deserializes each record's key and value with
 * the topic's serializers, and passes them to the configured consumer processor inside a bean
 * chosen by Util. processRecords runs once per record. It opens a QLogsListener context, applies
 * the transaction timeout through QTimeoutHandler before processing, and commits through commitFn
 * whether processing succeeded or failed. It then completes the log context with the timing and
 * status. The callback overrides handle offsets lost in a rebalance, the commit hook and consumer
 * errors, and close the listener only for errors not listed as recoverable.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.queue.PQTopicInfo;
import com.zoho.commons.queue.QueueConfig;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.queue.agent.consumer.ZQSimplifiedMessageListener;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.OffsetAndMetadata;
import com.zoho.queue.shaded.org.apache.kafka.common.TopicPartition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PQMessageListener<K, V> extends ZQSimplifiedMessageListener {

    private static final Logger LOGGER = Logger.getLogger(PQMessageListener.class.getName());
    /**
     * Describes the topic and supplies the queue topic, the serializers and the consumer settings.
     * processorInfo is read from its consumer info once, in the constructor.
     */
    private final PQTopicInfo<K, V> pqTopicInfo;
    private final ProcessorInfo<K, V> processorInfo;

    /**
     * Created once per listener from processorInfo and reused for every record.
     */
    private final QTimeoutHandler qTimeoutHandler;

    public PQMessageListener(PQTopicInfo<K, V> pqTopicInfo) throws Exception {
        super(pqTopicInfo.getZQTopic(), ServiceInfoHolder.getZQProperties(), pqTopicInfo.getConsumerInfo().getZqConsumerConfig(), pqTopicInfo.getConsumerInfo().getPollTimeOut());
        this.pqTopicInfo = pqTopicInfo;
        this.processorInfo = pqTopicInfo.getConsumerInfo().getProcessorInfo();
        qTimeoutHandler = QTimeoutHandler.getInstance(processorInfo);
    }

    @Override
    public boolean processRecords(ConsumerRecord<byte[], byte[]> consumerRecord) {

        QLogsListener.MessageStatus status = null;
        Long startTime = null, processingTime = null;
        K key = null;
        V value = null;
        String dataSpaceName = null;
        ConsumerProcessorBean<K, V> consumerProcessorBean = null;

        try {
            QLogsListener.start();
            startTime = System.currentTimeMillis();

            // A null key or value byte array yields a null key or value without calling the
            // serializer.
            key = Objects.nonNull(consumerRecord.key()) ? pqTopicInfo.getKeySerializer().deserialize(consumerRecord.key()) : null;
            value = Objects.nonNull(consumerRecord.value()) ? pqTopicInfo.getValueSerializer().deserialize(consumerRecord.value()) : null;
            dataSpaceName = processorInfo.getConsumerProcessor().getDataSpaceName(key, value);

            consumerProcessorBean = Util.getConsumerProcessorBean(dataSpaceName, processorInfo.getTransactionTimeout());
            // Must run before process so the configured timeout is set on the transaction manager
            // before the bean starts its work.
            qTimeoutHandler.initialize();
            consumerProcessorBean.process(processorInfo.getConsumerProcessor(), key, value);
            status = QLogsListener.MessageStatus.SUCCESS;
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Message processed successfully for scope {0} Topic {1} Processing Time {2}", new Object[] {dataSpaceName, consumerRecord.topic(), processingTime});
        } catch (Exception exception) {
            status = QLogsListener.MessageStatus.FAILED;
            String messageFormat;
            Object[] args;
            // The first variable still unset tells which step failed
            if (key == null) {
                messageFormat = "[ZCL-Queue] Exception occurred while deserializing key for topic [%s]. \nConsumer record ::: [%s]. \nKey Array ::: [%s]. \nValue Array ::: [%s].";
                args = new Object[] {pqTopicInfo.getName(), consumerRecord, Arrays.toString(consumerRecord.key()), Arrays.toString(consumerRecord.value())};
            } else if (value == null) {
                messageFormat = "[ZCL-Queue] Exception occurred while deserializing value for topic [%s]. \nKey ::: [%s]. \nConsumer record ::: [%s]. \nValue Array ::: [%s].";
                args = new Object[] {pqTopicInfo.getName(), key, consumerRecord, Arrays.toString(consumerRecord.value())};
            } else if (dataSpaceName == null) {
                messageFormat = "[ZCL-Queue] Exception occurred while decoding data-space name for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nConsumer record ::: [%s].";
                args = new Object[] {pqTopicInfo.getName(), key, value, consumerRecord};
            } else if (consumerProcessorBean == null) {
                messageFormat = "[ZCL-Queue] Exception occurred while constructing bean for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nData-space name ::: [%s]. \nConsumer record ::: [%s].";
                args = new Object[] {pqTopicInfo.getName(), key, value, dataSpaceName, consumerRecord};
            } else {
                messageFormat = "[ZCL-Queue] Exception occurred while processing message for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nData-space name ::: [%s]. \nConsumer record ::: [%s].";
                args = new Object[] {pqTopicInfo.getName(), key, value, dataSpaceName, consumerRecord};
            }
            LOGGER.log(Level.SEVERE, String.format(messageFormat, args), exception);
            // The finally block still runs before this return, so the offset commit and log
            // completion happen for failed messages too.
            return true;
        } finally {
            try {
                // Commits after every record whatever the outcome. A commit failure replaces the
                // return value with a runtime exception carrying the decoded message details.
                commitFn();
            } catch (Exception exception) {
                String messageFormat = "[ZCL-Queue] Exception while committing message for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nData-space name ::: [%s]. \nConsumer record ::: [%s].";
                Object[] args = {pqTopicInfo.getName(), key, value, dataSpaceName, consumerRecord};
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_COMMIT_OFFSETS, String.format(messageFormat, args), exception);
            } finally {
                // Runs even when the commit throws, so the timing and status are still reported in
                // that case.
                processingTime = System.currentTimeMillis() - startTime;
                QLogsListener.complete(getLogDetails(consumerRecord, dataSpaceName, startTime, processingTime, status.getValue()));
            }
        }
        return true;
    }

    @Override
    protected void handleUncommittedOffsets(Map<TopicPartition, OffsetAndMetadata> unCommittedOffset, Map<TopicPartition, OffsetAndMetadata> lastCommittedOffset, Collection<TopicPartition> partition) {
        LOGGER.log(Level.SEVERE, "Rebalance triggered assuming consumer dead and committing failed for a processed message :: Uncommitted offset {0}, Last committed offset {1} and Partition {2}", new Object[] {unCommittedOffset, lastCommittedOffset, partition});
    }

    @Override
    protected boolean handleCommit() {
        return true;
    }

    @Override
    protected void handleOtherError(Exception exception, com.zoho.queue.kafka.security.util.Error error) {
        if (error != null) {
            String recoverableErrorMessage = "[ZCL-Queue] Recoverable Error occurred while consuming message for topic [%s]. This error will be resolved in next poll. \nErrorType ::: [%s] \nError ::: [%s] \nDescription ::: [%s]";
            String irrecoverableErrorMessage = "[ZCL-Queue] Irrecoverable Error occurred while consuming message and hence closing the listener for topic [%s] . \nErrorType ::: [%s] \nError ::: [%s] \nDescription ::: [%s]";
            Object[] args = {pqTopicInfo.getName(), error, error.type(), error.description()};
            switch (error) {
                case STALE_AUTH_META -> LOGGER.log(Level.SEVERE, String.format(recoverableErrorMessage, args), exception);
                case SWITCH_ALREADY_TRIGGERED -> LOGGER.log(Level.SEVERE, String.format(recoverableErrorMessage, args), exception);
                default -> {
                    LOGGER.log(Level.SEVERE, String.format(irrecoverableErrorMessage, args), exception);
                    close();
                }
            }
        } else if (exception != null) {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while consuming message --> ", exception);
        }
    }

    /**
     * Holds the same fields as the in-memory listener's record, plus the underlying topic,
     * partition and offset that locate the consumed record.
     */
    private ZLMap getLogDetails(ConsumerRecord consumerRecord, String dataSpaceName, Long startTime, Long processingTime, String status) {
        ZLMap log = new ZLMap();
        log.put("zclq_req_id", LogClientThreadLocal.getRequestID());
        log.put("_c_zc_queuetype", QueueConfig.QueueType.ZQUEUE.name());
        log.put("_c_zc_classname", this.processorInfo.getConsumerProcessor().getClass().getName());
        log.put("_c_zc_starttime", startTime);
        log.put("_c_zc_timetaken", processingTime);
        if (dataSpaceName != null) {
            log.put("_c_zc_scope_id", dataSpaceName);
        }
        log.put("_c_zc_topic", this.pqTopicInfo.getName());
        log.put("_c_zc_kafkatopic", consumerRecord.topic());
        log.put("_c_zc_partition", consumerRecord.partition());
        log.put("_c_zc_offset", consumerRecord.offset());
        log.put("_c_zc_status", status);
        return log;
    }
}
