package com.zoho.commons.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.commons.cache.CacheInitializer;
import com.zoho.commons.cache.shards.ShardsInitializer;
import com.zoho.commons.queue.QueueInitializer;
import com.zoho.commons.reqtracker.RequestListenerService;
import com.zoho.commons.util.ResourceTracker;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

/**
 * <p>
 * A service which initializes properties, resource tracking, queues, shards and cache
 * and notifies the configured service startup components of the service lifecycle.
 * </p>
 */
public class ZCLStartup implements Service {

	@Override
	public void create(DataObject dobj) throws Exception {
		// Properties come first, because the steps below read ZCLProperties.
		ZCLProperties.initialize();

		// ResourceTracker
		ResourceTracker.initialize();
		RequestListenerService.registerDefaultListeners(ZCLProperties.getString("requestListenerService.defaultListeners"));
		
		// Queue
		QueueInitializer.initialize();

		//Shards
		ShardsInitializer.initialize();

		// Service startup components
		ServiceStartupComponentManager.initialize();
		// Needs the manager to be initialized on the previous line.
		ServiceStartupComponentManager.notifyCreate();
	}

	@Override
	public void start() throws Exception {
		// Cache is initialized before consumers start. Components' onStart runs only after
		// consumers are started.
		CacheInitializer.initialize();
		QueueInitializer.startConsumers();
		ServiceStartupComponentManager.notifyStart();
	}

	@Override
	public void stop() throws Exception {
		// Consumers are shut down before components receive onStop.
		QueueInitializer.shutdownConsumers();
		ServiceStartupComponentManager.notifyStop();
	}

	@Override
	public void destroy() throws Exception {
		// Only notifies components. Nothing initialized in create is released here.
		ServiceStartupComponentManager.notifyDestroy();
	}

}
