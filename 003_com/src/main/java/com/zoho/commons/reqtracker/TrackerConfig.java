/*
 * Nothing in the interface turns an option back off; newInstance gives a fresh TrackerConfigImpl
 * on each call.
 */
package com.zoho.commons.reqtracker;

import zoho.internal.commons.reqtracker.TrackerConfigImpl;

/**
 * Options of a request tracking. Each option starts off; calling its method turns it on and returns its
 * previous state.
 */
public interface TrackerConfig {

   static TrackerConfig newInstance() {
      return new TrackerConfigImpl();
   }

   boolean trackZLogsRequestId();

   boolean trackMIMetrics();

   boolean trackAllRemoteCalls();
}
