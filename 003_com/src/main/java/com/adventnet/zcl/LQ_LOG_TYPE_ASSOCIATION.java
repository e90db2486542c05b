package com.adventnet.zcl;

/**
 * Constants for the LQ_Log_Type_Association table. Each *_IDX value is the column's position,
 * counted from 1 in declaration order. Keep the numbering in step when columns are added or
 * reordered.
 */
public final class LQ_LOG_TYPE_ASSOCIATION {
    public static final String TABLE = "LQ_Log_Type_Association";

    /*
    The project id of the project associated with this logtype.
     */
    public static final String PROJECT_ID = "PROJECT_ID";
    public static final int PROJECT_ID_IDX = 1;

    /*
    The logtype of the project associated with this logtype.
     */
    public static final String LOGTYPE_NAME = "LOGTYPE_NAME";
    public static final int LOGTYPE_NAME_IDX = 2;

    /*
    The logtype description.
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 3;

    /*
    The number of Retention Days set to the Project.
     */
    public static final String STORAGE_RETENTION_DAYS = "STORAGE_RETENTION_DAYS";
    public static final int STORAGE_RETENTION_DAYS_IDX = 4;

    /*
    The number of searchable retained days
     */
    public static final String SEARCHABLE_DAYS = "SEARCHABLE_DAYS";
    public static final int SEARCHABLE_DAYS_IDX = 5;

    /*
    The Association id which joins the LQ_Log_Type_Association with the other storage related tables.
     */
    public static final String ASSOCIATION_ID = "ASSOCIATION_ID";
    /**
     * ASSOCIATION_ID is the value the storage and export tables refer back to, although it sits at
     * position 6 here.
     */
    public static final int ASSOCIATION_ID_IDX = 6;


    private LQ_LOG_TYPE_ASSOCIATION()
    {
    }
}
