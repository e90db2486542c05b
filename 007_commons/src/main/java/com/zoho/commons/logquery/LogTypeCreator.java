package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;

import java.util.List;

/**
 * Builder to create a LogType.
 */
public interface LogTypeCreator {
    /**
     * Give a name for the LogType being created
     * @param name
     * @return this {@link LogTypeCreator} instance to chain other methods
     */
    LogTypeCreator withName(String name);

    /**
     * Sets the category of the LogType being created
     * @param type
     * @return this {@link LogTypeCreator} instance to chain other methods
     */
    LogTypeCreator withType(LQConstants.LogTypeCategory type);

    /**
     * Add a field
     * @param field {@link Field}
     * @return this {@link LogTypeCreator} instance to chain other methods
     */
    LogTypeCreator withField(Field field);

    /**
     * Add all the fields
     * @param fields
     * @return this {@link LogTypeCreator} instance to chain other methods
     */
    LogTypeCreator withFields(List<Field> fields);

    /**
     * Creates the configured {@link LogType}
     * @throws LQException
     */
    void create() throws LQException;

    /**
     * Updates the configured {@link LogType}, which must already exist
     * @throws LQException
     */
    void update() throws LQException;
}
