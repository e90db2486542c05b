/*
 * Looks up the bean that runs consumer processing. The bean name depends on whether a transaction
 * timeout is configured, and the lookup is scoped by data-space name.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.commons.queue.exception.ZCLQueueException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class Util {

    private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

    static <K, V> ConsumerProcessorBean<K, V> getConsumerProcessorBean(String dataspaceName, int transactionTimeout) throws ZCLQueueException {
        try {
            // Any timeout other than -1, including 0, selects the RT bean name; -1 selects the ST
            // name.
            if (transactionTimeout != -1) {
                // A blank data-space name, such as an empty or all-space string, is passed to the
                // lookup as null rather than as the string itself.
                return (ConsumerProcessorBean<K, V>) BeanUtil.lookup("ConsumerProcessorBean-RT", StringUtils.isNotBlank(dataspaceName) ? dataspaceName : null);
            } else {
                return (ConsumerProcessorBean<K, V>) BeanUtil.lookup("ConsumerProcessorBean-ST", StringUtils.isNotBlank(dataspaceName) ? dataspaceName : null);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"[ZCL-Queue] Exception occurred while constructing bean for Queue Consumer - ",exception);
            throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.CANNOT_CONSTRUCT_BEAN,"[ZCL-Queue] Exception occurred while constructing bean for Queue Consumer",exception);
        }
    }
}
