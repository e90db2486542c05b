/*
 * Uploads a record batch by HTTP POST through LQHttpHandler and checks the JSON reply, throwing
 * LQUploadException with the reply's Message and ErrorCode unless ErrorCode equals the upload
 * success value; one lazily created instance is reused.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQUploadException;
import com.zoho.commons.logquery.internal.LQConstants;

import org.json.JSONObject;

public class FileSender implements LogSender{

	private static FileSender senderInstance = null;

	public static FileSender getInstance()
	{
		if (senderInstance == null)
		{
			senderInstance = new FileSender();
		}
		return senderInstance;
	}

	private FileSender()
	{
	}

	@Override
	public void send(LogSenderResource senderObject) throws LQException
	{
		// Only a LogSenderAsFile is accepted; any other resource fails this cast.
		JSONObject jObj = LQHttpHandler.executePost((LogSenderAsFile) senderObject);

		if (!jObj.get("ErrorCode").equals(LQConstants.SuccessCode.LOG_UPLOAD.getValue()))
		{
			throw new LQUploadException((String) jObj.get("Message"), (int) jObj.get("ErrorCode"));
		}
	}

}
