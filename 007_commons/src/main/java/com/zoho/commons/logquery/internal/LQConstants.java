/*
 * Groups the fixed values this client uses: request parameter names, endpoint paths, search URLs,
 * expected success codes, and enums that pair each constant with an int or string value. Endpoint
 * and QueryType read their strings from PropertiesUtil.ZCLProperties while each enum class
 * initializes, so the values are fixed at that moment and later property changes never reach them.
 * Each enum keeps its value in a final field read through a getter; QueryType's searchUrl is also
 * public.
 */
package com.zoho.commons.logquery.internal;

import com.zoho.commons.util.PropertiesUtil;

public class LQConstants {

    /**
     * Parameter names that LQQueryImpl.getParams uses as map keys; the keys are these strings, not
     * the constant names, e.g. FROM_DATE_TIME becomes "fromDateTime".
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

    public enum Endpoint {
        /**
         * Each path is looked up once, during enum initialization, from the named property.
         */
        CONFIGURE_LOGTYPE(PropertiesUtil.ZCLProperties.getString("log.query.configureServiceLogType")),
        DELETE_LOGTYPE(PropertiesUtil.ZCLProperties.getString("log.query.deleteServiceLogType")),
        COMMON_LOGTYPE_ACTION(PropertiesUtil.ZCLProperties.getString("log.query.commonLogTypeAction")),
        GET_ALL_COMMON_LOGTYPES(PropertiesUtil.ZCLProperties.getString("log.query.getAllCommonLogTypes")),
        PROJECT_ACTION(PropertiesUtil.ZCLProperties.getString("log.query.projectAction")),
        UPLOAD_FILE(PropertiesUtil.ZCLProperties.getString("log.query.uploadFile"));

        private final String endpoint;

        Endpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getEndpoint() {
            return endpoint;
        }
    }

    /**
     * Expected result codes; LQRecordImpl compares a search response's ErrorCode against
     * QUERY_SEARCH (0) and throws on any other value. Several constants share 0, so the int alone
     * doesn't identify a constant.
     */
    public enum SuccessCode {

        LOGTYPE_CREATION (0),
        LOGTYPE_DELETION (0),
        PROJECT_CREATION (0),
        PROJECT_DELETION (0),
        ASSOCIATION (0),

        QUERY_SEARCH (0),

        LOG_UPLOAD(200);


        private final int value;

        SuccessCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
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
         * Reverse lookup by scanning values(); this overload takes an int, unlike the generated
         * valueOf(String). E.g. 2 returns HYBRID, while 3 matches nothing and throws
         * IllegalArgumentException.
         */
        public static LogTypeCategory valueOf (int intValue) {
            for (LogTypeCategory value : LogTypeCategory.values()) {
                if ( intValue == value.intValue) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Invalid int value :: "+intValue);
        }
    }

    public enum QuerySortOrder {

        /*
            ASC  - ascending.
            DESC - descending.
         */

        ASC("asc"),
        /**
         * getValue gives the lowercase string that LQQueryImpl sends as the order parameter.
         */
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

        REDACTED ("https://" + PropertiesUtil.ZCLProperties.getString("log.query.domain") + "/search"),
        UNREADACTED ("https://" + PropertiesUtil.ZCLProperties.getString("log.query.domain") + "/searchraw"),
        NON_ZOHO("https://" + PropertiesUtil.ZCLProperties.getString("log.query.domain") + "/searchApi");
        public final String searchUrl;

        QueryType(String searchUrl) {
            this.searchUrl = searchUrl;
        }

        public String getSearchUrl() {
            return searchUrl;
        }
    }


    /**
     * Each constant carries a type name string, e.g. LONG_ARRAY maps to "Long[]".
     */
    public enum FieldDataType {
        LONG ("Long"),
        STRING ("String"),
        DOUBLE ("Double"),
        JSON_OBJECT ("JSONObject"),
        JSON_ARRAY ("JSONArray"),
        LONG_ARRAY ("Long[]"),
        STRING_ARRAY ("String[]"),
        DOUBLE_ARRAY ("Double[]"),
        BOOLEAN ("Boolean");

        private final String value;

        FieldDataType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum FieldFormat {
        DEFAULT (0),
        DURATION_IN_MICROS (9),
        DURATION_IN_MILLIS (10),
        DURATION_IN_SECONDS (11),
        DURATION_IN_MINUTES (12),
        DURATION_IN_HOURS (13),
        DURATION_IN_DAYS (14),
        SIZE_IN_BYTES (20),
        SIZE_IN_KILOBYTES (21),
        SIZE_IN_MEGABYTES (22),
        SIZE_IN_GIGABYTES (23),
        SIZE_IN_TERABYTES (24),
        SIZE_IN_PETABYTES (25),
        COUNT (30),
        COUNT_IN_THOUSANDS (31),
        COUNT_IN_MILLIONS (32),
        COUNT_IN_BILLIONS (33),
        COUNT_IN_TRILLIONS (34),
        COUNT_IN_LAKHS (35)
        ;

        /**
         * Id returned by getFieldFormatID; ids are not contiguous, so ordinal() can't stand in for
         * them.
         */
        private final int fieldFormatID;

        FieldFormat(int fieldFormatID) {
            this.fieldFormatID = fieldFormatID;
        }

        public int getFieldFormatID() {
            return fieldFormatID;
        }
    }

    public enum ProjectUploadType {

        /*
            FILE - file/folder path.
            ZQUEUE - to upload from zqueue topic.
         */

        FILE(1),
        ZQUEUE(2);

        /**
         * FILE maps to 1 and ZQUEUE to 2 through getIntValue; unlike LogTypeCategory there is no
         * reverse lookup.
         */
        private final int intValue;

        ProjectUploadType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }
    }

}
