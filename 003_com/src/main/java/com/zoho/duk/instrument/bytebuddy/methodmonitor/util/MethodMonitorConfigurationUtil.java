/*
 * Reads methodmonitor.properties once into static sets, lists and TTLs, which the instrumentation
 * matchers and getters then read. loadStaticProperties must run first: until a file has been
 * loaded, the sets stay null, so both matchers return false and the list getters return null. The
 * tracking flags come from the caller rather than from the file. After a successful load or a
 * missing file, later calls return at once.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.bytebuddy.description.type.TypeDescription;

public class MethodMonitorConfigurationUtil {

    private static final Logger LOGGER = Logger.getLogger(MethodMonitorConfigurationUtil.class.getName());
    /**
     * Set true after a successful load or when the file is absent; it stays false after an
     * IOException, so a later call tries again.
     */
    public static boolean isPropertiesLoaded = false;
    /**
     * Resolved against the working directory's parent: with user.dir /opt/app/bin it becomes
     * /opt/app/bin/../tomcat/webapps/ROOT/WEB-INF/conf/ZCL/methodmonitor.properties.
     */
    public static final String MM_PROPERTYFILE =
            System.getProperty("user.dir") + "/../tomcat/webapps/ROOT/WEB-INF/conf/ZCL/methodmonitor.properties";

    /**
     * Entries must be slash-separated names such as com/foo/Bar, because the matchers convert dots
     * to slashes before comparing.
     */
    private static Set<String> includedClassesSet = null;
    private static Set<String> excludedClassesSet = null;
    private static Set<String> excludedPackagesSet = null;
    private static Set<String> includedPackagesSet = null;
    private static Set<String> cacheClassesSet = null;
    private static Set<String> insightsExcludePackagesSet = null;
    private static Set<String> insightsExcludeClassesSet = null;

    /**
     * Unmodifiable view over the same list that fills cacheClassesSet: the set answers
     * isCacheClass, and the list serves ordered reads.
     */
    private static List<String> cacheClasses = null;
    /**
     * Unlike the sets, these stay null when their key is missing from the file.
     */
    private static List<String> mmScheduleConstraintClassList;
    private static List<String> mmScheduleConstraintPackageList;

    private static boolean isMethodTrackingEnabled;
    private static boolean isQueryTrackingEnabled;
    private static boolean isMemoryTrackingEnabled;
    private static boolean isCacheTrackingEnabled;

    /**
     * Each comma-separated piece is compiled as its own regex; the list stays null when no file
     * exists.
     */
    private static List<Pattern> uriExcludePatterList;
    private static String stratusBucketDataSpace;
    /**
     * These defaults survive when the file or its key is missing.
     */
    private static long ttlForStratusInSeconds = 604800; // 7 days default
    private static long ttlForStratusQueryViewInSeconds = 86400; // 1 day default

    public static void loadStaticProperties(
            boolean isMethodTrackingEnabled,
            boolean isMemoryTrackingEnabled,
            boolean isQueryTrackingEnabled,
            boolean isCacheTrackingEnabled) {

        try {
            if (isPropertiesLoaded) {
                return;
            }

            // Stored before the file check, so they apply even without a file; calls made after
            // loading return early and cannot change them.
            MethodMonitorConfigurationUtil.isMethodTrackingEnabled = isMethodTrackingEnabled;
            MethodMonitorConfigurationUtil.isMemoryTrackingEnabled = isMemoryTrackingEnabled;
            MethodMonitorConfigurationUtil.isQueryTrackingEnabled = isQueryTrackingEnabled;
            MethodMonitorConfigurationUtil.isCacheTrackingEnabled = isCacheTrackingEnabled;

            Properties properties = new Properties();
            File propertyFile = new File(MM_PROPERTYFILE);

            // With no file, the class is still marked loaded while every set stays null, so
            // isInstrumentationNeeded then always returns false.
            if (propertyFile.exists()) {
                try (FileInputStream file = new FileInputStream(MM_PROPERTYFILE)) {
                    properties.load(file);
                }
                String excludedPackageStr = properties.getProperty("instrument.exclude.package.list");
                String excludedClassStr = properties.getProperty("instrument.exclude.class.list");
                String includedClassesStr = properties.getProperty("instrument.include.class.list");
                String includedPackagesStr = properties.getProperty("instrument.include.package.list");
                String cacheClassStr = properties.getProperty("instrument.cache.class.list");
                String insightsExcludePackageStr = properties.getProperty("insights.exclude.package.list");
                String insightsExcludeClassStr = properties.getProperty("insights.exclude.class.list");
                stratusBucketDataSpace = properties.getProperty("stratus.bucket.dataspace");
                String uriExcludePatternStr = properties.getProperty("uri.exclude.pattern");
                // split does not trim: "a, b" yields "a" and " b", with a leading space that must
                // then match exactly.
                uriExcludePatterList = (uriExcludePatternStr != null)
                        ? Arrays.stream(uriExcludePatternStr.split(",")).map(Pattern::compile).collect(Collectors.toList())
                        : new ArrayList<>();

                if (excludedPackageStr != null && !excludedPackageStr.isEmpty()) {
                    excludedPackagesSet = new HashSet<>(Arrays.asList(excludedPackageStr.split(",")));
                } else {
                    excludedPackagesSet = new HashSet<>();
                }

                includedPackagesSet = (includedPackagesStr != null)
                        ? new HashSet<>(Arrays.asList(includedPackagesStr.split(","))) : new HashSet<>();
                includedClassesSet = (includedClassesStr != null)
                        ? new HashSet<>(Arrays.asList(includedClassesStr.split(","))) : new HashSet<>();
                excludedClassesSet = (excludedClassStr != null)
                        ? new HashSet<>(Arrays.asList(excludedClassStr.split(","))) : new HashSet<>();

                // ✅ Cache class setup
                List<String> cacheClassList = (cacheClassStr != null)
                        ? Arrays.asList(cacheClassStr.split(",")) : Collections.emptyList();
                cacheClassesSet = new HashSet<>(cacheClassList);
                cacheClasses = Collections.unmodifiableList(cacheClassList);

                // ✅ Insights exclusions
                if (insightsExcludePackageStr != null && !insightsExcludePackageStr.isEmpty()) {
                    insightsExcludePackagesSet = new HashSet<>(Arrays.asList(insightsExcludePackageStr.split(",")));
                } else {
                    insightsExcludePackagesSet = new HashSet<>();
                }

                if (insightsExcludeClassStr != null && !insightsExcludeClassStr.isEmpty()) {
                    insightsExcludeClassesSet = new HashSet<>(Arrays.asList(insightsExcludeClassStr.split(",")));
                } else {
                    insightsExcludeClassesSet = new HashSet<>();
                }

                // Marked loaded before the schedule and TTL keys are parsed.
                isPropertiesLoaded = true;

                // Schedule constraints and Stratus TTLs
                String mmScheduleConstraintClassStr = properties.getProperty("mm.schedule.constraint.class.list");
                String mmScheduleConstraintPackageStr = properties.getProperty("mm.schedule.constraint.package.list");
                mmScheduleConstraintClassList =
                        (mmScheduleConstraintClassStr != null) ? Arrays.asList(mmScheduleConstraintClassStr.split(",")) : null;
                mmScheduleConstraintPackageList =
                        (mmScheduleConstraintPackageStr != null) ? Arrays.asList(mmScheduleConstraintPackageStr.split(",")) : null;
                // A missing key falls back to the current value as a string: no
                // stratus.ttl.seconds gives "604800", which parses back to 604800.
                ttlForStratusInSeconds = Long.parseLong(properties.getProperty("stratus.ttl.seconds", String.valueOf(ttlForStratusInSeconds)));
                ttlForStratusQueryViewInSeconds = Long.parseLong(properties.getProperty("stratus.queryview.ttl.seconds", String.valueOf(ttlForStratusQueryViewInSeconds)));
                LOGGER.log(Level.SEVERE, "Properties File loaded for MethodMonitor");
            } else {
                isPropertiesLoaded = true;
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "[ZCL] :: Exception while loading properties ", e);
        }
    }

    /**
     * Exclusions are checked before inclusions, so they win. For com.a.b.C the name is com/a/b/C;
     * with excluded package com/a and included class com/a/b/C, the result is false. Matching is a
     * plain startsWith, so com/a also matches com/abc/X.
     */
    public static boolean isInstrumentationNeeded(TypeDescription typeDescription) {
        String className = typeDescription.getName().replace('.', '/');

        // Null sets mean nothing was loaded, so no class is instrumented.
        if (includedClassesSet == null || excludedClassesSet == null
                || includedPackagesSet == null || excludedPackagesSet == null) {
            return false;
        }

        if (excludedClassesSet.contains(className)) {
            return false;
        }
        for (String excludedPkg : excludedPackagesSet) {
            if (className.startsWith(excludedPkg)) {
                return false;
            }
        }

        if (includedClassesSet.contains(className)) {
            return true;
        }
        for (String includedPkg : includedPackagesSet) {
            if (className.startsWith(includedPkg)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMethodTrackingEnabled() {
        return isMethodTrackingEnabled;
    }

    public static boolean isQueryTrackingEnabled() {
        return isQueryTrackingEnabled;
    }

    public static boolean isMemoryTrackingEnabled() {
        return isMemoryTrackingEnabled;
    }

    public static boolean isCacheTrackingEnabled() {
        return isCacheTrackingEnabled;
    }

    /**
     * Null when the key is absent or no file was loaded.
     */
    public static List<String> getMmScheduleConstraintClassList() {
        return mmScheduleConstraintClassList;
    }

    public static List<String> getMmScheduleConstraintPackageList() {
        return mmScheduleConstraintPackageList;
    }

    public static List<String> getCacheClassList() {
        return cacheClasses; // returns unmodifiable list
    }

    /**
     * The name is compared exactly as given, with no dot-to-slash conversion, and gives false
     * before a load.
     */
    public static boolean isCacheClass(String className) {
        return cacheClassesSet != null && cacheClassesSet.contains(className);
    }
    /**
     * Returns true when the class falls under the insights exclusions. It uses the same slash-name
     * exact and prefix matching as isInstrumentationNeeded and returns false before a load.
     */
    public static boolean isInsightsSkippableInstrumentationNeeded(TypeDescription typeDescription) {
        String className = typeDescription.getName().replace('.', '/');

        if (insightsExcludeClassesSet == null || insightsExcludePackagesSet == null) {
            return false;
        }

        if (insightsExcludeClassesSet.contains(className)) {
            return true;
        }

        for (String excludePkg : insightsExcludePackagesSet) {
            if (className.startsWith(excludePkg)) {
                return true;
            }
        }

        return false;
    }
    
    public static String getStratusBucketDataSpace() {
        return stratusBucketDataSpace;
    }

    /**
     * Null until a properties file has been read.
     */
    public static List<Pattern> getUriExcludePatterList()  { return uriExcludePatterList; }

    public static long getTtlForStratusInSeconds() {
        return ttlForStratusInSeconds;
    }

    public static long getTtlForStratusQueryViewInSeconds() {
        return ttlForStratusQueryViewInSeconds;
    }
}
