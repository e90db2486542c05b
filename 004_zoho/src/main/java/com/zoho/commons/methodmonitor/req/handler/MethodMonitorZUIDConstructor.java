/*
 * Supplies the strategy that extracts a user id from a request. getInstance builds it lazily,
 * once: it uses a handler registered with HandlerService for this interface if there is one,
 * otherwise DefaultMethodMonitorZUIDConstructorImpl, and keeps that choice for all later calls.
 */
package com.zoho.commons.methodmonitor.req.handler;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.util.handler.HandlerService;
import com.zoho.commons.util.handler.Handles;

import javax.servlet.http.HttpServletRequest;

public interface MethodMonitorZUIDConstructor extends Singleton, Handles
{
	SingletonEncapsulate<MethodMonitorZUIDConstructor> METHOD_MONITOR_ZUID_CONSTRUCTOR_SINGLETON_ENCAPSULATE = SingletonEncapsulate.newInstance();
	
	static MethodMonitorZUIDConstructor getInstance()
    {
        return METHOD_MONITOR_ZUID_CONSTRUCTOR_SINGLETON_ENCAPSULATE.initializeIfNotAndGet(() ->
        {
    		MethodMonitorZUIDConstructor methodMonitorZUIDConstructorImpl = (MethodMonitorZUIDConstructor) HandlerService.getHandlerInstance(MethodMonitorZUIDConstructor.class, true);

			return methodMonitorZUIDConstructorImpl != null ? methodMonitorZUIDConstructorImpl : new DefaultMethodMonitorZUIDConstructorImpl();
        });
    }
	
	/**
	 * The default implementation returns -1 when no id is found.
	 */
	long getZUID(HttpServletRequest request);
}
