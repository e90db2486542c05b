package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;

/**
 * @see LQProject
 */
public interface ProjectCreator {
    /**
     * Provides a name to the project being created
     * @param name
     * @return this {@link ProjectCreator} instance to chain other methods
     */
    ProjectCreator withName(String name);

    /**
     * Sets the default {@link com.zoho.commons.logquery.internal.LQConstants.ProjectUploadType} of this project
     * @param defaultUploadType
     * @return this {@link ProjectCreator} instance to chain other methods
     */
    ProjectCreator withDefaultUploadType(LQConstants.ProjectUploadType defaultUploadType);

    /**
     * Creates the project specified.
     * @throws LQException
     */
    void create() throws LQException;
}
