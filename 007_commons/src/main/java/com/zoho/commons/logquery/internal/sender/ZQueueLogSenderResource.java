/*
 * Shapes a record batch for ZQueueSender: a JSON key holding the app ID and log type, and the
 * records as a JSON array.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.data.LogRecordImpl;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZQueueLogSenderResource extends LogSenderResource
{

	public ZQueueLogSenderResource(String appID, String logType, List<LogRecord> recordList)
	{
		super(appID, logType, recordList);
	}

	public JSONObject getKeyAsJson()
	{
		// ZQueueSender sends this same key with every record in the batch.
		return new JSONObject().put("_zl_orgid", appID).put("_zl_logtype", logType);
	}

	public JSONArray getRecordAsJsonArray()
	{
		JSONArray records = new JSONArray();
		for (LogRecord record : recordList)
			records.put(((LogRecordImpl) record).getJsonObject());
		return records;

	}
}
