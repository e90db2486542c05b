/*
 * Holds a validated app ID, log type and non-empty record list. getSenderResource picks the
 * concrete request shape for an upload type: LogSenderAsFile for FILE and ZQueueLogSenderResource
 * for ZQUEUE.
 */
package com.zoho.commons.logquery.internal.sender;

import com.google.common.base.Preconditions;
import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.internal.LQConstants;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/*
Holds the app id, log type and log records to be uploaded by a LogSender
 */
public abstract class LogSenderResource
{
	protected final String appID;

	protected final String logType;

	protected final List<LogRecord> recordList;

	public static LogSenderResource getSenderResource(String appID, String logType, List<LogRecord> recordList, LQConstants.ProjectUploadType uploadType)
	{
		switch (uploadType)
		{
			case FILE:
				return new LogSenderAsFile(appID, logType, recordList);

			case ZQUEUE:
				return new ZQueueLogSenderResource(appID, logType, recordList);

			default:
				// Any other upload type has no matching resource and fails here.
				throw new IllegalStateException();
		}

	}

	public LogSenderResource(String appID, String logType, List<LogRecord> recordList)
	{
		// A blank ID or type, or a null or empty list, throws IllegalArgumentException; the list
		// is stored by reference, not copied.
		Preconditions.checkArgument(StringUtils.isNotBlank(appID));
		Preconditions.checkArgument(StringUtils.isNotBlank(logType));
		Preconditions.checkArgument(recordList != null && !recordList.isEmpty());

		this.appID = appID;
		this.logType = logType;
		this.recordList = recordList;
	}

}
