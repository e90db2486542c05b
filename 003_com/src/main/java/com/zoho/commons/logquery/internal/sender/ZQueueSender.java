/*
 * Publishes log records to a message queue through a producer, keeping one sender per topic in a
 * static concurrent map so repeated lookups reuse the same producer. send casts the resource to
 * ZQueueLogSenderResource, serialises its key once and publishes each element of its JSON record
 * array as a separate message under that key.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQUploadException;
import com.zoho.commons.queue.producer.Producer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZQueueSender implements LogSender {

	private final Producer<String, String> producerInstance;
	private static final Map<String, ZQueueSender> senderInstances = new ConcurrentHashMap<>();

	/**
	 * One sender is cached per topic after its first successful call. A blank topic throws and
	 * caches nothing.
	 */
	public static ZQueueSender getInstance(String topicForProducingZLQueryLog) throws LQException {
		if(topicForProducingZLQueryLog == null || topicForProducingZLQueryLog.isBlank())
		{
			throw new LQUploadException("There is no topic configured for producing ZLogsQuery Logs");
		}
		ZQueueSender senderInstance = senderInstances.get(topicForProducingZLQueryLog);
		if(senderInstance == null){
			senderInstance = new ZQueueSender(Producer.getInstance(topicForProducingZLQueryLog));
			senderInstances.put(topicForProducingZLQueryLog, senderInstance);
		}
		return senderInstance;
	}

	private ZQueueSender(Producer<String, String> producerInstance){
		this.producerInstance = producerInstance;
	}

	@Override
	public void send(LogSenderResource resource) throws LQException {
		try {
			// Every record shares this key string; a resource of another type, or any producer
			// error, is wrapped in LQUploadException, and records already sent before the failure
			// stay sent.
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
