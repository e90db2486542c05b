/*
 * Holds the per-thread MonitoringConfigurations that decide whether, and how narrowly, the current
 * request or scheduled job is monitored, plus process-wide flags read once at class load. The
 * static initializer reads the "production" setting and, outside production, the method-monitor
 * property file to decide client-side mode. Request entry points call
 * setProperties(HttpServletRequest), which builds the settings from "_mm" cookies, and scheduler
 * entry points call setProperties(ScheduleJob), which builds them from the configured schedule
 * lists. Both replace the thread's current value, which isMonitorRequest then reads.
 * loadTrackerInstances creates the tracker singletons once per class load.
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

/**
 * Contains thread local settings
 */
public class MMThreadLocal {

    private static final Logger LOGGER = Logger.getLogger(MMThreadLocal.class.getName());

    /**
     * Only the static initializer turns this on, so it stays false in production.
     */
    private static boolean clientSideEnable = false;

    private static boolean production = false;

    /**
     * Set after the first loadTrackerInstances call so later calls create nothing.
     */
    private static boolean isTrackerInstanceLoaded;

    /**
     * Flag to Skip Data Modification Interceptor
     */
    public static final ThreadLocal<Boolean> SKIPDATAMODIFICATIONINTERCEPTOR = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Assigned at the end of the static block; a thread that never called setProperties gets a
     * fresh default MonitoringConfigurations.
     */
    public static final ThreadLocal<MonitoringConfigurations> MONITORINGCONFIGURATIONS;

    static {
        production = Configuration.getBoolean("production");
        if (!production) {
            Properties property = new Properties();
            // If the file cannot be read, the exception is logged and the properties stay empty,
            // so output.mode is null and client-side mode stays off.
            try (FileInputStream file = new FileInputStream(MethodMonitorConfigurationUtil.MM_PROPERTYFILE);) {
                property.load(file);
            }
            catch (FileNotFoundException e) {
                LOGGER.log(Level.SEVERE, "Exception ", e);
            }
            catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception ", e);
            }
            String outputMode = property.getProperty("output.mode");
            // Putting the constant first means a missing output.mode gives false instead of an
            // exception.
            if ("prestige".equals(outputMode)) {
                if (Configuration.getBoolean("prestigeEnabled")) {
                    setClientSideEnable(true);
                }
            }
        }

        MONITORINGCONFIGURATIONS = ThreadLocal.withInitial(() -> new MonitoringConfigurations());
    }

    /**
     * Sets monitoring properties as threadLocal using servlet request
     *
     * @param request HttpServletRequest object
     */
    public static void setProperties(HttpServletRequest request) {
        // getCookies can return null when the request has no cookies, which the check below
        // handles.
        Cookie[] cookies = request.getCookies();
        MonitoringConfigurations mmProperties = new MonitoringConfigurations();
        try {
            final String cookieEnable = "_mm_enable";
            final String cookieClassLists = "_mm_classList";
            final String cookiePackageList = "_mm_packageList";
            final String cookieTimeConstaint = "_mm_timeConstraint";
            final String cookieLevelConstraint = "_mm_levelConstraint";
            // Empty strings stand for an absent cookie, so the isEmpty checks after the loop work
            // whether or not a cookie was sent.
            String classListStr = "";
            String packageListStr = "";
            String timeConstraint = "";
            String levelConstraint = "";
            if (cookies != null) {
                for (Cookie ck : cookies) {
                    String cookieName = ck.getName();
                    if (!cookieName.startsWith("_mm")) {
                        continue;
                    }
                    if (cookieName.equals(cookieEnable)) {
                        // Boolean.valueOf is true only for "true", ignoring case, and the URI must
                        // also pass isMonitoringRequired. When the result is false the loop stops,
                        // so later cookies are ignored but earlier ones stay applied; for example,
                        // cookies [_mm_classList=a.B, _mm_enable=false] leave the class list set
                        // and monitoring off.
                        mmProperties.setMonitorRequest(Boolean.valueOf(ck.getValue()) && isMonitoringRequired(request.getRequestURI()));
                        if (!mmProperties.isMonitorRequest()) {
                            break;
                        }
                        continue;
                    }
                    else if (cookieName.equals(cookieClassLists)) {
                        classListStr = ck.getValue();
                        if (!classListStr.isEmpty()) {
                            // Split on commas with no trimming, so "a.B,c.D" gives ["a.B", "c.D"],
                            // and "a.B, c.D" keeps a leading space on the second entry.
                            mmProperties.setClassList(Arrays.asList(classListStr.split(",")));
                        }
                        continue;
                    }
                    else if (cookieName.equals(cookiePackageList)) {
                        packageListStr = ck.getValue();
                        if (!packageListStr.isEmpty()) {
                            mmProperties.setPackageList(Arrays.asList(packageListStr.split(",")));
                        }
                        continue;
                    }
                    else if (cookieName.equals(cookieTimeConstaint)) {
                        timeConstraint = ck.getValue();
                        continue;
                    }
                    else if (cookieName.equals(cookieLevelConstraint)) {
                        levelConstraint = ck.getValue();
                        continue;
                    }

                }
                // Time and level limits apply only to a monitored request with no class or package
                // list. A non-numeric value makes parseLong throw, which is logged below, and the
                // settings built so far are still stored.
                if (mmProperties.isMonitorRequest() && classListStr.isEmpty() && packageListStr.isEmpty()) {
                    if (!timeConstraint.isEmpty()) {
                        mmProperties.setTimeConstraint(Long.parseLong(timeConstraint));
                    }
                    if (!levelConstraint.isEmpty()) {
                        mmProperties.setLevelConstraint(Long.parseLong(levelConstraint));
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception ", e);
        }
        // Always runs, even after an exception, so a pooled thread never keeps settings from an
        // earlier request.
        MONITORINGCONFIGURATIONS.set(mmProperties);
    }

    public static void loadTrackerInstances() {
        if(!isTrackerInstanceLoaded) {
            // MethodTracker is created only when method or memory tracking is enabled, while the
            // query and transaction monitors are always created.
            if (MethodMonitorConfigurationUtil.isMethodTrackingEnabled() || MethodMonitorConfigurationUtil.isMemoryTrackingEnabled()) {
                MethodTracker.createInstance();
            }
            QueryMonitor.createInstance();
            TransactionMonitor.createInstance();
            isTrackerInstanceLoaded = true;
        }
    }

    /**
     * Sets monitoring properties as threadLocal using scheduleJob object
     *
     * @param scheduleJob ScheduleJob
     */
    public static void setProperties(ScheduleJob scheduleJob) {
        // Scheduled jobs are always monitored, and the scheduleJob argument itself is not read.
        MonitoringConfigurations mmProperties = new MonitoringConfigurations();
        mmProperties.setMonitorRequest(true);
        // Each list is applied only when it is non-null and non-empty, so otherwise no class or
        // package limit is set.
        if (MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList() != null && !MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList().isEmpty()) {
            mmProperties.setClassList(MethodMonitorConfigurationUtil.getMmScheduleConstraintClassList());
        }
        if (MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList() != null && !MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList().isEmpty()) {
            mmProperties.setPackageList(MethodMonitorConfigurationUtil.getMmScheduleConstraintPackageList());
        }
        MONITORINGCONFIGURATIONS.set(mmProperties);
    }

    /**
     * Rejects a URI whose last dot falls within its final six characters, as for a file extension,
     * and a URI matching any exclude pattern in full. For "/js/app.min.js" the length is 14 and
     * the last dot is at 11, so 3 < 7 gives false. With no dot, lastIndexOf is -1, so only URIs
     * shorter than 6 characters are rejected.
     */
    public static boolean isMonitoringRequired(String requestUri) {

        int totalLength = requestUri.length();
        int dotPosition = requestUri.lastIndexOf('.');
        if (totalLength - dotPosition < 7) {
            return false;
        }
        for(Pattern pattern : MethodMonitorConfigurationUtil.getUriExcludePatterList()) {
            if(pattern.matcher(requestUri).matches()) {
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
     * To check whether current request need to be monitored.
     *
     * @return boolean, true if required
     */

    public static boolean isMonitorRequest() {
        // Reads the settings stored on this thread, or a default instance's value if none was set.
        return MONITORINGCONFIGURATIONS.get().isMonitorRequest();
    }

}
