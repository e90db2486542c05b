/*
 * Ties the library into the container's service lifecycle. `create` loads properties first, since
 * listener registration reads one of them, then sets up queues, shards and instrumentation before
 * notifying startup components. `start` brings up caches and queue consumers, and `stop` shuts
 * consumers down before notifying components.
 */
package com.zoho.commons.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.commons.cache.CacheInitializer;
import com.zoho.commons.cache.shards.ShardsInitializer;
import com.zoho.commons.queue.QueueInitializer;
import com.zoho.commons.reqtracker.RequestListenerService;
import com.zoho.commons.util.ResourceTracker;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;
import com.zoho.duk.instrument.bytebuddy.ZCLInstrumentationAgent;

public class ZCLStartup implements Service {

    public void create(DataObject dobj) throws Exception {

        ZCLProperties.initialize();
        ResourceTracker.initialize();
        // A missing or blank property registers nothing; any listed class that is not a
        // `RequestListener` aborts `create` with `IllegalArgumentException`.
        RequestListenerService.registerDefaultListeners(ZCLProperties.getString("requestListenerService.defaultListeners")); //$NON-NLS-1$
        QueueInitializer.initialize();
        ShardsInitializer.initialize();

        ZCLInstrumentationAgent.installAllAgents();

        ServiceStartupComponentManager.initialize();
        ServiceStartupComponentManager.notifyCreate();
    }

    public void start() throws Exception {

        CacheInitializer.initialize();
        QueueInitializer.startConsumers();
        ServiceStartupComponentManager.notifyStart();
    }

    public void stop() throws Exception {
        // Consumers are shut down before components are told to stop.
        QueueInitializer.shutdownConsumers();
        ServiceStartupComponentManager.notifyStop();
    }

    public void destroy() throws Exception {
        ServiceStartupComponentManager.notifyDestroy();
    }
}
