package com.zoho.commons.queue.consumer;

/**
 * Common lifecycle for queue consumers. The thread count is fixed at construction, and each
 * subclass decides in start() how to use it: as a pool size or as a consumer thread count.
 */
public abstract class Consumer<K, V> {

	protected final int threadCount;

	protected Consumer(int threadCount) {
		this.threadCount = threadCount;
	}

	/**
	  * Initiates startup of consumer. Called from {@link com.zoho.commons.service.ZCLStartup ZCLStartup} during start of {@code com.zoho.commons.service.ZCLStartup} service.
	  * <p>
	  * For {@code InMemoryQ}, creates {@link com.adventnet.taskengine.inmemory.TaskExecutor Executor} through {@link com.adventnet.taskengine.inmemory.TaskExecutor#newFixedExecutor(String, int, int, java.util.concurrent.RejectedExecutionHandler) newFixedExecutor} method.
	  *
	  * @throws Exception
	  */
	public abstract void start() throws Exception;

	/**
	  * Initiates shutdown of consumer. Called from {@link com.zoho.commons.service.ZCLStartup ZCLStartup} during stop of {@code com.zoho.commons.service.ZCLStartup} service.<br>
	  * Note: This method will be called during stop of service and not destroy of service. Make sure to invoke pending resources to avoid memory leak.
	  *
	  * @throws Exception
	  */
	public abstract void shutdown() throws Exception;
}
