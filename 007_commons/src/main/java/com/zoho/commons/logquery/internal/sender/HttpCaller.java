/*
 * Describes one request for LQHttpHandler: its base URL, query parameters, headers and body, plus
 * a helper that adds a signature parameter.
 */
package com.zoho.commons.logquery.internal.sender;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;

import java.io.IOException;
import java.util.Map;

public interface HttpCaller
{
	String getURL();

	Map<String,String> getParams() throws LQException;

	Map<String,String> getHeaders();

	HttpEntity getEntity() throws IOException;

	default Map<String,String> addISCSignature(Map<String,String> paramsMap) throws LQException
	{
		try
		{
			// A signing failure is raised as LQException; the map is changed in place and also
			// returned.
			paramsMap.put("iscsignature", SecurityUtil.sign());
		}
		catch (Exception e)
		{
			throw new LQException("Problem while getting ISC Signature");
		}
		return paramsMap;
	}
}
