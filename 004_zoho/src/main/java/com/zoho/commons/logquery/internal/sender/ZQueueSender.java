/*
 * Publishes log records to a queue topic through one cached producer. getInstance reads the topic
 * from the service supplier, rejects a blank one, and caches the sender. send writes every record
 * of the resource under one shared key.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQUploadException;
import com.zoho.commons.queue.producer.Producer;
import com.zoho.commons.util.ServiceInfoHolder;

import org.apache.commons.lang3.StringUtils;

public class ZQueueSender implements LogSender {

    private final Producer<String, String> producerInstance;
    private  static ZQueueSender senderInstance = null;

    public static ZQueueSender getInstance() throws LQException{
        // A blank topic throws before anything is cached, so a later call looks up the topic
        // again.
        if(senderInstance == null) {
            String topic = ServiceInfoHolder.getSupplierInstance().getZQTopicForProducingZLQueryLog();
            if (StringUtils.isBlank(topic)) {
                throw new LQUploadException("There is no topic configured for producing ZLogsQuery Logs");
            }
            senderInstance = new ZQueueSender(Producer.getInstance(topic));
        }
        return senderInstance;
    }

    private ZQueueSender(Producer<String,String> producerInstance) {
        this.producerInstance = producerInstance;

    }


    @Override
    public void send(LogSenderResource resource) throws LQException {
        try {
            // The resource must be a ZQueueLogSenderResource; any other type fails the cast. Like
            // any producer error, that failure is rethrown as an upload exception, and records
            // already sent stay sent.
            String key = ((ZQueueLogSenderResource)resource).getKeyAsJson().toString();
            for(Object record:((ZQueueLogSenderResource)resource).getRecordAsJsonArray()) {
                producerInstance.send(key, record.toString());
            }

        } catch (Exception e) {
            throw new LQUploadException("Exception while getting Producer in ZQueue", e);
        }
    }

}
