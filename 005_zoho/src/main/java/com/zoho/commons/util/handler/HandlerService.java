/*
 * Maps a Handles class key to one handler object. Registration is accepted only while
 * SASDataSource.SAS_SERVICE_STARTED is false, and getHandlerInstance reads the map afterwards.
 */
package com.zoho.commons.util.handler;

import com.adventnet.sas.ds.SASDataSource;
import com.zoho.commons.exception.ZCLException;

import java.util.HashMap;
import java.util.Map;

public class HandlerService {

    private static Map<Class<? extends Handles>, Object> _allHandlers;

    public static <T extends Handles> boolean register(Class<? extends Handles> clazz, T object) {
        // Both checks must pass. An object that is not an instance of clazz also gets the "after
        // Server startup" message, and a null object throws NullPointerException.
        if (!SASDataSource.SAS_SERVICE_STARTED && clazz.isAssignableFrom(object.getClass())) {
            if (_allHandlers == null) {
                // The map is created on the first accepted registration.
                _allHandlers = new HashMap<>();
            }
            Object prevValue;
            // A duplicate is refused and the handler registered first stays in place.
            if ((prevValue = _allHandlers.putIfAbsent(clazz, object)) != null) {
                throw new ZCLException(clazz.getName() + " already registered with value " + prevValue);
            }
            return true;
        } else {
            throw new ZCLException("Handler registration not allowed after Server startup.");
        }
    }

    public static <T extends Handles> T getHandlerInstance(Class<? extends Handles> clazz, boolean swallowException) {
        if (_allHandlers != null) {
            // The cast is unchecked, so a T that does not match the stored object fails with
            // ClassCastException where the caller uses the result.
            T returnHandlerInstance = (T) _allHandlers.get(clazz);
            // With swallowException true, a missing handler, or a map not yet created, returns
            // null instead of throwing.
            if (returnHandlerInstance == null && !swallowException) {
                throw new ZCLException("No Handler registered");
            }
            return returnHandlerInstance;
        } else if (!swallowException) {
            throw new ZCLException("No Handler registered");
        }
        return null;
    }
}
