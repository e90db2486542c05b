/*
 * Contract for pushing one LogSenderResource's records to a log destination.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;

public interface LogSender
{
	void send(LogSenderResource senderObject) throws LQException;

}
