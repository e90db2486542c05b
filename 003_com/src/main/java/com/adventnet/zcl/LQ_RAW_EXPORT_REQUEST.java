package com.adventnet.zcl;

/**
 * Constants for LQ_Raw_Export_Request, with positions 1 to 9. The table's own request id comes
 * first and ASSOCIATION_ID second, unlike the storage tables.
 */
public final class LQ_RAW_EXPORT_REQUEST {

    public static final String TABLE = "LQ_Raw_Export_Request";
    /*
    Unique identifier for each export request.
    */
    public static final String LQ_EXPORT_REQUEST_ID = "LQ_EXPORT_REQUEST_ID";
    public static final int LQ_EXPORT_REQUEST_ID_IDX = 1;

    /*
    This ID is the identifier of the association between log type and project
    */
    public static final String ASSOCIATION_ID = "ASSOCIATION_ID";
    public static final int ASSOCIATION_ID_IDX = 2;

    /*
    request id of the client.
    */
    public static final String EXTERNAL_REQUEST_ID = "EXTERNAL_REQUEST_ID";
    /**
     * The client's id is kept separate from LQ_EXPORT_REQUEST_ID, which identifies the row itself.
     */
    public static final int EXTERNAL_REQUEST_ID_IDX = 3;

    /*
    current status of the export request.
    */
    public static final String STATUS = "STATUS";
    public static final int STATUS_IDX = 4;

    /*
    the time at which the request is made.
    */
    public static final String CREATED_DATETIME = "CREATED_DATETIME";
    public static final int CREATED_DATETIME_IDX = 5;

    /*
    the time at which the request is modified, says failed, completed etc.
    */
    public static final String MODIFIED_DATETIME = "MODIFIED_DATETIME";
    public static final int MODIFIED_DATETIME_IDX = 6;

    /*
    the time at which the request expires
    */
    public static final String EXPIRY_DATE_TIME = "EXPIRY_DATE_TIME";
    /**
     * This name has an underscore between DATE and TIME, unlike CREATED_DATETIME and
     * MODIFIED_DATETIME. Use the constant rather than retyping the name.
     */
    public static final int EXPIRY_DATE_TIME_IDX = 7;

    /*
    query details.
    */
    public static final String QUERY_INFO = "QUERY_INFO";
    public static final int QUERY_INFO_IDX = 8;

    /*
    the location of the file
    */
    public static final String RESULT_UD_FILE_META = "RESULT_UD_FILE_META";
    public static final int RESULT_UD_FILE_META_IDX = 9;

    private LQ_RAW_EXPORT_REQUEST() {

    }
}
