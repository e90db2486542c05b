package com.zoho.commons.service;

/**
 * All callbacks default to no-ops. Implementations override only the lifecycle stages they need.
 */
public interface ServiceStartupComponent {

	default public void onCreate() throws Exception {
		// Do nothing by default
	}
	
	default public void onStart() throws Exception {
		// Do nothing by default
	}
	
	default public void onStop() throws Exception {
		// Do nothing by default
	}
	
	default public void onDestroy() throws Exception {
		// Do nothing by default
	}
}
