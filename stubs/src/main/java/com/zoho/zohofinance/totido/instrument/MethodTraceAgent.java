/*
 * Stand-in for the host debug-assistant (Prestige) agent: debug switch and log (com.zoho.zohofinance.totido.instrument.MethodTraceAgent).
 */
package com.zoho.zohofinance.totido.instrument;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MethodTraceAgent {
    private static final Logger LOGGER = Logger.getLogger(MethodTraceAgent.class.getName());

    public static boolean isDebugModeEnabled() {
        return Boolean.getBoolean("prestige.debug");
    }

    public static void log(String message, Object[] params) {
        LOGGER.log(Level.INFO, message, params);
    }

    public static void log(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }
}
