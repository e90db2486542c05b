/*
 * Holds per-thread method-monitoring settings plus process-wide flags. The static initializer
 * reads the production flag and, outside production, loads the monitor property file to decide
 * whether client-side output is enabled. Each HTTP request or scheduled job replaces the thread's
 * MonitoringConfigurations through one of the setProperties overloads, built from _mm cookies or
 * from configured schedule constraints, and isMonitorRequest reads it back. A thread that never
 * calls setProperties sees a default MonitoringConfigurations from the initial supplier.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.methodmonitor.client.consumer.MMConsumerType;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodTracker;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;
import com.zoho.commons.methodmonitor.client.tracker.transactiontracker.TransactionMonitor;
import com.zoho.conf.Configuration;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;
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

    /**
     * Set only by the static initializer, and only when not in production.
     */
    private static boolean clientSideEnable = false;
    private static boolean production = false;
    private static boolean isTrackerInstanceLoaded;

    public static final ThreadLocal<MonitoringConfigurations> MONITORINGCONFIGURATIONS;

    static {
        production = Configuration.getBoolean("production");
        if (!production) {
            Properties property = new Properties();
            // A missing or unreadable file is logged and leaves the properties empty, so
            // output.mode is null and client-side output stays off.
            try (FileInputStream file = new FileInputStream(MethodMonitorConfigurationUtil.MM_PROPERTYFILE)) {
                property.load(file);
            } catch (FileNotFoundException e) {
            	LOGGER.log(Level.SEVERE, "Exception ", e);
            } catch (IOException e) {
            	LOGGER.log(Level.SEVERE, "Exception ", e);
            }
            String outputMode = property.getProperty("output.mode");
            if ("prestige".equals(outputMode) && Configuration.getBoolean("prestigeEnabled")) {

                setClientSideEnable(true);
            }
        }
        // withInitial gives each thread its own default object on first get, so isMonitorRequest
        // never sees null even before setProperties has run on that thread.
        MONITORINGCONFIGURATIONS = ThreadLocal.withInitial(() -> new MonitoringConfigurations());
    }

    public static void setProperties(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // A fresh object per request means settings from the thread's previous request never carry
        // over into this one.
        MonitoringConfigurations mmProperties = new MonitoringConfigurations();
        try {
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
                    if (cookieName.equals("_mm_enable")) {
                    	// Monitoring needs both a true cookie value and a URI that passes
                    	// isMonitoringRequired; Boolean.valueOf treats anything other than
                    	// case-insensitive true as false. When off, the loop stops, so later
                    	// cookies are not read, while settings from earlier cookies stay in the
                    	// object.
                    	mmProperties.setMonitorRequest(Boolean.valueOf(ck.getValue()) && isMonitoringRequired(request.getRequestURI()));
                        if (!mmProperties.isMonitorRequest()) {
                            break;
                        }
                    } else {
                        if (cookieName.equals("_mm_classList")) {
                            classListStr = ck.getValue();
                            if (!classListStr.isEmpty()) {//To track class by class
                            	// Splits on commas without trimming, so a value of a.B, c.D yields
                            	// the entries a.B and " c.D" with its leading space.
                            	mmProperties.setClassList(Arrays.asList(classListStr.split(",")));
                            }
                        } else if (cookieName.equals("_mm_packageList")) {
                            packageListStr = ck.getValue();
                            if (!packageListStr.isEmpty()) {//To track package by package
                            	mmProperties.setPackageList(Arrays.asList(packageListStr.split(",")));
                            }
                        } else if (cookieName.equals("_mm_timeConstraint")) {
                            timeConstraint = ck.getValue();
                        } else if (cookieName.equals("_mm_levelConstraint")) {
                            levelConstraint = ck.getValue();
                        } else if (cookieName.equals("_mm_consumer")) {
                            MMConsumerType type = MMConsumerType.fromCookieValue(ck.getValue());
                            // An unrecognised non-empty consumer value is only logged; a null or
                            // empty value is ignored silently.
                            if (type != null) {
                                mmProperties.setExternalConsumer(type);
                            } else if (ck.getValue() != null && !ck.getValue().isEmpty()) {
                              LOGGER.log(Level.WARNING, "Unknown _mm_consumer value: {0}", ck.getValue());
                            }
                        } else if (cookieName.equals("_mm_context")) {
                            mmProperties.setConsumerContext(ck.getValue());
                        }
                    }
                }
                
                // Time and level limits apply only to depth-based tracking, when neither a class
                // nor a package list was given; for example _mm_timeConstraint=500 with no lists
                // sets the time constraint to 500. A non-numeric value throws
                // NumberFormatException, which the catch logs, and the partly filled settings are
                // still stored below.
                if(mmProperties.isMonitorRequest()) {
                	if(classListStr.isEmpty() && packageListStr.isEmpty()) { //To track depth base
               		 	if(!timeConstraint.isEmpty()) {
               		 		mmProperties.setTimeConstraint(Long.parseLong(timeConstraint));
               		 	}
               		 	if(!levelConstraint.isEmpty()) {
               		 		mmProperties.setLevelConstraint(Long.parseLong(levelConstraint));
               		 	}
                	}
                }
            }
            
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception ",e);
        }
        // Runs even after a caught exception, so the thread always holds this request's settings,
        // partial or complete.
        MONITORINGCONFIGURATIONS.set(mmProperties);
    }

	/**
	 * Runs once, guarded by the flag under the class lock, so concurrent first requests wait for
	 * the trackers. The method tracker is created only when method or memory
	 * tracking is on; the query and transaction monitors are always created.
	 */
	public static synchronized void loadTrackerInstances() {
		if(!isTrackerInstanceLoaded) {
			if(MethodMonitorConfigurationUtil.isMethodTrackingEnabled() || MethodMonitorConfigurationUtil.isMemoryTrackingEnabled()) { // Method Tracker
				MethodTracker.createInstance();
			}
			QueryMonitor.createInstance(); // Query tracker
            TransactionMonitor.createInstance(); // Transaction monitor
            isTrackerInstanceLoaded = true;
		}
	}

    /**
     * Scheduled jobs are always monitored; the configured class and package lists are copied only
     * when non-null and non-empty, and no time or level constraint is set.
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
     *  Check this request is need to monitor or not ?
     * @param requestUri to monitor this request is needed or not.
     * @return true is need to monitor or false is not need to monitor
     */
    public static boolean isMonitoringRequired(String requestUri) {
        // A URI whose last dot lies fewer than seven characters from the end is not monitored: for
        // /a/app.js, length 9 minus dot index 6 gives 3, so false. The dot may be in any segment,
        // so /v1.2/x (7 minus 3 gives 4) is also skipped.
        int totalLength = requestUri.length();
        int dotPosition = requestUri.lastIndexOf('.');
        if((totalLength - dotPosition) < 7 && dotPosition != -1) {
        	return false;
        }
        // Otherwise any configured exclude pattern that matches the whole URI disables monitoring;
        // a URI passing both checks is monitored.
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
    
    public static boolean isMonitorRequest() {
    	return MONITORINGCONFIGURATIONS.get().isMonitorRequest();
    }
}
