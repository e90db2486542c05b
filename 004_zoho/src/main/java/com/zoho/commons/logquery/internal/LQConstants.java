/*
 * Constants for the Log Query client. Endpoint paths and search URLs are read from ZCLProperties
 * once, when each enum class is first set up, so later property changes are not seen. The other
 * enums map between client values and the wire values the service uses: parameter keys, response
 * codes, categories, statuses, data types, formats and upload types. Lookup helpers scan values()
 * in a loop and throw IllegalArgumentException when nothing matches.
 */
package com.zoho.commons.logquery.internal;

import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

public class LQConstants {

    public enum Endpoint {

        CONFIGURE_LOGTYPE(ZCLProperties.getString("log.query.configureServiceLogType")),
        DELETE_LOGTYPE(ZCLProperties.getString("log.query.deleteServiceLogType")),
        COMMON_LOGTYPE_ACTION(ZCLProperties.getString("log.query.commonLogTypeAction")),
        GET_ALL_COMMON_LOGTYPES(ZCLProperties.getString("log.query.getAllCommonLogTypes")),
        PROJECT_ACTION(ZCLProperties.getString("log.query.projectAction")),
        UPLOAD_FILE(ZCLProperties.getString("log.query.uploadFile"));

        private final String endpoint;

        Endpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getEndpoint() {
            return endpoint;
        }
    }

    /**
     * Request parameter names as the service expects them on the wire. Each key is case-sensitive,
     * for example "logtype" and "fromDateTime".
     */
    public enum LQApiParamKey {
        APP_ID("appid"),
        PROJECT_NAME("projectName"),
        LOG_TYPE("logtype"),
        PROJECT("project"),
        ACTION("action"),
        QUERY("query"),
        FROM_DATE_TIME("fromDateTime"),
        TO_DATE_TIME("toDateTime"),
        RANGE("range"),
        ORDER("order");

        private final String key;

        LQApiParamKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Several operations share the value 0, so a code alone cannot tell which operation succeeded.
     * Callers compare a response's ErrorCode with getValue(), and LOG_UPLOAD alone expects 200.
     */
    public enum SuccessCode implements ResponseCode {
        LOGTYPE_CREATION(0),
        LOGTYPE_UPDATION(0),
        LOGTYPE_DELETION(0),
        PROJECT_CREATION(0),
        PROJECT_DELETION(0),
        ASSOCIATION(0),
        QUERY_SEARCH(0),
        LOG_UPLOAD(200);

        private final int value;

        SuccessCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum QuerySearchErrorCode implements ResponseCode {
        NOT_YET_INDEXED(1707),
        INDEX_NOT_AVAILABLE_IN_ES(1701);

        private final int value;

        QuerySearchErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns a boxed Boolean, which is never null. For example, 1707 gives true, while 0
         * matches neither constant and gives false.
         */
        public static Boolean isIgnorableErrorCode(int value) {
            for (QuerySearchErrorCode querySearchErrorCode : QuerySearchErrorCode.values()) {
                if (value == querySearchErrorCode.value) {
                    return true;
                }
            }
            return false;
        }
    }

    public enum LogTypeCategory {
        COMMON(1),
        HYBRID(2);

        private final int intValue;

        LogTypeCategory(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * This overload takes an int, unlike the built-in valueOf(String). For example, 2 gives
         * HYBRID, and 3 throws IllegalArgumentException.
         */
        public static LogTypeCategory valueOf(int intValue) {
            for (LogTypeCategory value : values()) {
                if(intValue == value.intValue) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Invalid int value :: " + intValue);
        }

    }

    public enum LogTypeStatus {
        ACTIVE(true),
        INACTIVE(false);

        private final boolean isActive;

        LogTypeStatus(boolean isActive) {
            this.isActive = isActive;
        }

        public boolean getBooleanValue() {
            return isActive;
        }

        /**
         * Maps true to ACTIVE and false to INACTIVE.
         */
        public static LogTypeStatus fromBooleanValue(boolean isActive) {
            for (LogTypeStatus status : LogTypeStatus.values()) {
                if(status.isActive == isActive) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Invalid boolean value : " + isActive);
        }

    }

    public enum QuerySortOrder {
        ASC("asc"),
        DESC("desc");

        private final String value;

        QuerySortOrder(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum QueryType {
        REDACTED("https://" + ZCLProperties.getString("log.query.domain") + "/search"),
        UNREADACTED("https://" + ZCLProperties.getString("log.query.domain") + "/searchraw"),
        NON_ZOHO("https://" + ZCLProperties.getString("log.query.domain") + "/searchApi");

        public final String searchUrl;

        QueryType(String searchUrl) {
            this.searchUrl = searchUrl;
        }

        public String getSearchUrl() {
            return searchUrl;
        }
    }

    public enum FieldDataType {
        LONG("Long"),
        STRING("String"),
        DOUBLE("Double"),
        JSON_OBJECT("JSONObject"),
        JSON_ARRAY("JSONArray"),
        LONG_ARRAY("Long[]"),
        STRING_ARRAY("String[]"),
        DOUBLE_ARRAY("Double[]"),
        BOOLEAN("Boolean"),
        IP("IP"),
        IP_ARRAY("IP[]");

        private final String value;

        FieldDataType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the display string exactly and is case-sensitive. For example, "Long[]" gives
         * LONG_ARRAY, while "long" or null throws IllegalArgumentException, because equals(null)
         * is false.
         */
        public static FieldDataType fromStringValue(String stringValue) {
            for (FieldDataType fieldDataType : FieldDataType.values()) {
                if(fieldDataType.value.equals(stringValue)) {
                    return fieldDataType;
                }
            }
            throw new IllegalArgumentException("Invalid String Value: " + stringValue);
        }
    }

    /**
     * The IDs are grouped by tens: 9 to 14 for durations, 20 to 25 for sizes and 30 to 35 for
     * counts, with 0 as the default. LogTypeImpl sends the ID as "field_format".
     */
    public enum FieldFormat {
        DEFAULT(0),
        DURATION_IN_MICROS(9),
        DURATION_IN_MILLIS(10),
        DURATION_IN_SECONDS(11),
        DURATION_IN_MINUTES(12),
        DURATION_IN_HOURS(13),
        DURATION_IN_DAYS(14),
        SIZE_IN_BYTES(20),
        SIZE_IN_KILOBYTES(21),
        SIZE_IN_MEGABYTES(22),
        SIZE_IN_GIGABYTES(23),
        SIZE_IN_TERABYTES(24),
        SIZE_IN_PETABYTES(25),
        COUNT(30),
        COUNT_IN_THOUSANDS(31),
        COUNT_IN_MILLIONS(32),
        COUNT_IN_BILLIONS(33),
        COUNT_IN_TRILLIONS(34),
        COUNT_IN_LAKHS(35);

        private final int fieldFormatID;

        FieldFormat(int fieldFormatID) {
            this.fieldFormatID = fieldFormatID;
        }

        public int getFieldFormatID() {
            return fieldFormatID;
        }
    }

    public enum ProjectUploadType {
        FILE(1),
        ZQUEUE(2);

        private final int intValue;

        ProjectUploadType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * The comparison unboxes the Integer argument, so passing null throws
         * NullPointerException, not IllegalArgumentException. For example, 2 gives ZQUEUE.
         */
        public static ProjectUploadType fromIntValue(Integer intValue) {
            for (ProjectUploadType uploadType : ProjectUploadType.values()) {
                if(uploadType.intValue == intValue) {
                    return uploadType;
                }
            }
            throw new IllegalArgumentException("Invalid upload type");
        }
    }

    /**
     * This package-private interface lets SuccessCode and QuerySearchErrorCode expose their
     * numbers the same way.
     */
    interface ResponseCode {
        int getValue();
    }

}
