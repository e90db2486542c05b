package com.zoho.commons.logquery;

import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.data.LogRecordBuilder;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;

import java.util.List;

/**
 * Defines a set of methods to query the project and to put the logs
 */
public interface LQProject {
    /**
     * Gets an instance of {@link QueryBuilder}
     * @return {@link QueryBuilder} instance
     */
    QueryBuilder getQueryBuilder();

    /**
     * Gets an instance of {@link LogRecordBuilder}
     * @return {@link LogRecordBuilder} instance
     */
    LogRecordBuilder getLogRecordBuilder();

    /**
     * Gets an instance of {@link AssociationManager} to manage association between this project and {@link LogType}
     * @return {@link AssociationManager} instance
     */
    AssociationManager getLogTypeAssociationManager();

    /**
     * Returns the name of the project
     * @return name of the project
     */
    String getProjectName();

    /**
     * Puts one LogRecord for this project.
     * @param logType
     * @param recordBuilder
     * @throws LQException
     */
    void put(LogType logType, LogRecord recordBuilder) throws LQException;

    /**
     * Put a LogRecord with the specified upload type.
     * @param logType
     * @param logRecord
     * @param projectUploadType
     * @throws LQException
     */
    void put(LogType logType, LogRecord logRecord, LQConstants.ProjectUploadType projectUploadType) throws LQException;

    /**
     * Puts multiple LogRecords for this project.
     * @param logType
     * @param logRecords
     */
    void put(LogType logType, List<LogRecord> logRecords) throws LQException;

    /**
     * Puts multiple LogRecords for this project with an explicit ProjectUploadType value.
     * @param logType
     * @param logRecords
     * @param projectUploadType
     * @throws LQException
     */
    void put(LogType logType, List<LogRecord> logRecords, LQConstants.ProjectUploadType projectUploadType) throws LQException;
}
