package com.zoho.duk.instrument.bytebuddy.util;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.loader.ParallelWebappClassLoader;

/**
 * Utility for detecting which ClassLoaders should be instrumented.
 */
public class ClassLoaderUtil {

    /** Logger for ClassLoader detection diagnostics. */
    private static final Logger LOGGER = Logger.getLogger(ClassLoaderUtil.class.getName());

    /** Contexts to instrument (e.g. "ROOT"). */
    private static final String contextsToInstrument = System.getProperty("zcl.instrument.app.contexts", "ROOT");

    /** Set of allowed context names (derived from contextsToInstrument). */
    private static final Set<String> allowedContexts = initializeAllowedContexts(contextsToInstrument);

    /** Utility class - do not instantiate. */
    private ClassLoaderUtil() {
        throw new IllegalStateException("Utility class - do not instantiate");
    }

    /**
     * Initialize allowed context names for webapp classloader.
     * <p>
     * Supports aliases:
     * <ul>
     *     <li>"ROOT" → ""</li>
     *     <li>"/msgboard" → "/msgboard"</li>
     * </ul>
     * </p>
     * @param contextsFromSysProps The property value containing context names
     * @return Set of allowed context names
     */
    public static Set<String> initializeAllowedContexts(String contextsFromSysProps) {
        // A null or blank property falls back to "ROOT", so at least one context is always allowed
        // in that case.
        if (contextsFromSysProps == null || contextsFromSysProps.trim().isEmpty()) {
            contextsFromSysProps = "ROOT";
        }

        Set<String> contexts = new HashSet<>();
        // For example, "ROOT, msgboard" yields {"ROOT", "/ROOT", "", "msgboard", "/msgboard"}.
        String[] contextArray = contextsFromSysProps.split(",");

        for (String context : contextArray) {
            String trimmed = context.trim();
            // Empty pieces from ",," or a trailing comma are skipped. A value made only of commas,
            // such as ",", leaves the set empty, and every webapp loader is then rejected.
            if (!trimmed.isEmpty()) {
                // Add both with and without leading slash
                contexts.add(trimmed);
                if (!trimmed.startsWith("/")) {
                    contexts.add("/" + trimmed);
                }

                // ROOT context also maps to empty string ""
                if ("ROOT".equals(trimmed)) {
                    // Matching against getContextName() is exact, so "" is needed to match a root
                    // context that reports an empty name.
                    contexts.add("");
                }
            }
        }
        LOGGER.log(Level.SEVERE, "[ClassLoaderUtil] Initialized allowed contexts: {0}", contexts);
        return contexts;
    }

    /**
     * Checks whether the given ClassLoader should be ignored for instrumentation.
     * <p>
     * Decision flow:
     * 1. Null ClassLoader → always ignored
     * 2. Non-webapp ClassLoader → always ignored
     * 3. Webapp ClassLoader → ignored unless allowlisted
     * </p>
     * @param classLoader The ClassLoader to check
     * @return true if should be ignored (not instrumented), false otherwise
     */
    public static boolean ignoreClassLoader(ClassLoader classLoader) {
        if (classLoader == null) {
            return true;
        }

        // Only a ParallelWebappClassLoader has a context name to check. Any other loader type is
        // ignored without a lookup.
        if (!(classLoader instanceof ParallelWebappClassLoader)) {
            return true;
        }

        boolean ignored = !detectAllowedWebappClassLoader(classLoader);

        LOGGER.log(Level.FINE, "[ClassLoaderUtil] ClassLoader detection complete: {0} -> Ignored={1}",
                new Object[]{classLoader.getClass().getSimpleName(), ignored});

        return ignored;
    }

    /**
     * Detect allowlisted ParallelWebappClassLoader.
     * @param classLoader ClassLoader object
     * @return true if ClassLoader is allowed to instrument
     */
    private static boolean detectAllowedWebappClassLoader(ClassLoader classLoader) {
        try {
            ParallelWebappClassLoader webappLoader = (ParallelWebappClassLoader) classLoader;

            String contextName = webappLoader.getContextName();
            // The lookup is exact and case-sensitive. A null context name is never allowed.
            boolean isAllowed = contextName != null && allowedContexts.contains(contextName);

            if (isAllowed) {
                LOGGER.log(Level.SEVERE, "[ClassLoaderUtil] Accepting allowed webapp ClassLoader: {0} (context: {1})",
                        new Object[] { classLoader, contextName });
            } else {
                LOGGER.log(Level.SEVERE, "[ClassLoaderUtil] Rejecting webapp ClassLoader: {0} (context: {1}, allowed: {2})",
                        new Object[] { classLoader, contextName, allowedContexts });
            }

            return isAllowed;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[ClassLoaderUtil] Error while checking ClassLoader eligibility for Instrumenting: " + classLoader, e);
            // The failure is logged here and rethrown unchanged, so the caller decides how to
            // handle it.
            throw e;
        }
    }
}
