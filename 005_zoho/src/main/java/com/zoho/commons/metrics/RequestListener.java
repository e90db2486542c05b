/*
 * RequestListenerService calls preprocess after tracking starts. It calls postProcess only when
 * tracking completes, passing the ZCLRequest that holds the collected metrics.
 */
package com.zoho.commons.metrics;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface which has preprocess and postProcess method declaration
 */
public interface RequestListener {

	void preprocess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);
	void postProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ZCLRequest zclRequest);
}
