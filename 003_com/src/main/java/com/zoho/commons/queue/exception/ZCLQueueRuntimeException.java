/*
 * Unchecked exception for queue setup and runtime failures that carries a QueueErrorCode and an
 * optional map of details. Each constructor builds its message with buildExceptionMessage, so the
 * message always begins with the code in angle brackets.
 */
package com.zoho.commons.queue.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to denote that some error has occurred in zcl queue or the error is associated
 * to the configuration of zcl queue.
 */
public class ZCLQueueRuntimeException extends RuntimeException {
    private final QueueErrorCode errorCode;
    /**
     * Stays an empty map for the constructors that take no map; the map-taking constructors
     * replace it with the caller's map as given, which may be null.
     */
    private Map<String, Object> errorInfo = new HashMap<>();

    public ZCLQueueRuntimeException(QueueErrorCode errorCode, String errorMessage) {
        super(buildExceptionMessage(errorCode, errorMessage, null));
        this.errorCode = errorCode;
    }

    public ZCLQueueRuntimeException(QueueErrorCode errorCode, String errorMessage, Throwable cause) {
        // Passes null info, so the message is only the code and the text.
        super(buildExceptionMessage(errorCode, errorMessage, null), cause);
        this.errorCode = errorCode;
    }

    public ZCLQueueRuntimeException(QueueErrorCode errorCode, String errorMessage, Map<String, Object> errorInfo) {
        super(buildExceptionMessage(errorCode, errorMessage, errorInfo));
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public ZCLQueueRuntimeException(QueueErrorCode errorCode, String errorMessage, Map<String, Object> errorInfo, Throwable cause) {
        super(buildExceptionMessage(errorCode, errorMessage, errorInfo), cause);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public QueueErrorCode getErrorCode() {
        return errorCode;
    }

    public Map<String, Object> getErrorInfo() {
        return errorInfo;
    }

    /**
     * PQProducer throws PERMISSION_ERROR_IN_ZQUEUE when ZQ reports an invalid configuration or a
     * permission error.
     */
    public enum QueueErrorCode {
        QUEUE_CONFIG_NOT_INITIALIZED,
        QUEUE_CONFIG_ALREADY_INITIALIZED,
        INVALID_QUEUE_CONFIG_PROVIDED,
        NO_SUCH_TOPIC_CONFIGURED,
        TOPIC_ALREADY_EXISTS,
        PRODUCER_NOT_ALLOWED,
        CANNOT_INITIALIZE_PRODUCER,
        CANNOT_INITIALIZE_CONSUMER,
        CANNOT_INITIALIZE_SERIALIZER,
        CANNOT_CREATE_TASK_EXECUTOR,
        INVALID_KEY_OR_VALUE_CLASS_CONFIGURED,
        INVALID_PROCESSOR_CLASS_CONFIGURED,
        INVALID_FALLBACK_CLASS_CONFIGURED,
        INVALID_PARTITIONER_CLASS_CONFIGURED,
        PERMISSION_ERROR_IN_ZQUEUE,
        CANNOT_COMMIT_OFFSETS,
        UNKNOWN_STATE
    }

    /**
     * Example: code NO_SUCH_TOPIC_CONFIGURED, message "bad", info {topic=a} gives
     * "<NO_SUCH_TOPIC_CONFIGURED> bad {topic=a}". Null or empty info drops the trailing part.
     */
    private static String buildExceptionMessage(QueueErrorCode errorCode, String errorMessage, Map<String, Object> errorInfo) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("<").append(errorCode).append(">");
        messageBuilder.append(" ").append(errorMessage);
        if (errorInfo != null && !errorInfo.isEmpty()) messageBuilder.append(" ").append(errorInfo);
        return messageBuilder.toString();
    }
}
