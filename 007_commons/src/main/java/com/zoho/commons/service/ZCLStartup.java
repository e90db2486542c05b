/*
 * Service hooks for startup. create sets up the queues and cache shards and registers the default
 * request listeners named by the requestListenerService.defaultListeners property. start
 * initializes caches and then starts the queue consumers, stop shuts the consumers down, and
 * destroy does nothing.
 */
package com.zoho.commons.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.commons.cache.CacheInitializer;
import com.zoho.commons.cache.shards.ShardsInitializer;
import com.zoho.commons.metrics.RequestListenerService;
import com.zoho.commons.queue.QueueInitializer;
import com.zoho.commons.util.PropertiesUtil;

/**
 * Service class for invoking methods for certain startup.
 *
 */
public class ZCLStartup implements Service {

    @Override
    public void create(DataObject dataObject) throws Exception {
        QueueInitializer.initialize();
        ShardsInitializer.initialize();
        RequestListenerService.registerDefaultListeners(PropertiesUtil.ZCLProperties.getString("requestListenerService.defaultListeners"));
    }

    @Override
    public void start() throws Exception {
        CacheInitializer.initialize();
        QueueInitializer.startConsumers();
    }

    @Override
    public void stop() throws Exception {
        // Only the consumers are stopped here; the caches and shards set up earlier are left in
        // place.
        QueueInitializer.shutdownConsumers();
    }

    @Override
    public void destroy() throws Exception {
        // Nothing to do
    }
}
