/*
 * Defines what the method monitor asks of the hosting service: a local directory, static file
 * paths by type, and the HTTPS domain URL. getInstance fetches the registered implementation from
 * HandlerService.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.util.handler.HandlerService;
import com.zoho.commons.util.handler.Handles;

import javax.servlet.http.HttpServletRequest;

public interface MethodMonitorConfigProvider extends Handles {
    enum StaticFileType {
        JS,CSS,IMAGE,
    }
    static MethodMonitorConfigProvider getInstance() {
        return (MethodMonitorConfigProvider) HandlerService.getHandlerInstance(MethodMonitorConfigProvider.class, false);
    }
String getMethodMonitorLocalDirPath() ;

public String getStaticFilePath( HttpServletRequest request, StaticFileType type,String fileName);

public String getServiceDomainHttpsUrl();
}
