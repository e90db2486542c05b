package com.zoho.commons.util.handler;

/**
 * [ZCL] Marks the handler classes registered via {@link HandlerService#register(Class, Handles)}
 * @see HandlerService
 */
public interface Handles {
}
