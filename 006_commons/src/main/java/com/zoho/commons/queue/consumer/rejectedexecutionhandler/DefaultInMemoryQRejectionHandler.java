/*
 * Handles tasks that a thread pool executor refuses for an in-memory queue by logging a severe
 * message naming the topic. The refused task is neither run nor retried.
 */
package com.zoho.commons.queue.consumer.rejectedexecutionhandler;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultInMemoryQRejectionHandler implements RejectedExecutionHandler {

	private static final Logger LOGGER = Logger.getLogger(DefaultInMemoryQRejectionHandler.class.getName());
	
	private final String topic;
	
	public DefaultInMemoryQRejectionHandler(String topic) {
		this.topic = topic;
	}
	
	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
		// The topic fills the {0} placeholder of the message format.
		LOGGER.log(Level.SEVERE, "[ZCL-Queue] Rejected message :: topic : {0}", topic);
	}

}
