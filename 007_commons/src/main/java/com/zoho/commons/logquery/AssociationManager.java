package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;

/**
 * Defines a set of methods to associate - dissociate a {@link LogType} to {@link LQProject}
 */
public interface AssociationManager {

    /**
     * Defines a LogType to associate with the project
     * @param logType of type {@link LogType}
     * @return this {@link AssociationManager} instance to chain other methods
     */
    AssociationManager withLogType(LogType logType);

    /**
     * A description for the association.
     * @param description
     * @return this {@link AssociationManager} instance to chain other methods
     */
    AssociationManager withDescription(String description);

    /**
     * How many days the associated logs must be stored?
     * @param storageRetentionDays
     * @return this {@link AssociationManager} instance to chain other methods
     */
    AssociationManager withStorageRetentionDays(int storageRetentionDays);

    /**
     * How many days the logs must be searchable
     * @param searchableDays
     * @return this {@link AssociationManager} instance to chain other methods
     */
    AssociationManager withSearchableDays(int searchableDays);

    /**
     * Associates the configured {@link LogType} to the project.
     * @throws LQException - refer error code for more details
     */
    void associate() throws LQException;

    /**
     * Returns whether the association exists or not
     * @return true if the association between the LogType and the Project exists.
     * @throws LQException
     */
    boolean doesAssociationExist() throws LQException;

    /**
     * Removes the association of the logType and the Project.
     * @throws LQException
     */
    void removeAssociation() throws LQException;
}
