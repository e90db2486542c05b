/*
 * Provides one project's operations on top of a single ProjectParamsImpl. Query builders,
 * association managers and log uploads all read the project id, name, app id, upload type and the
 * cached set of associated log types from it. Every put overload turns a single record into a list
 * and passes it to one of two list forms. The upload-type form takes its sender from
 * LogSenderFactory, while the topic form always uses a ZQueueSender for the given topic. Both send
 * only when the log type's name is in the project's association cache.
 */
package com.zoho.commons.logquery.internal.project;

import com.zoho.commons.logquery.AssociationManager;
import com.zoho.commons.logquery.LQProject;
import com.zoho.commons.logquery.LogType;
import com.zoho.commons.logquery.QueryBuilder;
import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.data.LogRecordBuilder;
import com.zoho.commons.logquery.data.LogRecordImpl;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQUploadException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.QueryBuilderImpl;
import com.zoho.commons.logquery.internal.sender.LogSenderFactory;
import com.zoho.commons.logquery.internal.sender.LogSenderResource;
import com.zoho.commons.logquery.internal.sender.ZQueueSender;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONObject;

/**
 * Implementation class for {@link LQProject} which abstracts all the events/features that we can use for any particular project.
 *
 * @see ProjectParamsImpl
 */
public class LQProjectImpl implements LQProject {

    /**
     * Shared with every builder and manager this class hands out, so associations changed through
     * AssociationManagerImpl affect what put accepts here.
     */
    private final ProjectParamsImpl projectParams;

    /**
     * Maps each action to the string returned by getValue. Only CREATE differs from its constant
     * name.
     */
    public enum Action {
        CREATE("CREATE_SKIP_IAM"),
        DELETE("DELETE"),
        UNDO_DELETE("UNDO_DELETE"),
        RENAME("RENAME");
        private final String value;

        Action(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    LQProjectImpl(ProjectParamsImpl projectParams) {
        this.projectParams = projectParams;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Each call creates a new builder, so separate searches don't share parameters.
        return QueryBuilderImpl.instance(this.projectParams);
    }

    @Override
    public LogRecordBuilder getLogRecordBuilder() {
        // Each call returns a new record backed by a new, empty JSONObject.
        return new LogRecordImpl(new JSONObject());
    }

    @Override
    public AssociationManager getLogTypeAssociationManager() {
        // Each call creates a new manager with its own config, so with* settings made on one
        // manager don't carry over to another.
        return AssociationManagerImpl.instance(this);
    }

    @Override
    public String getProjectName() {
        return this.projectParams.getProjectName();
    }

    @Override
    public Long getProjectId() {
        return this.projectParams.getProjectId();
    }

    @Override
    public Set<String> getAssociatedLogTypes() {
        return this.projectParams.getAssociatedLogTypes();
    }

    @Override
    public void put(LogType logType, LogRecord singleEvent) throws LQException {
        // The single-record overloads wrap the record in Collections.singletonList, an immutable
        // one-element list. Without an explicit upload type, the project's configured type is
        // used.
        put(logType, Collections.singletonList(singleEvent), projectParams.getUploadType());
    }

    @Override
    public void put(LogType logType, LogRecord singleEvent, String topicForProducingZLQueryLog) throws LQException {
        // Goes to the private topic form, which bypasses LogSenderFactory.
        put(logType, Collections.singletonList(singleEvent), topicForProducingZLQueryLog);
    }

    @Override
    public void put(LogType logType, LogRecord singleEvent, LQConstants.ProjectUploadType projectUploadType) throws LQException {
        put(logType, Collections.singletonList(singleEvent), projectUploadType);
    }

    @Override
    public void put(LogType logType, List<LogRecord> listOfLogRecords) throws LQException {
        put(logType, listOfLogRecords, projectParams.getUploadType());
    }

    @Override
    public void put(LogType logType, List<LogRecord> listOfLogRecords, LQConstants.ProjectUploadType projectUploadType) throws LQException {
        // The association check uses only the in-memory cache. An unknown name throws
        // LQUploadException and nothing is sent.
        if (projectParams.doesLogTypeAssociated(logType.getName())) {
            // The same upload type both selects the sender and is recorded in the sender resource.
            LogSenderFactory.getInstance(projectUploadType)
                    .send(LogSenderResource.getSenderResource(projectParams.getLqAppId(), logType.getName(), listOfLogRecords, projectUploadType));
        } else {
            throw new LQUploadException("Association Not Exist for this logtype");
        }
    }

    /**
     * The resource is always tagged ZQUEUE, whatever upload type the project is configured with,
     * and the sender is the ZQueueSender for the given topic.
     */
    private void put(LogType logType, List<LogRecord> listOfLogRecords, String topicForProducingZLQueryLog) throws LQException {
        if (projectParams.doesLogTypeAssociated(logType.getName())) {
            ZQueueSender zQueueSender = ZQueueSender.getInstance(topicForProducingZLQueryLog);
            zQueueSender.send(LogSenderResource.getSenderResource(projectParams.getLqAppId(), logType.getName(), listOfLogRecords, LQConstants.ProjectUploadType.ZQUEUE));
        } else {
            throw new LQUploadException("Association Not Exist for this logtype");
        }
    }

    /**
     * Package-private so AssociationManagerImpl can reach the params after casting an LQProject
     * back to this class.
     */
    ProjectParamsImpl getProjectParams() {
        return this.projectParams;
    }

    @Override
    public String toString(){
        // The content comes from ProjectParamsImpl's own toString.
        return new StringJoiner(", ","LQProjectImpl{","}").add("projectParams="+this.projectParams).toString();
    }
}
