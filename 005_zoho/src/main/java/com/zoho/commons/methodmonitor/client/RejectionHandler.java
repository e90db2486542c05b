/*
 * Logs each task rejected by a ThreadPoolExecutor at SEVERE, using the task's toString. The task
 * is neither run nor retried, and no exception reaches the submitter.
 */
package com.zoho.commons.methodmonitor.client;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RejectionHandler implements RejectedExecutionHandler {

   private static final Logger LOGGER = Logger.getLogger(RejectionHandler.class.getName());

   @Override
   public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

      LOGGER.log(Level.SEVERE, "Thread: {0} is rejected by Thread Pool Executor", r.toString());

   }

}
