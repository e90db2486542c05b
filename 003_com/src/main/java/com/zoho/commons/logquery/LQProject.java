package com.zoho.commons.logquery;

import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.data.LogRecordBuilder;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;

import java.util.List;
import java.util.Set;

/**
 * Entry point for one Log Query project: uploading records, building searches and managing logtype
 * associations. In LQProjectImpl every put first checks that the logtype is associated with this
 * project and throws LQUploadException if it is not, so nothing is sent. The single-record forms
 * wrap the record in a one-element list and behave like the list forms. Forms without an upload
 * type use the project's default. The topic form always goes through the ZQueue sender.
 */
public interface LQProject {

    /**
     * @return Instance of QueryBuilder used to query/fetch logs
     */
    QueryBuilder getQueryBuilder();

    /**
     * @return Instance of LogRecordBuilder used to construct the log record
     */
    LogRecordBuilder getLogRecordBuilder();

    /**
     * @return Instance of AssociationManager which provides api to associate/remove a logtype with
     * a project
     */
    AssociationManager getLogTypeAssociationManager();

    /**
     * @return Project Name
     */
    String getProjectName();

    /**
     * @return Project Identifier
     */
    Long getProjectId();

    /**
     * @return logtypes associated with the project
     */
    Set<String> getAssociatedLogTypes();

    /**
     * @param logType     logtype associated
     * @param singleEvent instance of log event used to publish one event to Log Query
     * @throws LQException throws exception if we couldn't able to upload logs to LQ
     */
    void put(LogType logType, LogRecord singleEvent) throws LQException;

    /**
     * @param logType                        logtype associated
     * @param singleEvent                    instance of log event used to publish one event to Log Query
     * @param topicForProducingZLQueryLog topic for generating the zquery
     * @throws LQException throws exception if we couldn't able to upload logs to LQ
     */
    void put(LogType logType, LogRecord singleEvent, String topicForProducingZLQueryLog) throws LQException;

    /**
     * @param logType         logtype associated
     * @param singleEvent     instance of log event used to publish one event to Log Query
     * @param projectUploadType to help us to get a particular instance of LogSender
     * @throws LQException throws exception if we couldn't able to upload logs to LQ
     */
    void put(LogType logType, LogRecord singleEvent, LQConstants.ProjectUploadType projectUploadType) throws LQException;

    /**
     * @param logType       logtype associated
     * @param listOfLogRecords contains list of events that needs to be published in LQ
     * @throws LQException throws exception if we couldn't able to upload logs to LQ
     */
    void put(LogType logType, List<LogRecord> listOfLogRecords) throws LQException;

    /**
     * @param logType           logtype associated
     * @param listOfLogRecords contains list of events that needs to be published in LQ
     * @param projectUploadType       to help us to get a particular instance of LogSender
     * @throws LQException throws exception if we couldn't able to upload logs to LQ
     */
    void put(LogType logType, List<LogRecord> listOfLogRecords, LQConstants.ProjectUploadType projectUploadType) throws LQException;
}
