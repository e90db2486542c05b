package com.adventnet.zcl;

/**
 * Column names with their 1-based field indexes for the LQ_Project table.
 */
public final class LQ_PROJECT 
{
	public static final String TABLE = "LQ_Project";

	public static final String PROJECT_ID = "PROJECT_ID";

	/**
	* This is the field index for the column PROJECT_ID
	*/
	public static final int PROJECT_ID_IDX = 1;

	/**
	 * This column name equals ZCL_DATASPACE.ZCL_DATASPACE_ID, but it sits at index 2 here rather
	 * than 1.
	 */
	public static final String ZCL_DATASPACE_ID = "ZCL_DATASPACE_ID";

	/**
	* This is the field index for the column ZCL_DATASPACE_ID
	*/
	public static final int ZCL_DATASPACE_ID_IDX = 2;

	public static final String LQ_APP_ID = "LQ_APP_ID";

	/**
	* This is the field index for the column LQ_APP_ID
	*/
	public static final int LQ_APP_ID_IDX = 3;

	public static final String NAME = "NAME";

	/**
	* This is the field index for the column NAME
	*/
	public static final int NAME_IDX = 4;

	public static final String DEFAULT_UPLOAD_TYPE = "DEFAULT_UPLOAD_TYPE";

	/**
	* This is the field index for the column DEFAULT_UPLOAD_TYPE
	*/
	public static final int DEFAULT_UPLOAD_TYPE_IDX = 5;

	private LQ_PROJECT(){}
}
