package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;

/**
 * Defines a set of methods to get the managers or Instances related to LogType
 */
public interface LogTypeManager {
    /**
     * Returns the logtype creator object
     * @return instance of {@link LogTypeCreator} implementation
     */
    LogTypeCreator getLogTypeCreator();

    /**
     * Deletes the logtype.
     * @param logType
     * @throws LQException
     */
    void deleteLogType(LogType logType) throws LQException;

    /**
     * Returns the field instantiator object
     * @return instance of {@link FieldInstantiator} implementation
     */
    FieldInstantiator getFieldInstantiator();

    /**
     * Returns a LogType with the name
     * @param name of the log type
     * @return the LogType with the given name
     */
    LogType getLogType(String name) throws LQException;
}
