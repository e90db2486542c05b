package com.zoho.commons.methodmonitor.client.result;

import com.zoho.commons.methodmonitor.client.result.exception.MMErrorCode;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents a failed method monitor operation result.
 * <p>
 * This class encapsulates error information including:
 * <ul>
 * <li>Error message describing what went wrong</li>
 * <li>Structured error codes for programmatic handling</li>
 * <li>Optional additional error information</li>
 * </ul>
 * <p>
 * Use the factory methods in {@link MMResult} to create
 * instances of this class.
 */
public class MMError extends MMResult {

    private final String message;
    private final MMErrorCode errorCode;
    /**
     * Not final: only the three-argument constructor replaces this default empty map, and it
     * stores the caller's map itself rather than a copy.
     */
    private Map<String, Object> errorInfo = new HashMap<>();

    /**
     * Creates an error result with a custom message and no error code.
     *
     * @param message The error message
     */
    public MMError(String message) {
        this(message, (MMErrorCode) null);
    }

    /**
     * Creates an error result with a custom message and error code.
     *
     * @param message The error message
     * @param errorCode The structured error code, or null for no code
     */
    public MMError(String message, MMErrorCode errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    /**
     * Creates an error result from an error code using its default message.
     *
     * @param errorCode The structured error code
     */
    public MMError(MMErrorCode errorCode) {
        // errorCode must not be null, because its default message is read before delegating.
        this(errorCode.getDefaultMessage(), errorCode);
    }

    /**
     * Creates an error result from an error code with a custom message.
     *
     * @param errorCode The structured error code
     * @param customMessage The custom error message
     */
    public MMError(MMErrorCode errorCode, String customMessage) {
        // Sets the same fields as MMError(String, MMErrorCode); only the argument order differs.
        this(customMessage, errorCode);
    }

    /**
     * Creates an error result with full control over all fields.
     *
     * @param errorCode The structured error code
     * @param customMessage The custom error message
     * @param errorInfo Additional error information
     */
    public MMError(MMErrorCode errorCode, String customMessage, Map<String, Object> errorInfo) {
        this.message = customMessage;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo != null ? errorInfo : new HashMap<>();
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    /**
     * Returns the error message.
     *
     * @return The error message describing what went wrong
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the structured error code if available.
     *
     * @return The error code for programmatic handling, or null
     */
    @Override
    public MMErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the error information map.
     *
     * @return Map of additional error information
     */
    public Map<String, Object> getErrorInfo() {
        // Returns the live map, so changes made through it show up in later toJSON output.
        return errorInfo;
    }

    /**
     * Writes the error response as JSON to the given writer.
     *
     * @param writer The writer to write the response to
     */
    public void sendErrorResponse(java.io.Writer writer) {
        // write closes the writer afterwards, so the writer cannot be reused after this call.
        write(writer);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put("success", false);
        // With org.json, putting a null message removes the key, so "error" is absent rather than
        // null.
        result.put("error", message);
        if (errorCode != null) {
            // The code is the enum constant name, for example "TREE_NOT_FOUND".
            result.put("errorCode", errorCode.getCode());
        }

        // An empty map leaves the "errorInfo" key out entirely.
        if (errorInfo != null && !errorInfo.isEmpty()) {
            result.put("errorInfo", new JSONObject(errorInfo));
        }

        return result;
    }
}
