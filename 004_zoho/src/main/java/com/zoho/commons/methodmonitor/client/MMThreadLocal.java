/*
 * Holds per-thread method-monitoring settings and process-wide flags. A static block reads the
 * production flag and, outside production, loads the monitor property file to decide whether
 * client-side (prestige) output is on. Each incoming HTTP request or scheduled job calls one of
 * the setProperties overloads to replace this thread's MonitoringConfigurations, which later code
 * reads through MONITORINGCONFIGURATIONS or isMonitorRequest. loadTrackerInstances creates the
 * tracker instances on its first call.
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
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class MMThreadLocal {

    private static final Logger LOGGER = Logger.getLogger(MMThreadLocal.class.getName());

    private static boolean clientSideEnable = false;
    private static boolean production = false;
    /**
     * Set after the first loadTrackerInstances call, so later calls do nothing.
     */
    private static boolean isTrackerInstanceLoaded;


	public static final ThreadLocal<Boolean> SKIPDATAMODIFICATIONINTERCEPTOR = ThreadLocal.withInitial(() ->false);
    /**
     * Each thread starts with a default MonitoringConfigurations until setProperties replaces it;
     * a pooled thread keeps whatever value was last set on it.
     */
    public static final ThreadLocal<MonitoringConfigurations> MONITORINGCONFIGURATIONS = ThreadLocal.withInitial(() -> new MonitoringConfigurations());

    static {
        production = Configuration.getBoolean("production");
        // Outside production, a missing or unreadable property file is only logged; the empty
        // Properties then yields a null output mode, so client-side output stays off.
        if(!production) {
            Properties property = new Properties();
            try(FileInputStream file = new FileInputStream(MethodMonitorConfigurationUtil.MM_PROPERTYFILE) ){
                property.load(file);
            } catch (FileNotFoundException e) {
                LOGGER.log(Level.SEVERE, "Exception ", e);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception ", e);
            }
            String outputMode = property.getProperty("output.mode");
            // Client-side output needs both output.mode=prestige in the file and the
            // prestigeEnabled configuration flag.
            if ("prestige".equals(outputMode) && Configuration.getBoolean("prestigeEnabled")) {
                setClientSideEnable(true);
            }
        }
    }

    /**
     * Builds a fresh configuration from cookies whose names start with _mm and stores it for this
     * thread even when parsing fails, so a previous request's settings never carry over.
     */
    public static void setProperties(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        MonitoringConfigurations mmProperties = new MonitoringConfigurations();
        try {
            String classListStr = "";
            String packageListStr = "";
            String timeConstraint = "";
            String levelConstraint = "";
            if (cookies != null) {
                for (Cookie ck : cookies) {
                    String cookieName = ck.getName();
                    if (cookieName.startsWith("_mm")) {
                        if (cookieName.equals("_mm_enable")) {
                            // Monitoring is on only if the cookie says true and the URI passes
                            // isMonitoringRequired. Once it is off the loop stops, so later
                            // cookies are ignored, while ones read before it are already applied.
                            mmProperties.setMonitorRequest(Boolean.valueOf(ck.getValue()) && isMonitoringRequired(request.getRequestURI()));
                            if (!mmProperties.isMonitorRequest()) {
                                break;
                            }
                        } else if (cookieName.equals("_mm_classList")) {
                            classListStr = ck.getValue();
                            if (!classListStr.isEmpty()) {
                                // A value such as "A,B" becomes the list [A, B]; spaces around
                                // names are kept.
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
                // Time and level limits apply only when monitoring is on and neither a class nor a
                // package list was given; for example, _mm_timeConstraint=500 with no lists sets
                // the time limit to 500.
                if (mmProperties.isMonitorRequest() && classListStr.isEmpty() && packageListStr.isEmpty()) {
                    if (!timeConstraint.isEmpty()) {
                        // A non-numeric value throws here and is logged by the catch, leaving the
                        // level limit unset, but the configuration is still stored below.
                        mmProperties.setTimeConstraint(Long.parseLong(timeConstraint));
                    }
                    if (!levelConstraint.isEmpty()) {
                        mmProperties.setLevelConstraint(Long.parseLong(levelConstraint));
                    }
                }
            }
        } catch(Exception exp) {
            LOGGER.log(Level.SEVERE , "Exception ",exp);
        }
        MONITORINGCONFIGURATIONS.set(mmProperties);
    }


    /**
     * The method tracker is created only when method or memory tracking is enabled, while the
     * query and transaction monitors are created on every first call; the flag is set after all of
     * them.
     */
    public static void loadTrackerInstances(){
        if(!isTrackerInstanceLoaded) {
            if(MethodMonitorConfigurationUtil.isMethodTrackingEnabled() || MethodMonitorConfigurationUtil.isMemoryTrackingEnabled()) {
                MethodTracker.createInstance();
            }
            QueryMonitor.createInstance();
            TransactionMonitor.createInstance();
            isTrackerInstanceLoaded = true;
        }
    }

    /**
     * Scheduled jobs are always monitored. Class and package lists come from the schedule settings
     * and stay at their defaults when those are null or empty.
     */
    public static void setProperties(ScheduleJob scheduleJob) {
        MonitoringConfigurations mmProperties = new MonitoringConfigurations();
        mmProperties.setMonitorRequest(true);
        if(MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList() != null && !MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList().isEmpty()) {
            mmProperties.setClassList(MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList());
        }
        if(MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList() != null && !MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList().isEmpty()) {
            mmProperties.setPackageList(MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList());
        }
        MONITORINGCONFIGURATIONS.set(mmProperties);
    }

    /**
     * Rejects URIs that end in a short extension, judged by the distance from the last dot to the
     * end. For /app/main.js the length is 12 and the dot is at 9, so 3 < 7 and monitoring is
     * skipped. With no dot, lastIndexOf gives -1, so only URIs of five characters or fewer are
     * rejected.
     */
    public static boolean isMonitoringRequired(String requestUri) {
        int totalLength = requestUri.length();
        int dotPosition = requestUri.lastIndexOf('.'); //no i18n
        if(totalLength - dotPosition < 7){
            return false; // URI ends in a short file extension
        }
        // Each pattern must match the whole URI, because matches() is used rather than find().
        for (Pattern pattern : MethodMonitorConfigurationUtil.getUriExcludePatterList()) {
            if (pattern.matcher(requestUri).matches()) {
                return false;
            }
        }
        return true;
    }


    public static boolean isClientSideEnable() {
        return clientSideEnable;
    }

    private static void setClientSideEnable(boolean clientSideEnable) {
        MMThreadLocal.clientSideEnable = clientSideEnable;
    }

    public static boolean isProduction() {
        return production;
    }

    /**
     * Reads this thread's configuration; on a thread where setProperties was never called, this is
     * the default instance.
     */
    public static boolean isMonitorRequest(){
        return MONITORINGCONFIGURATIONS.get().isMonitorRequest();
    }
}
