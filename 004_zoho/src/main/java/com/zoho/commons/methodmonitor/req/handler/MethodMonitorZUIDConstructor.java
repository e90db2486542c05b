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
    	if (!METHOD_MONITOR_ZUID_CONSTRUCTOR_SINGLETON_ENCAPSULATE.get().isPresent())
        {
    		MethodMonitorZUIDConstructor methodMonitorZUIDConstructorImpl = (MethodMonitorZUIDConstructor) HandlerService.getHandlerInstance(MethodMonitorZUIDConstructor.class, true);

			methodMonitorZUIDConstructorImpl = methodMonitorZUIDConstructorImpl != null ? methodMonitorZUIDConstructorImpl : new DefaultMethodMonitorZUIDConstructorImpl();
			METHOD_MONITOR_ZUID_CONSTRUCTOR_SINGLETON_ENCAPSULATE.initialize(methodMonitorZUIDConstructorImpl);
        }
        return METHOD_MONITOR_ZUID_CONSTRUCTOR_SINGLETON_ENCAPSULATE.get().get();
    }
	
	long getZUID(HttpServletRequest request);
}
