/*
 * Handles each Kafka record from the ZQueue agent for one topic: it deserializes the key and
 * value, asks the topic's processor for a data-space name and an optional per-message transaction
 * timeout, then runs the processor through a bean. Each record is wrapped in a request-tracking
 * span: QLogsListener.start() opens it and QLogsListener.complete() closes it with a structured
 * log entry. The offset commit runs in a finally block whether processing succeeded or failed.
 * Agent callbacks for uncommitted offsets, commits and other errors are handled by logging, and
 * unrecoverable errors close the listener.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.bean.MangoBean;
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

/**
 * <h3>PQMessageListener</h3>
 * Implementation of {@link ZQSimplifiedMessageListener}
 * Actual message processing will happen here.
 */
public class PQMessageListener<K, V> extends ZQSimplifiedMessageListener {

	private static final Logger LOGGER = Logger.getLogger(PQMessageListener.class.getName());

	private final PQTopicInfo<K, V> pqTopicInfo;
	private final ProcessorInfo<K, V> processorInfo;
	/**
	 * Built from the same processor info as processorInfo, so it falls back to the topic-wide
	 * transaction timeout when a message gives none.
	 */
	private final QTimeoutHandler qTimeoutHandler;

	public PQMessageListener(PQTopicInfo<K, V> pqTopicInfo) throws Exception {
		super(pqTopicInfo.getZQTopic(), ServiceInfoHolder.getZQProperties(), pqTopicInfo.getConsumerInfo().getZqConsumerConfig(), pqTopicInfo.getConsumerInfo().getPollTimeOut());
		this.pqTopicInfo = pqTopicInfo;
		this.processorInfo = pqTopicInfo.getConsumerInfo().getProcessorInfo();
		this.qTimeoutHandler = QTimeoutHandler.getInstance(processorInfo);
	}

	/**
	 * Returns true on both success and failure, because exceptions from deserializing or
	 * processing are caught and logged; only a commit failure escapes, as a
	 * ZCLQueueRuntimeException.
	 */
	public boolean processRecords(ConsumerRecord<byte[], byte[]> consumerRecord) {

		QLogsListener.MessageStatus status = null;
		Long startTime = null;
		Long processingTime = null;
		K key = null;
		V value = null;
		String dataSpaceName = null;
		ConsumerProcessorBean<K, V> consumerProcessorBean = null;

		try {

			// Start
			// Logging procedure
			QLogsListener.start();

			startTime = System.currentTimeMillis();

			// A null key or value byte array stays null and the serializer is skipped, so the
			// processor must accept null keys and values.
			key = Objects.nonNull(consumerRecord.key()) ? pqTopicInfo.getKeySerializer().deserialize(consumerRecord.key()) : null;
			value = Objects.nonNull(consumerRecord.value()) ? pqTopicInfo.getValueSerializer().deserialize(consumerRecord.value()) : null;
			Processor<K, V> consumerProcessor = processorInfo.getConsumerProcessor();
			dataSpaceName = consumerProcessor.getDataSpaceName(key, value);

			consumerProcessorBean = Util.getConsumerProcessorBean(dataSpaceName, processorInfo.getTransactionTimeout());

			final K finalKey = key;
			final V finalValue = value;

			Integer transactionTimeout = null;

			// The per-message timeout is asked for only when a non-empty data-space name exists,
			// and that lookup runs through MangoBean's biter for the name; otherwise
			// transactionTimeout stays null.
			if (dataSpaceName != null && !dataSpaceName.isEmpty()) {
				transactionTimeout = MangoBean.newBiter(dataSpaceName).bite(() -> consumerProcessor.getMessageTxnTimeout(pqTopicInfo.getName(), finalKey, finalValue));
			}

			// A null timeout makes the handler use the topic's timeout, and a value of -1 means no
			// transaction timeout is set; a failure here is caught below and logged as a
			// processing error.
			qTimeoutHandler.initialize(transactionTimeout);

			// Actual processing will happen here
			consumerProcessorBean.process(consumerProcessor, key, value);

			// Completed
			status = QLogsListener.MessageStatus.SUCCESS;
			// This value is only used in the success log line; the finally block recomputes it
			// after the commit, so the tracked time also covers the commit.
			processingTime = System.currentTimeMillis() - startTime;
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Message processed successfully for scope {0} Topic {1} Processing Time {2}", new Object[]{dataSpaceName, consumerRecord.topic(), processingTime});
		} catch (Exception exception) {

			// Failed
			status = QLogsListener.MessageStatus.FAILED;

			// Logging the message and exception
			String messageFormat;
			Object[] args;
			// The first variable still null shows how far processing got before the exception. For
			// example, key and value set but dataSpaceName null points to getDataSpaceName or the
			// step before it.
			if (key == null) {
				messageFormat = "[ZCL-Queue] Exception occurred while deserializing key for topic [%s]. \nConsumer record ::: [%s]. \nKey Array ::: [%s]. \nValue Array ::: [%s].";
				args = new Object[]{pqTopicInfo.getName(), consumerRecord, Arrays.toString(consumerRecord.key()), Arrays.toString(consumerRecord.value())};
			} else if (value == null) {
				messageFormat = "[ZCL-Queue] Exception occurred while deserializing value for topic [%s]. \nKey ::: [%s]. \nConsumer record ::: [%s]. \nValue Array ::: [%s].";
				args = new Object[]{pqTopicInfo.getName(), key, Arrays.toString(consumerRecord.value()), consumerRecord};
			} else if (dataSpaceName == null) {
				messageFormat = "[ZCL-Queue] Exception occurred while decoding data-space name for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nConsumer record ::: [%s].";
				args = new Object[]{pqTopicInfo.getName(), key, value, consumerRecord};
			} else if (consumerProcessorBean == null) {
				messageFormat = "[ZCL-Queue] Exception occurred while constructing bean for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nData-space name ::: [%s]. \nConsumer record ::: [%s].";
				args = new Object[]{pqTopicInfo.getName(), key, value, dataSpaceName, consumerRecord};
			} else {
				messageFormat = "[ZCL-Queue] Exception occurred while processing message for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nData-space name ::: [%s]. \nConsumer record ::: [%s].";
				args = new Object[]{pqTopicInfo.getName(), key, value, dataSpaceName, consumerRecord};

			}
			LOGGER.log(Level.SEVERE, String.format(messageFormat, args), exception);

			// Returning here does not skip the finally block, so commitFn still runs for a failed
			// message.
			return true;
		} finally {
			try {
				// The commit runs after both success and failure; if it throws, the exception
				// replaces any return value and the caller gets a runtime error.
				commitFn();
			} catch (Exception exception) {
				String messageFormat = "[ZCL-Queue] Exception while committing message for topic [%s]. \nKey ::: [%s]. \nValue ::: [%s]. \nData-space name ::: [%s]. \nConsumer record ::: [%s].";

				Object[] args = {pqTopicInfo.getName(), key, value, dataSpaceName, consumerRecord};
				throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_COMMIT_OFFSETS, String.format(messageFormat, args), exception);

			} finally {
				// End
				// Logging the end of message processing and computing the processing time
				processingTime = System.currentTimeMillis() - startTime;

				// Logging
				QLogsListener.complete(getLogDetails(consumerRecord, dataSpaceName, startTime, processingTime, status.getValue()));
			}
		}
		return true;
	}

	/**
	 * Only logs the offsets and partitions involved; it takes no recovery step for them.
	 */
	protected void handleUncommittedOffsets(Map<TopicPartition, OffsetAndMetadata> unCommittedOffset, Map<TopicPartition, OffsetAndMetadata> lastCommittedOffset, Collection<TopicPartition> partition) {
		LOGGER.log(Level.SEVERE, "Rebalance triggered assuming consumer dead and committing failed for a processed message :: Uncommitted offset {0}, Last committed offset {1} and Partition {2}", new Object[]{unCommittedOffset, lastCommittedOffset, partition});
	}

	/**
	 * Always reports the commit as handled.
	 */
	protected boolean handleCommit() {
		return true;
	}

	/**
	 * A non-null error takes precedence over the exception: the two listed error types are logged
	 * as recoverable on the next poll, and any other error is logged and closes this listener. A
	 * bare exception is only logged, and nothing happens when both are null.
	 */
	protected void handleOtherError(Exception exception, com.zoho.queue.kafka.security.util.Error error) {
		if (error != null) {
			final String recoverableErrorMessage = "[ZCL-Queue] Recoverable Error occurred while consuming message for topic [%s]. This error will be resolved in next poll. \nErrorType ::: [%s] \nError ::: [%s] \nDescription ::: [%s]";
			final String irrecoverableErrorMessage = "[ZCL-Queue] Irrecoverable Error occurred while consuming message and hence closing the listener for topic [%s] . \nErrorType ::: [%s] \nError ::: [%s] \nDescription ::: [%s]";
			final Object[] args = new Object[]{pqTopicInfo.getName(), error, error.type(), error.description()};
			switch (error) {
				case STALE_AUTH_META:
				case SWITCH_ALREADY_TRIGGERED:
					LOGGER.log(Level.SEVERE, String.format(recoverableErrorMessage, args), exception);
					break;

				default:
					LOGGER.log(Level.SEVERE, String.format(irrecoverableErrorMessage, args), exception);
					close();
			}
		} else if (exception != null) {
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception while consuming message --> ", exception);
		}
	}

	/**
	 * Builds the record for the zclqueue log stream from the record coordinates, timings and the
	 * status label; the queue type is always ZQUEUE.
	 */
	private ZLMap getLogDetails(ConsumerRecord consumerRecord, String dataSpaceName, Long startTime, Long processingTime, String status) {
		ZLMap log = new ZLMap();
		log.put(QLogsListener.Fields.REQUEST_ID, LogClientThreadLocal.getRequestID());
		log.put(QLogsListener.Fields.QUEUE_TYPE, QueueConfig.QueueType.ZQUEUE.name());
		log.put(QLogsListener.Fields.CLASSNAME, processorInfo.getConsumerProcessor().getClass().getName());
		log.put(QLogsListener.Fields.START_TIME, startTime);
		log.put(QLogsListener.Fields.TIME_TAKEN, processingTime);
		// The scope field is left out when the data-space name was never decoded, for example when
		// deserialization failed.
		if (dataSpaceName != null) {
			log.put(QLogsListener.Fields.SCOPE_ID, dataSpaceName);
		}
		log.put(QLogsListener.Fields.TOPIC, pqTopicInfo.getName());
		log.put(QLogsListener.Fields.KAFKA_TOPIC, consumerRecord.topic());
		log.put(QLogsListener.Fields.PARTITION, consumerRecord.partition());
		log.put(QLogsListener.Fields.OFFSET, consumerRecord.offset());
		log.put(QLogsListener.Fields.STATUS, status);
		return log;
	}
}
