package com.zoho.commons.methodmonitor.client.result.exception;

/**
 * Enum for Method Monitor error codes.
 * This provides a clean, type-safe way to handle error conditions.
 */
public enum MMErrorCode {

    // ==================== Request Validation Errors ====================
    MISSING_PARAMETER("Missing required parameter in request"),
    INVALID_ZUID_FORMAT("Invalid ZUID format"),
    INVALID_CONTENT_TYPE("Invalid content type. Expected application/zip"),
    NO_FILES_SELECTED("No files selected for export"),

    // ==================== Data Errors ====================
    TREE_NOT_FOUND("Tree data not found"),

    // ==================== Validation Errors ====================
    ARCHIVE_TOO_LARGE("Archive too large: exceeds size limit"),
    SECURITY_VIOLATION("Security violation: Invalid file path in archive"),
    EXPORT_LIMIT_EXCEEDED("Maximum export file limit exceeded"),

    // ==================== Operation Errors ====================
    IMPORT_FAILED("Import operation failed"),
    EXPORT_FAILED("Export operation failed"),
    EXTRACTION_FAILED("Failed to extract archive"),

    // ==================== System Errors ====================
    INTERNAL_ERROR("Internal server error"),
    FETCH_FILES_FAILED("Failed to fetch files"),
    FETCH_TREE_FAILED("Failed to fetch tree");

    private final String defaultMessage;

    /**
     * MMError(MMErrorCode) uses this default message when no custom message is given.
     */
    MMErrorCode(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    /**
     * Gets the default error message for this error code.
     */
    public String getDefaultMessage() {
        return defaultMessage;
    }

    /**
     * Gets the error code as a string for JSON serialization.
     */
    public String getCode() {
        // Clients see the constant name, so renaming a constant changes the JSON "errorCode"
        // value.
        return name();
    }

    /**
     * Gets the appropriate HTTP status code for this error.
     */
    public int getHttpStatus() {
        // Codes not listed below get 500. This includes INVALID_ZUID_FORMAT and all operation and
        // system errors.
        switch (this) {
            // Request validation errors -> 400 Bad Request
            case MISSING_PARAMETER:
            case INVALID_CONTENT_TYPE:
            case NO_FILES_SELECTED:
            case EXPORT_LIMIT_EXCEEDED:
            case ARCHIVE_TOO_LARGE:
            case SECURITY_VIOLATION:
                return 400;

            // Not found -> 404
            case TREE_NOT_FOUND:
                return 404;

            default:
                return 500;
        }
    }
}
