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
 * Lifecycle hook: create prepares configuration, tracking, listeners, queues and shards; start
 * brings up the cache and queue consumers; stop only shuts the consumers down and destroy does
 * nothing.
 */
public class ZCLStartup implements Service {
  /**
   * Properties are initialized first because the listener registration below reads
   * requestListenerService.defaultListeners from them.
   */
  public void create(DataObject conf) throws Exception {
    // Initializing the properties
    ZCLProperties.initialize();

    // Initializing the resource tracker
    ResourceTracker.initialize();

    // Registering the default request listeners specified in the properties
    RequestListenerService.registerDefaultListeners(ZCLProperties.getString("requestListenerService.defaultListeners"));

    // Initializing the queues
    QueueInitializer.initialize();

    // Initializing the shards
    ShardsInitializer.initialize();
  }

  public void start() throws Exception {
    // Initializing the cache
    CacheInitializer.initialize();

    // Start the queue consumers
    QueueInitializer.startConsumers();
  }

  public void stop() throws Exception {
    // Stop the queue consumers
    QueueInitializer.shutdownConsumers();
  }

  public void destroy() throws Exception {
  }

}
