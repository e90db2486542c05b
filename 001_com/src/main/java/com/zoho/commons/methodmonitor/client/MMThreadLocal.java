/*
 * Keeps method monitoring settings per thread in a ThreadLocal of MonitoringConfigurations, filled
 * either from a request's _mm cookies or, for a scheduled job, from
 * MethodMonitorConfigurationUtil. Each setProperties call builds a fresh configuration and
 * replaces the thread's current one, and isMonitorRequest reads it back. A thread that never
 * called either setter gets a new default configuration whose monitor flag is false. Class loading
 * reads the production flag and, outside production, a properties file that decides the
 * client-side flag; loadTrackerInstances creates the tracker instances once.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodTracker;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;
import com.zoho.commons.methodmonitor.client.tracker.transactiontracker.TransactionMonitor;
import com.zoho.conf.Configuration;
import com.zoho.scheduler.ScheduleJob;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds the per-thread method monitoring configuration, set from request
 * cookies or for scheduled jobs.
 */
public class MMThreadLocal {
    
    private static final Logger LOGGER = Logger.getLogger(MMThreadLocal.class.getName());
    private static boolean clientSideEnable = false;
    private static boolean production = false;
    /**
     * Becomes true after the first loadTrackerInstances call, so later calls create nothing.
     */
    private static boolean isTrackerInstanceLoaded = false;

    public static final ThreadLocal<Boolean> SKIPDATAMODIFICATIONINTERCEPTOR = ThreadLocal.withInitial(() -> false);
    /**
     * The default is built the first time a thread calls get without a prior set, and its
     * constructor records that thread's start time and allocated bytes.
     */
    public static final ThreadLocal<MonitoringConfigurations> MONITORINGCONFIGURATIONS = ThreadLocal
            .withInitial(() -> new MonitoringConfigurations());

    static{
        production = Configuration.getBoolean("production");

        if (!production) { // loading mmconfurations only when it is not production
            // If the file is missing or unreadable the error is only logged, property stays empty,
            // output.mode reads as null and the client-side flag stays false.
            Properties property = new Properties();
            try (FileInputStream file = new FileInputStream(MethodMonitorConfigurationUtil.MM_PROPERTYFILE)) {
                property.load(file);
               
            } catch (FileNotFoundException e) {
                LOGGER.log(Level.SEVERE, "Exception ", e);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception ", e);
            }
    
            String outputMode = property.getProperty("output.mode");
    
            if ("prestige".equals(outputMode) && Configuration.getBoolean("prestigeEnabled") == true) {
    
                MMThreadLocal.setClientSideEnable(true);
    
            }
        }
        
    }

    /**
     * This method is used to set the properties and profile from cookies
     */
    public static void setProperties(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        MonitoringConfigurations mmProperties = new MonitoringConfigurations();
        try {

            String classListStr = "";
            String packageListStr = "";
            String timeConstraint = "";
            String levelConstraint = "";

            /** Here the properties are set from cookie */
            if (cookies != null) {
                for (Cookie ck : cookies) {
                    String cookieName = ck.getName();

                    if (cookieName.startsWith("_mm")) {
                        /* if _mm_enable is False, then not want to look for remaining cookie values of _mm */
                        if (cookieName.equals("_mm_enable")) {
                            // Monitoring is on only if the cookie says true and the URI passes
                            // isMonitoringRequired; when off, the loop stops, so _mm cookies after
                            // this one are ignored while lists already read from earlier cookies
                            // stay in the configuration.
                            mmProperties.setMonitorRequest(Boolean.valueOf(ck.getValue()) && isMonitoringRequired(request.getRequestURI()));
                            if (!mmProperties.isMonitorRequest()) {
                                break;
                            }
                        } else if (cookieName.equals("_mm_classList")) {
                            classListStr = ck.getValue();
                            if (!classListStr.isEmpty()) {
                                // The comma split keeps the given order, e.g. "a.B,c.D" gives
                                // [a.B, c.D].
                                mmProperties.setClassList(Arrays.asList(classListStr.split(",")));
                            }
                        } else if (cookieName.equals("_mm_packageList")) {
                            packageListStr = ck.getValue();
                            if (!packageListStr.isEmpty()) {
                                mmProperties.setPackageList(Arrays.asList(packageListStr.split(",")));
                            }
                        } else if (cookieName.equals("_mm_timeConstraint")) {
                            timeConstraint = ck.getValue();
                        } else if (cookieName.equals("_mm_levelConstraint")) {
                            levelConstraint = ck.getValue();
                        }
                    }

                }
                /** Time and level constraints apply only when no class or package list is given */
                if (mmProperties.isMonitorRequest() && classListStr.isEmpty() && packageListStr.isEmpty()) {
                    if (!timeConstraint.isEmpty()) {
                        mmProperties.setTimeConstraint(Long.parseLong(timeConstraint)); 
                    }
                    if (!levelConstraint.isEmpty()) {
                        mmProperties.setLevelConstraint(Long.parseLong(levelConstraint));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception ", e);
        }
        // Runs on every path, including no cookies or a caught exception, so the thread's previous
        // configuration is always replaced.
        MONITORINGCONFIGURATIONS.set(mmProperties);
    }

    public static void loadTrackerInstances () {
        if (!isTrackerInstanceLoaded) {
            // The method tracker is created only when method or memory tracking is enabled; query
            // and transaction monitors are created in every case.
            if (MethodMonitorConfigurationUtil.isMethodTrackingEnabled() || MethodMonitorConfigurationUtil.isMemoryTrackingEnabled()) {
                MethodTracker.createInstance();
            }
            QueryMonitor.createInstance();
            TransactionMonitor.createInstance();
            isTrackerInstanceLoaded = true;
        }
    }

    public static void setProperties(ScheduleJob scheduleJob) {
        MonitoringConfigurations mmProperties = new MonitoringConfigurations();
        // Scheduled work is always monitored; lists come from MethodMonitorConfigurationUtil only
        // when non-null and non-empty, and time and level constraints keep their defaults.
        mmProperties.setMonitorRequest(true);
        if (MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList() != null && !MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList().isEmpty()) {
            mmProperties.setClassList(MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList());
        }
        if (MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList() != null && !MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList().isEmpty()) {
            mmProperties.setPackageList(MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList());
        }
        MONITORINGCONFIGURATIONS.set(mmProperties);
    }

    public static boolean isMonitoringRequired(String requestUri) {
        int totalLength = requestUri.length();
        int dotPosition = requestUri.lastIndexOf('.');
        // Accepts a URI only when at least six characters follow its last dot, or it has no dot
        // and is at least six long, and it is not /endpoint, a /_app/health path or an /admin/
        // path. E.g. "/app/main.js" (length 12, dot at 9, 12-9=3) is skipped, while "/api/users"
        // (length 10, no dot, 10+1=11) is monitored.
        if ((totalLength - dotPosition) >= 7 && !requestUri.equals("/endpoint") && !requestUri.contains("/_app/health") && !requestUri.contains("/admin/")) {
            return true;
        }
        return false;
    }

    public static boolean isClientSideEnable() {
        return clientSideEnable;
    }

    /**
     * Only called from the static initializer, so the flag can change only when the class loads.
     */
    private static void setClientSideEnable(boolean clientSideEnable) {
        MMThreadLocal.clientSideEnable = clientSideEnable;
    }

    public static boolean isProduction() {
        return production;
    }

    public static boolean isMonitorRequest() {
        return MONITORINGCONFIGURATIONS.get().isMonitorRequest();
    }

}
