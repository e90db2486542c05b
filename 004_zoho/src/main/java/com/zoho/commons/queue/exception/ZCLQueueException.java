/*
 * Checked exception for queue failures that carries a QueueErrorCode and an optional detail map,
 * both folded into its message. Each constructor builds the message with buildExceptionMessage
 * before calling super, so the message text is fixed when the exception is created.
 */
package com.zoho.commons.queue.exception;

import java.util.Map;

public class ZCLQueueException extends Exception {
    public enum QueueErrorCode {
        CANNOT_INITIALIZE_PRODUCER,
        CANNOT_BORROW_PRODUCER,
        CANNOT_SUBMIT_TASK_IN_EXECUTOR,
        CANNOT_INITIALIZE_CONSUMER,
        APPLICATION_SPECIFIC_ERROR,
        CANNOT_SERIALIZE_MESSAGE,
        CANNOT_DESERIALIZE_MESSAGE,
        CANNOT_CONSTRUCT_BEAN,
        FALLBACK_ERROR,
        CANNOT_PROCESS_MESSAGE_DUE_TO_TXN_TIMEOUT
    }

    private final QueueErrorCode errorCode;
    /**
     * The two constructors without a map leave this null. The map-taking constructors keep the
     * caller's reference, so later changes to that map show in getErrorInfo but not in the message
     * already built.
     */
    private Map<String, Object> errorInfo;

    public ZCLQueueException(QueueErrorCode queueErrorCode, String message) {
        super(buildExceptionMessage(queueErrorCode, message, null));
        this.errorCode = queueErrorCode;
    }

    public ZCLQueueException(QueueErrorCode queueErrorCode, String message, Throwable e) {
        super(buildExceptionMessage(queueErrorCode, message, null), e);
        this.errorCode = queueErrorCode;
    }

    public ZCLQueueException(QueueErrorCode queueErrorCode, String message, Map<String, Object> errorInfo) {
        super(buildExceptionMessage(queueErrorCode, message, errorInfo));
        this.errorCode = queueErrorCode;
        this.errorInfo = errorInfo;
    }

    public ZCLQueueException(QueueErrorCode queueErrorCode, String message, Map<String, Object> errorInfo,
            Throwable e) {
        super(buildExceptionMessage(queueErrorCode, message, errorInfo), e);
        this.errorCode = queueErrorCode;
        this.errorInfo = errorInfo;
    }

    public QueueErrorCode getErrorCode() {
        return errorCode;
    }

    public Map<String, Object> getErrorInfo() {
        return errorInfo;
    }

    private static String buildExceptionMessage(QueueErrorCode errorCode, String message,
                                                Map<String, Object> errorInfo) {
        StringBuilder messageBuilder = new StringBuilder();
        // For code FALLBACK_ERROR, message "send failed" and details {topic=t1}, this yields
        // "<FALLBACK_ERROR> send failed {topic=t1}". A null or empty map adds nothing, and a null
        // message is appended as the text null.
        messageBuilder.append("<").append(errorCode).append(">");
        messageBuilder.append(" ").append(message);
        if (errorInfo != null && !errorInfo.isEmpty()) {
            messageBuilder.append(" ").append(errorInfo);
        }
        return messageBuilder.toString();
    }
}
