/*
 * Installs Byte Buddy class transformations into the running JVM, but only when the
 * `zcl.instrument` system property is `true`. `installAllAgents` reads four tracking flags from
 * system properties, builds an instance holding them and calls `install`. `install` creates one
 * `AgentBuilder` with retransformation, no class format changes, class loader filtering and an
 * error-logging listener. It then chains the request-listener agent every time and the method
 * monitor agent only when the flags allow, before installing the combined builder. Each step
 * returns the builder the next step must use, so dropping a return value would lose that step's
 * transformations.
 */
package com.zoho.duk.instrument.bytebuddy;

import com.zoho.duk.agent.ZCLInstrumentation;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.MethodMonitorAgent;
import com.zoho.duk.instrument.bytebuddy.reqtracker.ReqListenerServiceAgent;
import com.zoho.duk.instrument.bytebuddy.util.ClassLoaderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

public class ZCLInstrumentationAgent {
    private static final Logger LOGGER = Logger.getLogger(ZCLInstrumentationAgent.class.getName());

    /**
     * Fixed at construction. Only the method and query flags decide whether `MethodMonitorAgent`
     * is added; the memory and cache flags are just passed on to it.
     */
    private final boolean isMethodTrackingEnabled;
    private final boolean isMemoryTrackingEnabled;
    private final boolean isQueryTrackingEnabled;
    private final boolean isCacheTrackingEnabled;

    public ZCLInstrumentationAgent(boolean isMethodTrackingEnabled,
                                   boolean isMemoryTrackingEnabled,
                                   boolean isQueryTrackingEnabled,
                                   boolean isCacheTrackingEnabled) {
        this.isMethodTrackingEnabled = isMethodTrackingEnabled;
        this.isMemoryTrackingEnabled = isMemoryTrackingEnabled;
        this.isQueryTrackingEnabled = isQueryTrackingEnabled;
        this.isCacheTrackingEnabled = isCacheTrackingEnabled;
    }

    /**
     * Install all configured agents
     */
    private void install() {
        // Logged at `SEVERE` level, so these startup messages still appear when `INFO` output is
        // filtered.
        LOGGER.log(Level.SEVERE, "[ZCLInstrumentationAgent] Starting ByteBuddy-based instrumentation");
        LOGGER.log(Level.SEVERE, "[ZCLInstrumentationAgent] Configuration: methodTracking={0}, memoryTracking={1}, queryTracking={2}, cacheTracking={3}",
                new Object[]{isMethodTrackingEnabled, isMemoryTrackingEnabled, isQueryTrackingEnabled, isCacheTrackingEnabled});

        // Configure default ignore matcher with classloader filtering
        AgentBuilder agentBuilder = new AgentBuilder.Default()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .disableClassFormatChanges()
                .ignore(ElementMatchers.any(), loader -> ClassLoaderUtil.ignoreClassLoader(loader))
                .with(new AgentBuilder.Listener() {
                    // Only `onError` has a body; discovery, transformation, ignore and completion
                    // events are received and dropped.
                    @Override
                    public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
                    }

                    @Override
                    public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module,
                                                 boolean loaded, DynamicType dynamicType) {
                    }

                    @Override
                    public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded) {
                    }

                    @Override
                    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
                        // Records the type name, class loader, whether the class was already
                        // loaded, and the throwable; the failure is only logged here, not
                        // rethrown.
                        LOGGER.log(Level.SEVERE, "[ZCLInstrumentationAgent] ERROR transforming: " + typeName +
                                ", ClassLoader: " + classLoader + ", Already Loaded: " + loaded, throwable);
                    }

                    @Override
                    public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
                    }
                });

        // Install ReqListenerServiceAgent for incoming HTTP requests
        agentBuilder = installReqListenerServiceAgent(agentBuilder);

        // Install MethodMonitorAgent (consolidated method/memory/query/cache tracking)
        agentBuilder = installMethodMonitorAgent(agentBuilder);

        // Install the agent using ZCLInstrumentation
        agentBuilder.installOn(ZCLInstrumentation.getInstrumentationInstance());

        // Reached only if `installOn` returns normally. `RETRANSFORMATION` lets already loaded
        // classes be changed too, within the limit set by `disableClassFormatChanges`.
        LOGGER.log(Level.SEVERE, "[ZCLInstrumentationAgent] All ByteBuddy agents installed successfully");
    }

    /**
     * Install ReqListenerServiceAgent for tracking incoming HTTP requests
     */
    private AgentBuilder installReqListenerServiceAgent(AgentBuilder agentBuilder) {
        LOGGER.log(Level.INFO, "[ZCLInstrumentationAgent] Installing ReqListenerServiceAgent");
        // Added regardless of any tracking flag, so request tracking instrumentation is present
        // whenever instrumentation is enabled at all.
        AgentBuilder result = ReqListenerServiceAgent.instrumentSecurityFilterForReqTracking(agentBuilder);
        LOGGER.log(Level.INFO, "[ZCLInstrumentationAgent] ReqListenerServiceAgent installed");
        return result;
    }

    /**
     * Install MethodMonitorAgent which handles all tracking (method, memory, query, cache)
     * via a single consolidated agent
     */
    private AgentBuilder installMethodMonitorAgent(AgentBuilder agentBuilder) {
        // Skipped when neither method nor query tracking is enabled
        if (!isMethodTrackingEnabled && !isQueryTrackingEnabled) {
            // Example: method=false and query=false with memory=true and cache=true still skips,
            // because memory and cache tracking alone never trigger the agent.
            LOGGER.log(Level.INFO, "[ZCLInstrumentationAgent] MethodMonitorAgent skipped (tracking disabled)");
            return agentBuilder;
        }
        LOGGER.log(Level.INFO, "[ZCLInstrumentationAgent] Installing MethodMonitorAgent");
        // All four flags are handed over, so the monitor itself decides which kinds of tracking to
        // apply.
        MethodMonitorAgent methodMonitorAgent = new MethodMonitorAgent(
                isMethodTrackingEnabled, isMemoryTrackingEnabled,
                isQueryTrackingEnabled, isCacheTrackingEnabled);
        AgentBuilder result = methodMonitorAgent.installInstrumentation(agentBuilder);
        LOGGER.log(Level.INFO, "[ZCLInstrumentationAgent] MethodMonitorAgent installed");
        return result;
    }

    /**
     * Installs all agents when the {@code zcl.instrument} system property is set to true.
     * Tracking options are read from system properties:
     * <p>
     * -Dcom.methodmonitor.track.method=true/false
     * -Dcom.methodmonitor.track.method.memory=true/false
     * -Dcom.methodmonitor.track.query=true/false
     * -Dcom.methodmonitor.track.cache=true/false
     */
    public static void installAllAgents() {
        // `Boolean.getBoolean` is true only when the property exists and equals `true`, ignoring
        // case; a missing or other value skips all instrumentation.
        if (!Boolean.getBoolean("zcl.instrument")) {
            LOGGER.log(Level.SEVERE, "[ZCLInstrumentationAgent] ZCL Instrumentation not enabled, hence skipping install agents");
            return;
        }

        // Read from system properties
        boolean isMethodMonitorTrackingEnabled = Boolean.getBoolean("com.methodmonitor.track.method");
        // Each flag defaults to false when its property is absent. With only
        // `zcl.instrument=true`, the request listener agent is installed and `MethodMonitorAgent`
        // is skipped.
        boolean isMemoryTrackingEnabled = Boolean.getBoolean("com.methodmonitor.track.method.memory");
        boolean isQueryTrackingEnabled = Boolean.getBoolean("com.methodmonitor.track.query");
        boolean isCacheTrackingEnabled = Boolean.getBoolean("com.methodmonitor.track.cache");

        LOGGER.log(Level.SEVERE, "[ZCLInstrumentationAgent] Initializing with system properties");

        ZCLInstrumentationAgent agent = new ZCLInstrumentationAgent(isMethodMonitorTrackingEnabled, isMemoryTrackingEnabled,
                isQueryTrackingEnabled, isCacheTrackingEnabled);
        // `install` is private, so this method is the only path that turns the system properties
        // into installed transformations.
        agent.install();
    }
}
