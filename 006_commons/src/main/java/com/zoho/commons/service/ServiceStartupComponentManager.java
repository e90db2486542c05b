/*
 * Loads the lifecycle components named in the serviceStartupComponents.classNames property, keeps
 * them in one shared instance, and relays lifecycle events to them. initialize must run first,
 * because every notify method reads the component list through getIfInitialized. Each notify
 * method calls one hook on every component, in the order the class names were listed. An exception
 * from any hook stops the loop and reaches the caller.
 */
package com.zoho.commons.service;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ServiceStartupComponentManager implements Singleton {

	private static final SingletonEncapsulate<ServiceStartupComponentManager> SINGLETON_ENCAPSULATE = SingletonEncapsulate.newInstance();
	
	/**
	 * The loader runs as a field initializer during construction, so its checked exceptions are
	 * declared on the private constructor. requireNonNull guards a list that the loader never
	 * returns as null.
	 */
	private final List<ServiceStartupComponent> serviceStartupComponents = Objects.requireNonNull(loadDefaultServiceStartupComponents());
	
	private ServiceStartupComponentManager() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
	}

	private List<ServiceStartupComponent> loadDefaultServiceStartupComponents() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String serviceStartupComponentsClasses = ZCLProperties.getString("serviceStartupComponents.classNames");
		if(serviceStartupComponentsClasses != null && !serviceStartupComponentsClasses.isEmpty()) {
			// Each comma-separated entry is passed to Class.forName as written. For example,
			// "a.B,c.D" loads a.B and then c.D, and that order is kept for notification.
			String[] componentClasses = serviceStartupComponentsClasses.split(",");
			List<ServiceStartupComponent> serviceStartupComponentsList = new ArrayList<>();
			for(String componentClass : componentClasses) {
				Class<?> klass = Class.forName(componentClass);
				if(!ServiceStartupComponent.class.isAssignableFrom(klass)) {
					throw new IllegalArgumentException(componentClass + " does not inherit " + ServiceStartupComponent.class.getName());
				}
				// Each listed class needs an accessible no-argument constructor.
				serviceStartupComponentsList.add((ServiceStartupComponent)klass.newInstance());
			}
			return serviceStartupComponentsList;
		}
		// A missing or empty property gives an empty list, so every notify call does nothing.
		return Collections.emptyList();
	}
	
	static void initialize() throws ReflectiveOperationException {
		SINGLETON_ENCAPSULATE.initialize(new ServiceStartupComponentManager());
	}
	
	static void notifyCreate() throws Exception {
		for(ServiceStartupComponent serviceComponent :  SINGLETON_ENCAPSULATE.getIfInitialized().serviceStartupComponents) {
			serviceComponent.onCreate();
		}
	}
	
	static void notifyStart() throws Exception {
		for(ServiceStartupComponent serviceComponent :  SINGLETON_ENCAPSULATE.getIfInitialized().serviceStartupComponents) {
			serviceComponent.onStart();
		}
	}

	static void notifyStop() throws Exception {
		for(ServiceStartupComponent serviceComponent :  SINGLETON_ENCAPSULATE.getIfInitialized().serviceStartupComponents) {
			serviceComponent.onStop();
		}
	}
	
	static void notifyDestroy() throws Exception {
		for(ServiceStartupComponent serviceComponent :  SINGLETON_ENCAPSULATE.getIfInitialized().serviceStartupComponents) {
			serviceComponent.onDestroy();
		}
	}
}
