package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.internal.LQConstants;

/*
Factory to get Uploader Instance based on the Upload Type
 */
public class LogSenderFactory
{
	/**
	 * Any upload type other than FILE gets the ZQueue sender; a null type throws
	 * NullPointerException.
	 */
	public static LogSender getInstance(LQConstants.ProjectUploadType uploadType)
	{
		switch (uploadType)
		{
			case FILE:
				return FileSender.getInstance();

			case ZQUEUE:
				return ZQueueSender.getInstance();

			default:
				// TODO log that a default instance was returned since we couldn't find the actual
				return ZQueueSender.getInstance();
		}
	}
}
