package com.adventnet.zcl;

/**
 * Same shape as the consolidated table, except that each row carries a DATE, so one association
 * can hold a separate size for each date.
 */
public final class LQ_LOG_TYPE_ASSOCIATION_DATE_WISE_STORAGE {
    /*
    This table contains the datewise storage service capacity units.
     */

    public static final String TABLE = "LQ_Log_Type_Association_Date_Wise_Storage";

    /*
    Logtype Association Id, which is mapped to LQ_Log_Type_Association.
     */
    public static final String ASSOCIATION_ID = "ASSOCIATION_ID";
    public static final int ASSOCIATION_ID_IDX = 1;

    /*
    Date from which the storage service capacity units were synced.
     */
    public static final String DATE = "DATE";
    public static final int DATE_IDX = 2;

    /*
    Total capacity usage synced (in Bytes).
     */
    public static final String SIZE_IN_BYTES = "SIZE_IN_BYTES";
    public static final int SIZE_IN_BYTES_IDX = 3;


    private LQ_LOG_TYPE_ASSOCIATION_DATE_WISE_STORAGE()
    {
    }
}
