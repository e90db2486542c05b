/*
 * Hooks queue, shard and cache setup into the service lifecycle: create initializes queues and
 * shards, start initializes the cache and then starts consumers, and stop shuts the consumers
 * down. Because destroy does nothing, consumers release their resources during stop.
 */
package com.zoho.commons.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.commons.cache.CacheInitializer;
import com.zoho.commons.cache.shards.ShardsInitializer;
import com.zoho.commons.queue.QueueInitializer;

public class ZCLStartup  implements Service {

	@Override
	public void create(DataObject dataObject) throws Exception {
		QueueInitializer.initialize();
		ShardsInitializer.initialize();
	}

	@Override
	public void start() throws Exception {
		CacheInitializer.initialize();
		QueueInitializer.startConsumers();
	}

	@Override
	public void stop() throws Exception {
		QueueInitializer.shutdownConsumers();
	}

	@Override
	public void destroy() throws Exception { /* do nothing */ }
}
