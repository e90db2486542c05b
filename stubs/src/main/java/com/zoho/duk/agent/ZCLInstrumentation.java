/*
 * Stand-in for the host's Java agent holder (com.zoho.duk.agent.ZCLInstrumentation): attaches
 * byte-buddy-agent to the running JVM and hands back its retransform-capable Instrumentation.
 */
package com.zoho.duk.agent;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.ByteBuddyAgent;

public class ZCLInstrumentation {
    public static synchronized Instrumentation getInstrumentationInstance() {
        return ByteBuddyAgent.install();
    }
}
