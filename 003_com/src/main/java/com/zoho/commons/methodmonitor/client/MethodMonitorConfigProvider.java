package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.util.handler.HandlerService;
import com.zoho.commons.util.handler.Handles;

import javax.servlet.http.HttpServletRequest;

/**
 * This provider is used to configure the methodmonitor client.
 * @exclude
 */
public interface MethodMonitorConfigProvider extends Handles {			
	
	/**
	 *  return the datacentre key of location from where MM is running
	 * @return datacentre key of location from where MM is running
	 */
	public String getDataCentre();
	
	/**
	 * returns the path to MM local directory 
	 * @return path to MM local directory 
	 */
	public String getMethodMonitorLocalDirPath();
	
	/**
	 * returns the static file path of MM's Static files relative to the service host,
	 * either as an absolute URL or as a path relative to the host.
	 * @return the static file path of MM's Static files
	 */
	public String getStaticFilePath(HttpServletRequest request, StaticFileType type, String file);
	
	/**
	 * returns the path to of static files
	 * @return path to of static files
	 */
	public String getServiceDomainHttpsUrl();
	
	/**
	 *MethodMonitor Provider
	 */
	static MethodMonitorConfigProvider getInstance() {
		// The registered handler is cast, so it must implement this interface.
		return (MethodMonitorConfigProvider) HandlerService.getHandlerInstance(MethodMonitorConfigProvider.class, false);
	}
	/**
	 * Static file's Type
	 */
	public enum StaticFileType {	
		/**
		 * Tells getStaticFilePath which kind of static file the path is built for.
		 */
		JS,
		CSS,
		IMAGE;
	}
}
