/*
 * Looks up the ConsumerProcessorBean that matches a transaction type, scoped to a data space when
 * one is given.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.commons.db.rdbms.enums.TransactionType;

import org.apache.commons.lang3.StringUtils;

public class Util
{
	static <K,V> ConsumerProcessorBean<K,V> getConsumerProcessorBean(String dataspaceName, TransactionType transactionType) throws Exception
	{
		switch(transactionType)
		{
			case _REQUIRES:
			{
				// A blank or null data space name is passed as null, so "" and "  " look up the
				// same bean as no name. Any type other than _REQUIRES or _SUPPORTS throws
				// IllegalArgumentException.
				return (ConsumerProcessorBean<K, V>) BeanUtil.lookup("ConsumerProcessorBean-RT", StringUtils.isNotBlank(dataspaceName) ? dataspaceName : null);
			}
			case _SUPPORTS:
			{
				return (ConsumerProcessorBean<K, V>) BeanUtil.lookup("ConsumerProcessorBean-ST", StringUtils.isNotBlank(dataspaceName) ? dataspaceName : null);
			}
			default:
			{
				throw new IllegalArgumentException("Unsupported transactionType : "+transactionType);
			} 
		}
	}
}
