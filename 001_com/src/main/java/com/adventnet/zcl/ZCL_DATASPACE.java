package com.adventnet.zcl;

/**
 * Constants for the ZCL_Dataspace table, which exposes only its ID column here, at index 1.
 */
public final class ZCL_DATASPACE 
{
	public static final String TABLE = "ZCL_Dataspace";

	public static final String ZCL_DATASPACE_ID = "ZCL_DATASPACE_ID";

	/**
	* This is the field index for the column ZCL_DATASPACE_ID
	*/
	public static final int ZCL_DATASPACE_ID_IDX = 1;

	private ZCL_DATASPACE(){}
}
