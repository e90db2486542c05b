/*
 * A LogSender whose send always throws UnsupportedOperationException; getInstance creates one
 * instance on first use and then reuses it.
 */
package com.zoho.commons.logquery.internal.sender;

public class MQueueSender implements LogSender
{
	private static MQueueSender senderInstance = null;

	public static MQueueSender getInstance()
	{
		if (senderInstance == null)
		{
			senderInstance = new MQueueSender();
		}
		return senderInstance;
	}

	private MQueueSender()
	{
	}

	@Override
	public void send(LogSenderResource senderObject)
	{
		throw new UnsupportedOperationException();
	}

}
