/*
 * Applies a processor's transaction timeout to the transaction manager obtained from DataAccess.
 * Each listener builds one instance and calls initialize before each message is processed.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.persistence.DataAccess;
import com.zoho.commons.queue.exception.ZCLQueueException;

public class QTimeoutHandler {

    private final int transactionTimeout;

    private QTimeoutHandler(ProcessorInfo processorInfo) {
        this.transactionTimeout = processorInfo.getTransactionTimeout();
    }

    /**
     * Returns a new instance on every call rather than a shared one.
     */
    public static QTimeoutHandler getInstance(ProcessorInfo processorInfo) {
        return new QTimeoutHandler(processorInfo);
    }
    public void initialize() throws ZCLQueueException {
        // -1 means no transaction timeout is configured
        if (this.transactionTimeout != -1) {
            try {
                DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeout);
            } catch (Exception exception) {
                throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.APPLICATION_SPECIFIC_ERROR, "ERROR DURING PRE-OPERATIONS OF TIMEOUT MANAGER", exception);
            }
        }
    }
}
