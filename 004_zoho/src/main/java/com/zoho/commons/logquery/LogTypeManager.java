package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;

import java.util.Iterator;

/**
 * <h1>LogTypeManager</h1>
 *
 * <p>Manage the LogType Objects hosted in Log Query.</p>
 *
 * @see LQAccessAPI
 */
public interface LogTypeManager {
    /**
     * <p>To get the LogTypeCreator instance.</p>
     *
     * @see LogTypeCreator
     *
     * @return LogTypeCreator
     */
    LogTypeCreator getLogTypeCreator();

    /**
     * <p>To delete the specific LogType object from the service.</p>
     *
     * @see LogType
     *
     * @param logType object of a specific LogType
     * @throws LQException exception occurred while handling Log Query.
     */
    void deleteLogType(LogType logType) throws LQException;

    /**
     * <p>To get the FieldInstantiator instance.</p>
     *
     * @see FieldInstantiator
     *
     * @return FieldInstantiator
     */
    FieldInstantiator getFieldInstantiator();

    /**
     * <p>To get the specific LogType object from the service with its name.</p>
     *
     * @see LogType
     *
     * @param logTypeName logType name
     * @return LogType object of a specific LogType
     * @throws LQException exception occurred while handling Log Query.
     */
    LogType getLogType(String logTypeName) throws LQException;

    /**
     * <p>To get all the LogType objects hosted in the service.</p>
     *
     * @see LogType
     * @see Iterator
     *
     * @return Iterator<LogType> LogType iterator
     * @throws LQException exception occurred while handling Log Query.
     */
    Iterator<LogType> getAllLogTypes() throws LQException;

}
