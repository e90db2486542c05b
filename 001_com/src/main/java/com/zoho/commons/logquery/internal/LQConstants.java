package com.zoho.commons.logquery.internal;

import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

/**
 * Groups the constants of the log query client: search URLs and endpoints read from ZCLProperties,
 * API parameter keys, response codes, and int or string codes for log type categories, field data
 * types, field formats and upload types. Enum constructor arguments are evaluated once, when each
 * enum class is initialized, so later property changes are not seen. Lookup helpers map a raw int
 * or String back to a constant by scanning values().
 */
public class LQConstants {

    public enum QueryType {
        REDACTED("https://" + ZCLProperties.getString("log.query.domain") + "/search"),
        UNREADACTED("https://" + ZCLProperties.getString("log.query.domain") + "/searchraw"),
        NON_ZOHO("https://" + ZCLProperties.getString("log.query.domain") + "/searchApi"),
        ;

        public final String searchUrl;

        QueryType(String searchUrl) {
            this.searchUrl = searchUrl;
        }

        public String getSearchUrl() {
            return searchUrl;
        }
    }

    public enum QuerySortOrder {
        ASC("asc"),
        DESC("desc");

        private final String value;

        QuerySortOrder(String value)
        {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Endpoint {

        /**
         * Each endpoint is the raw property value, with nothing prefixed here.
         */
        CONFIGURE_LOGTYPE(ZCLProperties.getString("log.query.configureServiceLogType")),
        DELETE_LOGTYPE(ZCLProperties.getString("log.query.deleteServiceLogType")),
        COMMON_LOGTYPE_ACTION(ZCLProperties.getString("log.query.commonLogTypeAction")),
        GET_ALL_COMMON_LOGTYPES(ZCLProperties.getString("log.query.getAllCommonLogTypes")),
        PROJECT_ACTION(ZCLProperties.getString("log.query.projectAction")),
        UPLOAD_FILE(ZCLProperties.getString("log.query.uploadFile")),

        ;

        private final String endpoint;

        Endpoint(String endpoint)
        {
            this.endpoint = endpoint;
        }

        public String getEndpoint() {
            return endpoint;
        }
    }

    /**
     * Lets success and error codes share one getValue contract.
     */
    interface ResponseCode {
        int getValue();
    }

    /**
     * QUERY_SEARCH's 0 is compared with the ErrorCode field of a search response in
     * LQSearchResultImpl; LOG_UPLOAD is the only one using 200.
     */
    public enum SuccessCode implements ResponseCode {
        LOGTYPE_CREATION(0),
        LOGTYPE_UPDATION(0),
        LOGTYPE_DELETION(0),
        PROJECT_CREATION(0),
        PROJECT_DELETION(0),
        ASSOCIATION(0),
        QUERY_SEARCH(0),
        LOG_UPLOAD(200),
        ;

        private final int value;

        SuccessCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Search error codes that LQSearchResultImpl turns into an empty result instead of an
     * exception.
     */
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
         * Linear scan over the constants, so 1707 returns true and 0 returns false. The result is
         * boxed but never null.
         */
        public static Boolean isIgnorableErrorCode(int value) {
            for (QuerySearchErrorCode querySearchErrorCode : QuerySearchErrorCode.values()) {
                if(value == querySearchErrorCode.value) {
                    return true;
                }
            }
            return false;
        }
    }

    public enum LogTypeCategory {
        COMMON(1),
        HYBRID(2),
        ;

        private final int intValue;

        LogTypeCategory(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Overloads the generated valueOf(String) with an int lookup. For example, 2 gives HYBRID
         * and 3 throws IllegalArgumentException.
         */
        public static LogTypeCategory valueOf(int intValue) {
            for (LogTypeCategory value : LogTypeCategory.values()) {
                if (intValue == value.intValue) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Invalid int value :: " + intValue);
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
        ;

        private final String value;

        FieldDataType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match on the display value. For example, "Long[]" gives
         * LONG_ARRAY, while "long" or null throws IllegalArgumentException.
         */
        public static FieldDataType fromStringValue(String stringValue) {
            for (FieldDataType fieldDataType : FieldDataType.values()) {
                if (fieldDataType.value.equals(stringValue)) {
                    return fieldDataType;
                }
            }
            throw new IllegalArgumentException("Invalid String Value: " + stringValue);
        }
    }

    /**
     * IDs are grouped into ranges by field kind, as the inline comments state; DEFAULT is 0,
     * outside every range.
     */
    public enum FieldFormat {

        DEFAULT(0),

        // 9 to 14 are for Time datatype fields
        DURATION_IN_MICROS(9),
        DURATION_IN_MILLIS(10),
        DURATION_IN_SECONDS(11),
        DURATION_IN_MINUTES(12),
        DURATION_IN_HOURS(13),
        DURATION_IN_DAYS(14),

        //20 to 25 are for SIZE datatype fields
        SIZE_IN_BYTES(20),
        SIZE_IN_KILOBYTES(21),
        SIZE_IN_MEGABYTES(22),
        SIZE_IN_GIGABYTES(23),
        SIZE_IN_TERABYTES(24),
        SIZE_IN_PETABYTES(25),

        //30 to 35 are for dataCount datatype fields
        COUNT(30),
        COUNT_IN_THOUSANDS(31),
        COUNT_IN_MILLIONS(32),
        COUNT_IN_BILLIONS(33),
        COUNT_IN_TRILLIONS(34),
        COUNT_IN_LAKHS(35),
        ;

        public int getFieldFormatID() {
            return fieldFormatID;
        }

        private final int fieldFormatID;

        FieldFormat(int fieldFormatID) {
            this.fieldFormatID = fieldFormatID;
        }
    }

    /**
     * Wire names of request parameters; LQQueryImpl.getParams uses APP_ID, QUERY, FROM_DATE_TIME,
     * TO_DATE_TIME, RANGE and ORDER.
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
        ORDER("order"),
        ;

        private final String key;

        LQApiParamKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }


    public enum ProjectUploadType {
        FILE(1),
        ZQUEUE(2)
        ;

        private final int intValue;

        ProjectUploadType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }
    }

}
