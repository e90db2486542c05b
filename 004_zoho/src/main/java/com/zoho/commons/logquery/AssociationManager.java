/*
 * A fluent contract in which the with-methods set a log type, description, storage retention and
 * searchable days and return a manager for chaining. The other four methods then create, update,
 * check or remove the association, and each can throw LQException.
 */
package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;

public interface AssociationManager {

    AssociationManager withLogType(LogType logType);
    AssociationManager withDescription(String description);
    AssociationManager withStorageRetentionDays(int storageRetentionDays);
    AssociationManager withSearchableDays(int searchableDays);

    void associate() throws LQException;
    void updateAssociation() throws LQException;
    boolean doesAssociationExist() throws LQException;
    void removeAssociation() throws LQException;

}
