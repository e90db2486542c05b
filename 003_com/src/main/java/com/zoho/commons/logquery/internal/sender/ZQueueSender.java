package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQUploadException;
import com.zoho.commons.queue.producer.Producer;

public class ZQueueSender implements LogSender {

	private final Producer<String, String> producerInstance;
	private static ZQueueSender senderInstance = null;

	/**
	 * The sender is cached after the first successful call. The topic is checked and used only
	 * then; later calls ignore the argument. A blank topic throws and leaves the cache empty, so
	 * the next call checks again.
	 */
	public static ZQueueSender getInstance(String topicForProducingZLQueryLog) throws LQException {
		if(senderInstance == null){
			if(topicForProducingZLQueryLog == null || topicForProducingZLQueryLog.isBlank())
			{
				throw new LQUploadException("There is no topic configured for producing ZLogsQuery Logs");
			}
			senderInstance = new ZQueueSender(Producer.getInstance(topicForProducingZLQueryLog));
		}
		return senderInstance;
	}

	private ZQueueSender(Producer<String, String> producerInstance){
		this.producerInstance = producerInstance;
	}

	@Override
	public void send(LogSenderResource resource) throws LQException {
		try {
			String key = ((ZQueueLogSenderResource) resource).getKeyAsJson().toString();
			for(Object obj : ((ZQueueLogSenderResource) resource).getRecordAsJsonArray()){
				producerInstance.send(key,obj.toString());
			}
		}
		catch(Exception e)
		{
			throw new LQUploadException("Exception while getting Producer in ZQueue",e);
		}
	}
}
