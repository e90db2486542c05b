package com.zoho.commons.methodmonitor.client.result;

import com.zoho.commons.methodmonitor.client.result.exception.MMErrorCode;

import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for all method monitor operation results.
 * <p>
 * This class implements a result pattern for standardized success/error
 * responses across all method monitor operations. It provides:
 * <ul>
 * <li>Clean separation between success and error cases</li>
 * <li>Structured error codes via {@link MMErrorCode} for programmatic handling</li>
 * <li>Consistent JSON response format</li>
 * </ul>
 * <p>
 * Example usage:
 * <pre>{@code
 * // Creating success responses
 * MMResult.success(jsonObject);
 * MMResult.success(jsonArray);
 * MMResult.success();
 *
 * // Creating error responses
 * MMResult.error("Error message");
 * MMResult.error(MMErrorCode.TREE_NOT_FOUND);
 * }</pre>
 */
public abstract class MMResult {

    private static final Logger LOGGER = Logger.getLogger(MMResult.class.getName());

    /**
     * Returns true if this result represents a successful operation.
     *
     * @return true if successful, false if error
     */
    public abstract boolean isSuccess();

    /**
     * Converts this result to a JSON object for serialization.
     *
     * @return JSON representation of this result
     */
    public abstract JSONObject toJSON();

    /**
     * Writes this result to the provided writer as JSON.
     *
     * @param writer The writer to output JSON to
     */
    public void write(Writer writer) {
        // The writer is closed when this returns, whether or not writing succeeded. Any exception
        // is logged and swallowed, so callers get no signal that a write failed.
        try (writer) {
            toJSON().write(writer);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[METHOD MONITOR] Failed to write response", e);
        }
    }

    // ==================== Factory Methods ====================

    /**
     * Creates a success result with a JSON object data payload.
     *
     * @param data The data to include in the success response
     * @return A new success result
     */
    public static MMSuccess success(JSONObject data) {
        // success(JSONObject) and success(JSONArray) both accept null, so a literal success(null)
        // does not compile; use success() when there is no payload.
        return new MMSuccess(data);
    }

    /**
     * Creates a success result with a JSON array data payload.
     *
     * @param data The array data to include in the success response
     * @return A new success result
     */
    public static MMSuccess success(JSONArray data) {
        return new MMSuccess(data);
    }

    /**
     * Creates a success result with no data payload.
     *
     * @return A new success result
     */
    public static MMSuccess success() {
        return new MMSuccess();
    }

    /**
     * Creates an error result with a custom message.
     *
     * @param message The error message
     * @return A new error result
     */
    public static MMError error(String message) {
        // A literal error(null) is likewise ambiguous between the String and MMErrorCode
        // overloads.
        return new MMError(message);
    }

    /**
     * Creates an error result with a structured error code.
     *
     * @param errorCode The structured error code
     * @return A new error result
     */
    public static MMError error(MMErrorCode errorCode) {
        // errorCode must not be null, since the MMError constructor reads its default message.
        return new MMError(errorCode);
    }

    /**
     * Creates an error result with a structured error code and custom message.
     *
     * @param errorCode The structured error code
     * @param customMessage The custom error message
     * @return A new error result
     */
    public static MMError error(MMErrorCode errorCode, String customMessage) {
        return new MMError(errorCode, customMessage);
    }

    /**
     * Returns the error code if this is an error result.
     *
     * @return The error code, or null if success or no code
     */
    public MMErrorCode getErrorCode() {
        // MMError overrides this method, so this base version runs only for other subclasses;
        // MMSuccess gets null.
        if (this instanceof MMError) {
            return ((MMError) this).getErrorCode();
        }
        return null;
    }
}
