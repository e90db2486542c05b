/*
 * Returns, through HandlerService, the handler registered for this interface, which decides
 * whether a query on a given set of table names may be cached.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.util.handler.HandlerService;
import com.zoho.commons.util.handler.Handles;

import java.util.Set;

public interface TableCacheabilityValidator extends Handles
{
	public static TableCacheabilityValidator getInstance()
	{
		return (TableCacheabilityValidator) HandlerService.getHandlerInstance(TableCacheabilityValidator.class, false);
	}
	boolean isCacheable(Set<String> tables);
}
