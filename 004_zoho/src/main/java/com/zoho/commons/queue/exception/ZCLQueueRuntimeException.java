/*
 * Unchecked counterpart of the queue exception, used for configuration, setup and commit failures.
 * It is built the same way: an error code and an optional detail map, both rendered into the
 * message by buildExceptionMessage at construction. Unlike the checked form, errorInfo starts as
 * an empty HashMap, so getErrorInfo returns an empty map rather than null when no map was given.
 */
package com.zoho.commons.queue.exception;

import java.util.HashMap;
import java.util.Map;

public class ZCLQueueRuntimeException extends RuntimeException {
    public enum QueueErrorCode {
        QUEUE_CONFIG_NOT_INITIALIZED,
        QUEUE_CONFIG_ALREADY_INITIALIZED,
        INVALID_QUEUE_CONFIG_PROVIDED,
        NO_SUCH_TOPIC_CONFIGURED,
        TOPIC_ALREADY_EXISTS,
        CANNOT_INITIALIZE_PRODUCER,
        CANNOT_INITIALIZE_CONSUMER,
        CANNOT_INITIALIZE_SERIALIZER,
        CANNOT_CREATE_TASK_EXECUTOR,
        INVALID_KEY_OR_VALUE_CLASS_CONFIGURED,
        INVALID_PROCESSOR_CLASS_CONFIGURED,
        INVALID_FALLBACK_CLASS_CONFIGURED,
        INVALID_PARTITIONER_CLASS_CONFIGURED,
        PERMISSION_ERROR_IN_ZQUEUE,
        CANNOT_COMMIT_OFFSETS
    }

    private final QueueErrorCode errorCode;
    /**
     * The map-taking constructors replace this default with the caller's map reference, which may
     * be null. Passing a null map therefore makes getErrorInfo return null instead of an empty
     * map.
     */
    private Map<String, Object> errorInfo = new HashMap<>();

    public ZCLQueueRuntimeException(QueueErrorCode queueErrorCode, String message) {
        super(buildExceptionMessage(queueErrorCode, message, null));
        this.errorCode = queueErrorCode;
    }

    public ZCLQueueRuntimeException(QueueErrorCode queueErrorCode,
                                    String message, Throwable t) {
        super(buildExceptionMessage(queueErrorCode, message, null), t);
        this.errorCode = queueErrorCode;
    }

    public ZCLQueueRuntimeException(QueueErrorCode queueErrorCode, String message,
                                    Map<String, Object> errorInfo) {
        super(buildExceptionMessage(queueErrorCode, message, errorInfo));
        this.errorCode = queueErrorCode;
        this.errorInfo = errorInfo;
    }

    public ZCLQueueRuntimeException(QueueErrorCode queueErrorCode, String message,
                                    Map<String, Object> errorInfo, Throwable t) {
        super(buildExceptionMessage(queueErrorCode, message, errorInfo), t);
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
        messageBuilder.append("<").append(errorCode).append(">");
        messageBuilder.append(" ").append(message);
        // An empty or null map is skipped. For code NO_SUCH_TOPIC_CONFIGURED and message "orders",
        // an empty map gives "<NO_SUCH_TOPIC_CONFIGURED> orders", while the map {topic=orders}
        // appends " {topic=orders}".
        if (errorInfo != null && !errorInfo.isEmpty()) {
            messageBuilder.append(" ").append(errorInfo);
        }
        return messageBuilder.toString();
    }
}
