/*
 * Chooses the processor bean that wraps message processing in the requested transaction mode.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.commons.db.rdbms.util.TransactionType;

import org.apache.commons.lang3.StringUtils;

public class Util {

	static <K, V> ConsumerProcessorBean<K, V> getConsumerProcessorBean(String dataspaceName, TransactionType transactionType) throws Exception {
		// _REQUIRES maps to the -RT bean and _SUPPORTS to the -ST bean. A blank or null dataspace
		// name is passed as null, and any other transaction type throws IllegalArgumentException.
		switch(transactionType) {
			case _REQUIRES:
				return (ConsumerProcessorBean<K, V>) BeanUtil.lookup("ConsumerProcessorBean-RT", StringUtils.isNotBlank(dataspaceName) ? dataspaceName : null);

			case _SUPPORTS:
				return (ConsumerProcessorBean<K, V>) BeanUtil.lookup("ConsumerProcessorBean-ST", StringUtils.isNotBlank(dataspaceName) ? dataspaceName : null);

			default:
				throw new IllegalArgumentException("Unsupported transactionType : " + transactionType);
		}
	}
}
