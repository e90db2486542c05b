package com.zoho.commons.queue.consumer;

import com.adventnet.persistence.DataAccess;
import com.zoho.commons.queue.exception.ZCLQueueException;

/**
 * <h3>QTimeoutHandler</h3>
 * This class sets the transaction timeout before
 * {@link Processor#process(Object, Object)} is called for processing each
 * message.
 */
public class QTimeoutHandler {

	/**
	 * Read once when the handler is built; later changes to ProcessorInfo are not picked up.
	 */
	private final int topicTransactionTimeout;

	private QTimeoutHandler(ProcessorInfo processorInfo) {
		this.topicTransactionTimeout = processorInfo.getTransactionTimeout();
	}

	public static QTimeoutHandler getInstance(ProcessorInfo processorInfo) {
		return new QTimeoutHandler(processorInfo);
	}

	/**
	 * <h3>initialize</h3> Uses the given timeout, or the topic's transaction
	 * timeout when none is given, and sets it unless it is -1.
	 *
	 * @throws ZCLQueueException if cannot set the timeout
	 */
	public void initialize(Integer txTimeout) throws ZCLQueueException {

		// A non-null per-message value always wins over the topic value. For example, a message
		// value of 30 with a topic value of 120 sets 30, while null sets 120.
		int timeout = txTimeout != null ? txTimeout : topicTransactionTimeout;

		// -1 from either source leaves the transaction manager's timeout unchanged.
		if (timeout != -1) {
			setTransactionTimeout(timeout);
		}
	}

	private void setTransactionTimeout(Integer txTimeout) throws ZCLQueueException {
		try {
			DataAccess.getTransactionManager().setTransactionTimeout(txTimeout);
		} catch (Exception e) {
			// Any failure from the transaction manager is wrapped as APPLICATION_SPECIFIC_ERROR.
			throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.APPLICATION_SPECIFIC_ERROR, "ERROR DURING PRE-OPERATIONS OF TIMEOUT MANAGER", e);
		}
	}

}
