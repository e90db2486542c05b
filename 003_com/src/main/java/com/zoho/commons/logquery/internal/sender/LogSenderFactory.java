/*
 * Picks the log sender for an upload type: FILE gets the FileSender instance, while ZQUEUE and
 * every other value get the queue sender for the topic from the service configuration, which
 * throws LQUploadException if that topic is blank.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.util.ServiceInfoHolder;

public class LogSenderFactory {

	public static LogSender getInstance(LQConstants.ProjectUploadType type) throws LQException {
		switch (type) {
		case FILE: {
			return FileSender.getInstance();
		}
		case ZQUEUE:{
			return ZQueueSender.getInstance(ServiceInfoHolder.getSupplierInstance().getZQTopicForProducingZLQueryLog());
		}
		default:
			return ZQueueSender.getInstance(ServiceInfoHolder.getSupplierInstance().getZQTopicForProducingZLQueryLog());
		}
	}
}
