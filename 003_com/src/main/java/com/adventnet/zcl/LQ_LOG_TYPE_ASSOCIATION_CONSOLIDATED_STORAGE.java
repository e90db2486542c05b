package com.adventnet.zcl;

/**
 * Constants for the per-association storage totals. ASSOCIATION_ID refers to
 * LQ_Log_Type_Association.ASSOCIATION_ID and sits at position 1 here, not 6.
 */
public final class LQ_LOG_TYPE_ASSOCIATION_CONSOLIDATED_STORAGE {
    /*
    This table contains the consolidated storage service capacity units.
     */

    public static final String TABLE = "LQ_Log_Type_Association_Consolidated_Storage";

    /*
    Logtype Association Id, which is mapped to LQ_Log_Type_Association.
     */
    public static final String ASSOCIATION_ID = "ASSOCIATION_ID";
    public static final int ASSOCIATION_ID_IDX = 1;

    /*
    Date when the storage service capacity units were synced.
     */
    public static final String SYNCED_DATE = "SYNCED_DATE";
    public static final int SYNCED_DATE_IDX = 2;

    /*
    Total capacity usage synced (in Bytes).
     */
    public static final String SIZE_IN_BYTES = "SIZE_IN_BYTES";
    /**
     * Sizes are plain byte counts, so 1 GiB is stored as 1073741824.
     */
    public static final int SIZE_IN_BYTES_IDX = 3;


    private LQ_LOG_TYPE_ASSOCIATION_CONSOLIDATED_STORAGE()
    {
    }
}
