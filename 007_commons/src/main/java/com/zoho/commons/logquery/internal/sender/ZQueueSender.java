/*
 * Sends each log record as its own message through a queue Producer, keyed by the batch's app ID
 * and log type. The producer is bound to the topic in log.query.zqueue.topic when the shared
 * instance is first created.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQUploadException;
import com.zoho.commons.queue.producer.Producer;
import com.zoho.commons.util.PropertiesUtil;

import org.json.JSONArray;

public class ZQueueSender implements LogSender
{
	private final Producer<String, String> producerInstance;

	private static ZQueueSender senderInstance = null;

	public static ZQueueSender getInstance()
	{
		if (senderInstance == null)
		{
			senderInstance = new ZQueueSender(Producer.getInstance(PropertiesUtil.ZCLProperties.getString("log.query.zqueue.topic")));
		}
		return senderInstance;
	}

	private ZQueueSender(Producer<String, String> producer)
	{
		producerInstance = producer;
	}

	@Override
	public void send(LogSenderResource senderObject) throws LQException
	{
		try
		{
			// Any failure here, including a non-ZQueueLogSenderResource failing the cast, becomes
			// LQUploadException; records already sent before the failure are not undone.
			String key = ((ZQueueLogSenderResource) senderObject).getKeyAsJson().toString();
			JSONArray jsonArr = ((ZQueueLogSenderResource) senderObject).getRecordAsJsonArray();

			for (Object record : jsonArr)
			{
				producerInstance.send(key, record.toString());
			}
		}
		catch(Exception e)
		{
			throw new LQUploadException("Exception while getting Producer in ZQueue", e);
		}
	}

}
