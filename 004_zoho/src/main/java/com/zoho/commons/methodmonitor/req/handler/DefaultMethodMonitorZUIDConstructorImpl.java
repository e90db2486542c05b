/*
 * Reads the user id from the request attribute IAM_ZUID, returning -1 when that attribute is
 * absent.
 */
package com.zoho.commons.methodmonitor.req.handler;

import javax.servlet.http.HttpServletRequest;

public class DefaultMethodMonitorZUIDConstructorImpl implements MethodMonitorZUIDConstructor
{
    protected DefaultMethodMonitorZUIDConstructorImpl()
    {
    }

    @Override
    public long getZUID(HttpServletRequest httpServletRequest)
    {
    	Object zuid = httpServletRequest.getAttribute("IAM_ZUID");
		if(zuid != null)
		{
			// The attribute's string form must be numeric, or Long.parseLong throws
			// NumberFormatException.
			return Long.parseLong(zuid.toString());
		}
    	return -1;
    }
}
