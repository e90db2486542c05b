package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQFieldException;
import com.zoho.commons.logquery.internal.LQConstants;

/**
 * Builder to create a Field.
 */
public interface FieldInstantiator {
    /**
     * Adds a name for the field being created
     * @param name
     * @return this {@link FieldInstantiator} instance to chain other methods
     */
    FieldInstantiator withName(String name);

    /**
     * What type of data is this field holding?
     * @param datatype
     * @return this {@link FieldInstantiator} instance to chain other methods
     */
    FieldInstantiator withDataType(LQConstants.FieldDataType datatype);

    /**
     * Enables the field value to be broken into tokens (words) for searching.
     * @return this {@link FieldInstantiator} instance to chain other methods
     */
    FieldInstantiator withFieldValueBrokenIntoTokensForSearching();

    /**
     * This will enable querying of this field with "group by".
     * @return this {@link FieldInstantiator} instance to chain other methods
     */
    FieldInstantiator groupByEnabled();

    /**
     * This will enable querying of this field with aggregation methods.
     * @return this {@link FieldInstantiator} instance to chain other methods
     */
    FieldInstantiator aggregationEnabled();

    /**
     * This will denote the format in which the field value must be stored.
     * @param fieldFormat in which to store the field value.
     * @return this {@link FieldInstantiator} instance to chain other methods
     */
    FieldInstantiator withFieldFormat(LQConstants.FieldFormat fieldFormat);

    /**
     * Mark the field as query searchable.
     * @return this {@link FieldInstantiator} instance to chain other methods
     */
    FieldInstantiator searchableThroughQuery();

    /**
     * Mark the field as storable - if the field value must be stored in storage
     * @return this {@link FieldInstantiator} instance to chain other methods
     */
    FieldInstantiator storable();

    /**
     * Creates and returns the configured {@link Field}
     * @return the created {@link Field}
     * @throws LQFieldException
     */
    Field instance() throws LQFieldException;

}
