/*
 * Stand-in for the host debug-assistant (Prestige) agent: string helper (com.zoho.zohofinance.totido.instrument.agentutil.InstrumentationUtil).
 */
package com.zoho.zohofinance.totido.instrument.agentutil;

public class InstrumentationUtil {
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
