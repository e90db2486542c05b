/*
 * Registers ByteBuddy transformations that weave monitoring advice into the request filter, the
 * transaction manager, JDBC statement wrappers and application classes. The constructor fixes four
 * feature flags. installInstrumentation copies those flags into MethodMonitorConfigurationUtil
 * first. It then adds one type registration per enabled area onto the given AgentBuilder and
 * returns the extended builder, which the caller must install. Monitored classes are split into
 * two disjoint groups. In Insights-skippable classes only process* methods are advised. In all
 * other monitored classes every concrete method is advised, and cache classes get get/put-specific
 * advice.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.adventnet.iam.security.SecurityFilter;
import com.zoho.cp.TxMgr;
import com.zoho.cp.instrument.WrappedPreparedStatement;
import com.zoho.cp.instrument.WrappedStatement;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.is;
import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.isNative;
import static net.bytebuddy.matcher.ElementMatchers.isSynthetic;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;

/**
 * Main ByteBuddy Agent class for Method Monitor instrumentation.
 */
public class MethodMonitorAgent
{
    public static final Logger LOGGER = Logger.getLogger(MethodMonitorAgent.class.getName());

    /**
     * Used only as a name string, so the supertype check compares type names and needs no Class
     * reference to the interceptor.
     */
    private static final String PERSISTENCE_INTERCEPTOR_CLASS = "com.adventnet.persistence.interceptor.PersistenceInterceptor";

    private final boolean isMethodTrackingEnabled;
    private final boolean isQueryTrackingEnabled;
    /**
     * Only forwarded to loadStaticProperties; no transformation in this class depends on it.
     */
    private final boolean isMemoryTrackingEnabled;
    /**
     * Read only inside instrumentMethodsForMethodMonitor, which is registered only when method
     * tracking is on, so cache advice needs both flags.
     */
    private final boolean isCacheTrackingEnabled;

    /**
     * Parameter order is method, memory, query, cache, which differs from the field order, so
     * callers must pass memory tracking second.
     */
    public MethodMonitorAgent(boolean isMethodTrackingEnabled, boolean isMemoryTrackingEnabled, 
                              boolean isQueryTrackingEnabled, boolean isCacheTrackingEnabled)
    {
        this.isMethodTrackingEnabled = isMethodTrackingEnabled;
        this.isMemoryTrackingEnabled = isMemoryTrackingEnabled;
        this.isQueryTrackingEnabled = isQueryTrackingEnabled;
        this.isCacheTrackingEnabled = isCacheTrackingEnabled;
    }

    /**
     * Each instrument* call returns a new builder with one more registration, so each result is
     * reassigned; dropping one loses that registration. Example: method=false and query=true gives
     * SecurityFilter the query-tracking advice, TxMgr the five state advices and both statement
     * wrappers their advice, with no PersistenceInterceptor or general method instrumentation.
     */
    public AgentBuilder installInstrumentation(AgentBuilder agentBuilder)
    {
        LOGGER.log(Level.SEVERE, "[MethodMonitorAgent] Starting ByteBuddy instrumentation for Method Monitor");

        // Loaded before any registration, since the class matchers below and
        // NormalMethodTrackingAdvice call static MethodMonitorConfigurationUtil methods that may
        // depend on these values.
        MethodMonitorConfigurationUtil.loadStaticProperties(
                isMethodTrackingEnabled,
                isMemoryTrackingEnabled,
                isQueryTrackingEnabled,
                isCacheTrackingEnabled);

        // 1. Security Filter - request entry point
        if (isMethodTrackingEnabled || isQueryTrackingEnabled)
        {
            agentBuilder = instrumentSecurityFilter(agentBuilder);
        }

        // 2. Transaction Manager
        if (isMethodTrackingEnabled || isQueryTrackingEnabled)
        {
            agentBuilder = instrumentTxnMgr(agentBuilder);
        }

        // 3. Statement and PreparedStatement (for SQL tracking)
        if (isQueryTrackingEnabled)
        {
            agentBuilder = instrumentWrappedStatement(agentBuilder);
            agentBuilder = instrumentWrappedPreparedStatement(agentBuilder);
        }

        // 4. PersistenceInterceptor implementations
        if (isMethodTrackingEnabled)
        {
            // Pairs with step 5. Both steps use METHOD_MONITOR_CLASS_MATCHER, but this step takes
            // the Insights-skippable subset and step 5 takes the rest, so no class gets both
            // transforms.
            agentBuilder = instrumentPersistenceInterceptor(agentBuilder);
        }

        // 5. Remaining classes for method monitor
        if (isMethodTrackingEnabled)
        {
            agentBuilder = instrumentMethodsForMethodMonitor(agentBuilder);
        }

        LOGGER.log(Level.SEVERE, "[MethodMonitorAgent] Completed ByteBuddy instrumentation for Method Monitor");
        return agentBuilder;
    }

    /**
     * Instrument SecurityFilter - Entry point for method monitor
     */
    private AgentBuilder instrumentSecurityFilter(AgentBuilder agentBuilder)
    {
        // is() matches this exact class only, not its subclasses.
        return agentBuilder
                .type(is(SecurityFilter.class))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                {
                    LOGGER.log(Level.SEVERE, "Instrumenting method monitor on SecurityFilter");
                    // Method tracking wins when both flags are set, so the query-tracking advice
                    // applies only when method tracking is off. Example: method=true and
                    // query=true gives SecurityFilterMethodTrackingAdvice alone.
                    if (isMethodTrackingEnabled)
                    {
                        return builder.visit(
                                Advice.to(SecurityFilterMethodTrackingAdvice.class)
                                        .on(named("doFilter")));
                    }
                    else if (isQueryTrackingEnabled)
                    {
                        return builder.visit(
                                Advice.to(SecurityFilterQueryTrackingAdvice.class)
                                        .on(named("doFilter")));
                    }
                    // Reached only if neither flag is set, which installInstrumentation rules out
                    // because it registers this transform only when one of them is.
                    return builder;
                });
    }

    /**
     * Instrument TxMgr for transaction tracking
     */
    private AgentBuilder instrumentTxnMgr(AgentBuilder agentBuilder)
    {
        return agentBuilder
                .type(is(TxMgr.class))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                {
                    LOGGER.log(Level.INFO, "[MethodMonitorAgent] Instrumenting TxMgr");
                    
                    // With query tracking, begin, commit, rollback, suspend and resume each get
                    // state advice. With method tracking alone, only begin gets a counter advice
                    // and the other methods stay unwoven.
                    if (isQueryTrackingEnabled)
                    {
                        // The method names are distinct, so each TxMgr method receives at most one
                        // of these advices.
                        builder = builder.visit(Advice.to(TxnBeginAdvice.class).on(named("begin")));
                        builder = builder.visit(Advice.to(TxnCommitAdvice.class).on(named("commit")));
                        builder = builder.visit(Advice.to(TxnRollbackAdvice.class).on(named("rollback")));
                        builder = builder.visit(Advice.to(TxnSuspendAdvice.class).on(named("suspend")));
                        builder = builder.visit(Advice.to(TxnResumeAdvice.class).on(named("resume")));
                    }
                    else
                    {
                        builder = builder.visit(Advice.to(TxnBasicCounterAdvice.class).on(named("begin")));
                    }
                    
                    return builder;
                });
    }

    /**
     * Instrument WrappedStatement for SQL tracking
     */
    private AgentBuilder instrumentWrappedStatement(AgentBuilder agentBuilder)
    {
        // execute, executeQuery and executeUpdate get StatementExecuteAdvice, which reads the SQL
        // from the first argument. executeBatch gets its own advice because it reads the queued
        // batchQueries field instead.
        return agentBuilder
                .type(is(WrappedStatement.class))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                {
                    LOGGER.log(Level.INFO, "[MethodMonitorAgent] Instrumenting WrappedStatement");
                    
                    // Instrument execute, executeQuery, executeUpdate
                    builder = builder.visit(Advice.to(StatementExecuteAdvice.class)
                            .on(named("execute").or(named("executeQuery")).or(named("executeUpdate"))));
                    
                    // Instrument executeBatch - custom handling
                    builder = builder.visit(Advice.to(StatementExecuteBatchAdvice.class)
                            .on(named("executeBatch")));
                    
                    return builder;
                });
    }

    /**
     * Instrument WrappedPreparedStatement for SQL tracking
     */
    private AgentBuilder instrumentWrappedPreparedStatement(AgentBuilder agentBuilder)
    {
        return agentBuilder
                .type(is(WrappedPreparedStatement.class))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                {
                    LOGGER.log(Level.INFO, "[MethodMonitorAgent] Instrumenting WrappedPreparedStatement");
                    
                    // nameStartsWith covers execute, executeQuery, executeUpdate, executeBatch and
                    // any other execute-prefixed method. The advice reads the SQL from the
                    // statement's query field, not from arguments.
                    return builder.visit(Advice.to(PreparedStatementExecuteAdvice.class)
                            .on(nameStartsWith("execute")));
                });
    }

    /**
     * Matches subtypes of PersistenceInterceptor.
     */
    private static final ElementMatcher.Junction<TypeDescription> IS_PERSISTENCE_INTERCEPTOR = hasSuperType(named(PERSISTENCE_INTERCEPTOR_CLASS));

    /**
     * Method Monitor instrumentation matcher - matches classes that need method monitor instrumentation.
     */
    private static final ElementMatcher.Junction<TypeDescription> METHOD_MONITOR_CLASS_MATCHER = new ElementMatcher.Junction.AbstractBase<TypeDescription>()
    {
        // Called for each type the agent considers; the decision comes entirely from
        // MethodMonitorConfigurationUtil.isInstrumentationNeeded.
        @Override
        public boolean matches(TypeDescription target)
        {
            return MethodMonitorConfigurationUtil.isInstrumentationNeeded(target);
        }
    };

    /**
     * Combined matcher for classes that should skip auto-instrumentation (Insights-handled).
     */
    private static final ElementMatcher.Junction<TypeDescription> INSIGHTS_SKIPPABLE_MATCHER = 
            IS_PERSISTENCE_INTERCEPTOR.or(new ElementMatcher.Junction.AbstractBase<TypeDescription>()
            {
                // A type counts as skippable if PersistenceInterceptor is among its supertypes or
                // this check returns true; either one is enough.
                @Override
                public boolean matches(TypeDescription target)
                {
                    return MethodMonitorConfigurationUtil.isInsightsSkippableInstrumentationNeeded(target);
                }
            });

    /**
     * Instrument monitored classes that are PersistenceInterceptors or otherwise Insights-skippable
     */
    private AgentBuilder instrumentPersistenceInterceptor(AgentBuilder agentBuilder)
    {
        // In these classes only methods whose names start with process get advice. Their other
        // methods stay untouched, because the general transform excludes these classes.
        return agentBuilder
                .type(METHOD_MONITOR_CLASS_MATCHER.and(INSIGHTS_SKIPPABLE_MATCHER))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                {
                    LOGGER.log(Level.INFO, "[MethodMonitorAgent] Instrumenting PersistenceInterceptor: {0}",
                            typeDescription.getName());
                    
                    return builder.visit(Advice.to(PersistenceInterceptorAdvice.class)
                            .on(nameStartsWith("process")));
                });
    }

    /**
     * Instrument remaining monitored classes for method monitor, with cache-specific advice for cache classes.
     */
    private AgentBuilder instrumentMethodsForMethodMonitor(AgentBuilder agentBuilder)
    {
        // not(INSIGHTS_SKIPPABLE_MATCHER) keeps this transform disjoint from
        // instrumentPersistenceInterceptor.
        return agentBuilder
                .type(METHOD_MONITOR_CLASS_MATCHER.and(not(INSIGHTS_SKIPPABLE_MATCHER)))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                {
                    // Converted to the slash-separated form passed to isCacheClass, so a.b.Store
                    // becomes a/b/Store.
                    String className = typeDescription.getName().replace('.', '/');
                    
                    // Check if class needs cache instrumentation (for cache detection)
                    boolean isCacheClass = isCacheTrackingEnabled && MethodMonitorConfigurationUtil.isCacheClass(className);
                    
                    // The three visits below use disjoint method matchers. getFromCache gets
                    // CacheGetMethodAdvice, putToCache gets CachePutMethodAdvice, and every other
                    // concrete method gets NormalMethodTrackingAdvice. Without the name
                    // exclusions, the two cache methods would also receive the normal advice and
                    // be tracked twice.
                    if (isCacheClass)
                    {
                        // isMethod() leaves out constructors and type initializers. Abstract and
                        // native methods are skipped because they have no bytecode body for advice
                        // to be inlined into, and synthetic methods are skipped as well.
                        LOGGER.log(Level.INFO, "[MethodMonitorAgent] Instrumenting CACHE class with specialized advice: {0}",
                                typeDescription.getName());
                        
                        // Common matcher for concrete, non-synthetic, non-native methods
                        ElementMatcher.Junction<net.bytebuddy.description.method.MethodDescription> commonCacheMatcher = isMethod()
                                .and(not(isAbstract()))
                                .and(not(isSynthetic()))
                                .and(not(isNative()));
                        
                        // Only getFromCache
                        builder = builder.visit(
                                Advice.to(CacheGetMethodAdvice.class)
                                        .on(commonCacheMatcher.and(named("getFromCache"))));
                        
                        // Only putToCache
                        builder = builder.visit(
                                Advice.to(CachePutMethodAdvice.class)
                                        .on(commonCacheMatcher.and(named("putToCache"))));
                        
                        // Normal tracking for other methods
                        builder = builder.visit(
                                Advice.to(NormalMethodTrackingAdvice.class)
                                        .on(commonCacheMatcher
                                                .and(not(named("getFromCache")))
                                                .and(not(named("putToCache")))));
                    }
                    else
                    {
                        // Non-cache classes, including cache classes when cache tracking is off,
                        // get normal advice on the same set of concrete, non-synthetic, non-native
                        // methods.
                        LOGGER.log(Level.FINE, "[MethodMonitorAgent] Instrumenting NORMAL class: {0}",
                                typeDescription.getName());
                        
                        // Normal method tracking advice
                        builder = builder.visit(
                                Advice.to(NormalMethodTrackingAdvice.class)
                                        .on(isMethod()
                                                .and(not(isAbstract()))
                                                .and(not(isSynthetic()))
                                                .and(not(isNative()))));
                    }
                    
                    return builder;
                });
    }
}
