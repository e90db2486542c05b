/*
 * Captures the outcome of one producer send so the sender can act on it afterwards. Each callback
 * method sets deliveryStatus and keeps the record metadata, plus the error or exception where one
 * is given. PQProducer reads these after flush and picks its next step from the status. retryCount
 * is carried along to tell the sender which attempt this was.
 */
package com.zoho.commons.queue.producer;

import com.zoho.queue.agent.producer.ZQSimplifiedAbstractCallBack;
import com.zoho.queue.agent.producer.ZQSimplifiedKafkaProducer;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.RecordMetadata;

public class PQCallBack extends ZQSimplifiedAbstractCallBack
{

	/**
	 * There is one value per callback method. PQProducer retries RETRIABLE_ERROR and NON_ZQ_ERROR,
	 * and throws for the three other failure statuses.
	 */
	protected enum DeliveryStatus
	{
		SUCCESS,
		RETRIABLE_ERROR,
		INVALID_ZQ_CONFIG_ERROR,
		PERMISSION_ERROR,
		UNHANDLED_ZQ_ERROR,
		NON_ZQ_ERROR;
	}

	private RecordMetadata recordMetadata;
	private com.zoho.queue.shaded.common.kafka.security.util.Error error;
	private Exception exception;
	/**
	 * Starts at 0, but the constructor overwrites it with the caller's count, which is 0 on a
	 * first send.
	 */
	private Integer retryCount = 0;
	private DeliveryStatus deliveryStatus;
	
	public PQCallBack(ZQSimplifiedKafkaProducer producer, ProducerRecord record, Integer retryCount)
	{
		super(producer, record);
		this.retryCount = retryCount;
	}
	
	public RecordMetadata getRecordMetadata()
	{
		return recordMetadata;
	}

	public com.zoho.queue.shaded.common.kafka.security.util.Error getError()
	{
		return error;
	}

	public Exception getException()
	{
		return exception;
	}

	public DeliveryStatus getDeliveryStatus()
	{
		return deliveryStatus;
	}

	public Integer getRetryCount()
	{
		return retryCount;
	}

	@Override
	public void onSuccessFullComplete(RecordMetadata recordMetadata)
	{	
		this.deliveryStatus = DeliveryStatus.SUCCESS;
		this.recordMetadata = recordMetadata;
	}

	@Override
	public void retryAfterSomeTime(RecordMetadata recordMetadata)
	{
		this.deliveryStatus = DeliveryStatus.RETRIABLE_ERROR;
		this.recordMetadata = recordMetadata;
	}
	
	/**
	 * Only this method and onUnhandledZQError store an error. Each send makes a new callback, so
	 * for other statuses the error stays null.
	 */
	public void onInvalidZQConfiguration(RecordMetadata recordMetadata, com.zoho.queue.shaded.common.kafka.security.util.Error error)
	{
		this.deliveryStatus = DeliveryStatus.INVALID_ZQ_CONFIG_ERROR;
		this.recordMetadata = recordMetadata;
		this.error = error;
	}

	public void onPermissionError(RecordMetadata recordMetadata)
	{
		this.deliveryStatus = DeliveryStatus.PERMISSION_ERROR;
		this.recordMetadata = recordMetadata;
	}

	public void onUnhandledZQError(RecordMetadata recordMetadata, com.zoho.queue.shaded.common.kafka.security.util.Error error)
	{
		this.deliveryStatus = DeliveryStatus.UNHANDLED_ZQ_ERROR;
		this.recordMetadata = recordMetadata;
		this.error = error;
	}
	
	@Override
	public void onNonZQError(RecordMetadata recordMetadata, Exception exception)
	{
		this.deliveryStatus = DeliveryStatus.NON_ZQ_ERROR;
		this.recordMetadata = recordMetadata;
		this.exception = exception;
	}
	
}
