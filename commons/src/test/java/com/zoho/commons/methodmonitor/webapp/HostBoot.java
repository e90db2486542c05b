/*
 * Replays the host framework's startup inside the webapp. It registers the config provider, a
 * user-id constructor that reads the X-Zuid header (-1 when it is absent), the service-info
 * supplier, a bean under "MMBean-RT" and ScheduleMonitorListener on the scheduler. Only then does
 * it create and start ZCLStartup and publish "startupNotification". Because the registrations come
 * before create() and start(), anything the service looks up while starting is already in place. A
 * non-numeric X-Zuid makes Long.parseLong throw NumberFormatException.
 */
package com.zoho.commons.methodmonitor.webapp;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.Messenger;
import com.zoho.commons.methodmonitor.client.CommonBeanImpl;
import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;
import com.zoho.commons.ServiceInfoSupplier;
import com.zoho.commons.methodmonitor.client.schedulelistener.ScheduleMonitorListener;
import com.zoho.commons.methodmonitor.req.handler.MethodMonitorZUIDConstructor;
import com.zoho.commons.service.ZCLStartup;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.commons.util.handler.HandlerService;
import com.zoho.scheduler.Scheduler;

import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

/** The host framework's part, run inside the webapp: handlers and beans, then the ZCL service. */
public class HostBoot implements Callable<Object> {

    @Override
    public Object call() throws Exception {
        HandlerService.register(MethodMonitorConfigProvider.class, new MethodMonitorConfigProvider() {
            public String getDataCentre() {
                return "local";
            }

            public String getMethodMonitorLocalDirPath() {
                // The local directory is whatever the mmtest.dir system property holds, or null if
                // it is unset.
                return System.getProperty("mmtest.dir");
            }

            public String getStaticFilePath(HttpServletRequest request, StaticFileType type, String file) {
                // Request and type are ignored, so file "a.js" always maps to "/static/a.js".
                return "/static/" + file;
            }

            public String getServiceDomainHttpsUrl() {
                return "https://localhost";
            }
        });
        // the signed-in user, as the host's sign-in layer knows it (here the X-Zuid header)
        HandlerService.register(MethodMonitorZUIDConstructor.class, (MethodMonitorZUIDConstructor) request ->
                request.getHeader("X-Zuid") != null ? Long.parseLong(request.getHeader("X-Zuid")) : -1);
        ServiceInfoHolder.registerSupplier(new ServiceInfoSupplier() {
            public String getIdForStratusBucketName() {
                return "mmtest";
            }

            public String getDataspaceName() {
                return "public";
            }

            public String getZQTopicForProducingZLQueryLog() {
                return null;
            }
        });
        BeanUtil.register("MMBean-RT", new CommonBeanImpl());
        Scheduler.addListener(new ScheduleMonitorListener());
        ZCLStartup startup = new ZCLStartup();
        // create() gets null as its argument, the same as in QueueTestHome.startup.
        startup.create(null);
        startup.start();
        // Published after start(), because queue consumers start only on this message, as
        // QueueSetupTest shows.
        Messenger.publish("startupNotification", "started");
        return null;
    }
}
