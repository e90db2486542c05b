package com.adventnet.zcl;

/**
 * Column names with their 1-based field indexes for the LQ_Log_Type_Association table. Each _IDX
 * constant gives the position of the column named just above it.
 */
public final class LQ_LOG_TYPE_ASSOCIATION 
{
	public static final String TABLE = "LQ_Log_Type_Association";

	public static final String PROJECT_ID = "PROJECT_ID";

	/**
	* This is the field index for the column PROJECT_ID
	*/
	public static final int PROJECT_ID_IDX = 1;

	public static final String LOGTYPE_NAME = "LOGTYPE_NAME";

	/**
	* This is the field index for the column LOGTYPE_NAME
	*/
	public static final int LOGTYPE_NAME_IDX = 2;

	public static final String DESCRIPTION = "DESCRIPTION";

	/**
	* This is the field index for the column DESCRIPTION
	*/
	public static final int DESCRIPTION_IDX = 3;

	public static final String STORAGE_RETENTION_DAYS = "STORAGE_RETENTION_DAYS";

	/**
	* This is the field index for the column STORAGE_RETENTION_DAYS
	*/
	public static final int STORAGE_RETENTION_DAYS_IDX = 4;

	public static final String SEARCHABLE_DAYS = "SEARCHABLE_DAYS";

	/**
	* This is the field index for the column SEARCHABLE_DAYS
	*/
	public static final int SEARCHABLE_DAYS_IDX = 5;

	/**
	 * The private constructor stops code outside this class from creating instances of this holder
	 * of constants.
	 */
	private LQ_LOG_TYPE_ASSOCIATION(){}
}
