/*
 * A ZQueue listener that handles one raw Kafka record per call. It deserializes the key and value
 * with the topic's serializers, resolves the data-space name from the processor, and runs the
 * processor through ConsumerProcessorUtil. Each record sits inside a QLogsListener start/complete
 * pair. commitFn is called after the record whether processing succeeded or failed, and the result
 * is logged with timing, partition and offset. A processing failure is logged and processRecords
 * still returns true, while a commit failure propagates as ZCLQueueRuntimeException.
 * handleOtherError keeps the listener open for two error types and closes it for every other one.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.queue.PQTopicInfo;
import com.zoho.commons.queue.QueueConfig;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.queue.agent.consumer.ZQSimplifiedMessageListener;
import com.zoho.queue.kafka.security.util.Error;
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

  private final PQTopicInfo<K, V> pqTopicInfo;

  private final ProcessorInfo<K, V> processorInfo;

  /**
   * Passes the topic, the service-wide ZQ properties, the consumer config and the poll timeout to
   * the base listener. processorInfo is cached so each record does not have to fetch it again.
   */
  public PQMessageListener(PQTopicInfo<K, V> pqTopicInfo) throws Exception {
    super(pqTopicInfo.getZQTopic(), ServiceInfoHolder.getZQProperties(), pqTopicInfo.getConsumerInfo().getZqConsumerConfig(), pqTopicInfo.getConsumerInfo().getPollTimeOut());
    this.pqTopicInfo = pqTopicInfo;
    this.processorInfo = pqTopicInfo.getConsumerInfo().getProcessorInfo();
  }

  @Override
  public boolean processRecords(ConsumerRecord<byte[], byte[]> consumerRecord) {
    QLogsListener.MessageStatus status = null;
    Long startTime = null;
    Long processingTime = null;
    K key = null;
    V value = null;
    String dataSpaceName = null;
    try {
      // The log context opens first so the complete call in the finally block always has a
      // matching start.
      QLogsListener.start();  //No I18N
      startTime = System.currentTimeMillis();
      // A null key or value in the record yields null without calling the serializer. A record
      // with a null key is therefore reported by the catch as a key-deserialization failure if a
      // later step throws.
      key = Objects.nonNull(consumerRecord.key()) ? pqTopicInfo.getKeySerializer().deserialize(consumerRecord.key()) : null;
      value = Objects.nonNull(consumerRecord.value()) ? pqTopicInfo.getValueSerializer().deserialize(consumerRecord.value()) : null;
      // The processor derives the data-space name from the deserialized pair, and it becomes the
      // log user context before processing runs.
      dataSpaceName = processorInfo.getConsumerProcessor().getDataSpaceName(key, value);
      QLogsListener.setUserContext(dataSpaceName);
      ConsumerProcessorUtil.processMessage(pqTopicInfo.getName(), processorInfo, key, value);
      status = QLogsListener.MessageStatus.SUCCESS;
      // Time is measured here only on success; on failure the inner finally block fills it in.
      processingTime = System.currentTimeMillis() - startTime;
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Message processed successfully for scope {0} Topic {1} Processing Time {2}", new Object[]{dataSpaceName, consumerRecord.topic(), processingTime});
    } catch (Exception e) {
      // Selects the message from the first of key, value and dataSpaceName that is still null.
      // Example: if the key decodes but the value serializer throws, value is null, so the
      // value-deserialization message is logged with the raw value bytes through Arrays.toString.
      status = QLogsListener.MessageStatus.FAILED;
      String logMessage;
      Object[] arg;
      String unFormattedMessage = "[ZCL-Queue] Exception occurred while processing message for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nData-space name ::: [%s]. \nConsumer record ::: [%s].";
      if(key == null) {
        unFormattedMessage = "[ZCL-Queue] Exception occurred while deserializing key for topic [%s]. \nConsumer record ::: [%s]. \nKey Array ::: [%s]. \nValue Array ::: [%s].";
        arg = new Object[]{pqTopicInfo.getName(), consumerRecord, Arrays.toString(consumerRecord.key()), Arrays.toString(consumerRecord.value())};
      }
      else if(value == null) {
        unFormattedMessage = "[ZCL-Queue] Exception occurred while deserializing value for topic [%s]. \nKey ::: [%s]. \nConsumer record ::: [%s]. \nValue Array ::: [%s].";
        arg = new Object[]{pqTopicInfo.getName(), key, consumerRecord, Arrays.toString(consumerRecord.value())};
      }
      else if(dataSpaceName == null) {
        unFormattedMessage = "[ZCL-Queue] Exception occurred while decoding data-space name for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nConsumer record ::: [%s].";
        arg = new Object[]{pqTopicInfo.getName(), key, value, consumerRecord};
      }
      else {
        arg = new Object[]{pqTopicInfo.getName(), key, value, dataSpaceName, consumerRecord};
      }
      logMessage = String.format(unFormattedMessage, arg);
      LOGGER.log(Level.SEVERE, logMessage, e);
      // The failed record still counts as handled: this return value stands only after the finally
      // block below has run commitFn.
      return true;
    } finally {
      try {
        // Runs on both the success and the failure path. If it throws, the
        // ZCLQueueRuntimeException raised here replaces the return value of either path.
        commitFn();
      } catch (Exception e) {
        String unFormattedMessage = " [ZCL QUEUE ALERT] [ZCL-Queue] Exception while committing message for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nData-space name ::: [%s]. \nConsumer record ::: [%s].";
        Object[] arg = new Object[]{pqTopicInfo.getName(), key, value, dataSpaceName, consumerRecord};
        throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_COMMIT_OFFSETS, String.format(unFormattedMessage, arg), e);
      } finally {
        if (processingTime == null) {
          processingTime = System.currentTimeMillis() - startTime;
        }
        // Runs even when the commit fails. status is set on both paths before control reaches
        // here.
        QLogsListener.complete(getLogDetails(consumerRecord, dataSpaceName, startTime, processingTime, status.getValue()));
      }
    }
    // Reached only when processing succeeded and the commit did not throw.
    return true;
  }

  @Override
  protected void handleUncommittedOffsets(
    Map<TopicPartition, OffsetAndMetadata> unCommittedOffset,
    Map<TopicPartition, OffsetAndMetadata> lastCommittedOffset,
    Collection<TopicPartition> partition) {
    // Only logs the uncommitted and last committed offsets for the partitions; no commit is
    // attempted here.
    LOGGER.log(Level.SEVERE, "Rebalance triggered assuming consumer dead and committing failed for a processed message :: Uncommitted offset {0}, Last committed offset {1} and Partition {2}", new Object[]{unCommittedOffset, lastCommittedOffset, partition});
  }

  protected boolean handleCommit() {
    return true;
  }

  @Override
  protected void handleOtherError(final Exception ex, final Error error) {
    // A non-null error decides whether the listener survives. STALE_AUTH_META and
    // SWITCH_ALREADY_TRIGGERED are logged as recoverable, and every other error closes this
    // listener.
    if (error != null) {
      String recoverableErrorMessage = " [ZCL QUEUE ALERT] [ZCL-Queue] Recoverable Error occurred while consuming message for topic [%s]. This error will be resolved in next poll. \nErrorType ::: [%s] \nError ::: [%s] \nDescription ::: [%s]";
      String irrecoverableErrorMessage = " [ZCL QUEUE ALERT] [ZCL-Queue] Irrecoverable Error occurred while consuming message and hence closing the listener for topic [%s] . \nErrorType ::: [%s] \nError ::: [%s] \nDescription ::: [%s]";
      Object[] arg = new Object[]{pqTopicInfo.getName(), error, error.type(), error.description()};
      switch (error) {
        case STALE_AUTH_META:
        case SWITCH_ALREADY_TRIGGERED:
          LOGGER.log(Level.SEVERE, String.format(recoverableErrorMessage, arg), ex);
          break;
        default:
          LOGGER.log(Level.SEVERE, String.format(irrecoverableErrorMessage, arg), ex);
          // Closes only this listener; PQConsumer's hasStarted flag is not changed by this.
          this.close();
          break;
      }
    } else if (ex != null) {
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while consuming message --> ", ex);
    }
  }

  /**
   * Holds the same fields as the in-memory log plus the record's Kafka topic, partition and
   * offset. _c_zc_topic holds the configured topic name and _c_zc_kafkatopic holds the topic the
   * record actually came from.
   */
  private ZLMap getLogDetails(ConsumerRecord consumerRecord, String dataSpaceName, Long startTime, Long processingTime, String status) {
    ZLMap log = new ZLMap();

    log.put("zclq_req_id", LogClientThreadLocal.getRequestID());     //No I18N
    log.put("_c_zc_queuetype", QueueConfig.QueueType.ZQUEUE.name());          //No I18N
    log.put("_c_zc_classname", processorInfo.getConsumerProcessor().getClass().getName());   //No I18N
    log.put("_c_zc_starttime", startTime);                                  //No I18N
    log.put("_c_zc_timetaken", processingTime);                             //No I18N
    if (dataSpaceName != null) {
      log.put("_c_zc_scope_id", dataSpaceName);                    //No I18N
    }
    log.put("_c_zc_topic", pqTopicInfo.getName());//No I18N
    log.put("_c_zc_kafkatopic", consumerRecord.topic());//No I18N
    log.put("_c_zc_partition", consumerRecord.partition());//No I18N
    log.put("_c_zc_offset", consumerRecord.offset());//No I18N
    log.put("_c_zc_status", status);                                        //No I18N
    return log;
  }
}
