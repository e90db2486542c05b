/*
 * Rejection handler for a thread pool executor that silently drops each refused task. It does no
 * logging, no rerun and throws no exception to the submitter.
 */
package com.zoho.commons.queue.consumer.rejectedexecutionhandler;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class EmptyInMemoryQRejectionHandler implements RejectedExecutionHandler {

	private final String topic;
	
	public EmptyInMemoryQRejectionHandler(String topic) {
		this.topic = topic;
	}
	
	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
		// DO NOTHING
	}

}
