/*
 * Manages a log type's association with a project across three stores: the remote service reached
 * through LQHttpHandler.executePost, the LQ_Log_Type_Association table, and the project's
 * in-memory set of associated log type names in ProjectParamsImpl. The with* methods fill one
 * shared LogTypeAssociationConfigImpl. Each operation then sends that config with its action set
 * to ASSOCIATE or REMOVE. A call counts as successful when the reply's ErrorCode equals the
 * ASSOCIATION success code. When DataAccess reports an active transaction, a TransactionHandler
 * synchronization ties the cache and remote steps to the transaction's outcome.
 * doesAssociationExist reads only the in-memory set.
 */
package com.zoho.commons.logquery.internal.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.base.Preconditions;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.UpdateStatement;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.commons.logquery.AssociationManager;
import com.zoho.commons.logquery.LQProject;
import com.zoho.commons.logquery.LogType;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQLogTypeException;
import com.zoho.commons.logquery.exception.LQProjectException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.TransactionHandler;
import com.zoho.commons.logquery.internal.logtype.LogTypeImpl;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.json.JSONObject;

public class AssociationManagerImpl implements AssociationManager {

    private static final Logger LOGGER = Logger.getLogger(AssociationManagerImpl.class.getName());
    /**
     * One mutable config is shared by all builder calls and operations. Each operation overwrites
     * its action field, so the next call finds whatever action the previous one left there.
     */
    private final LogTypeAssociationConfigImpl logTypeAssociationConfig;

    private AssociationManagerImpl(LQProject lqProject) {
        this.logTypeAssociationConfig = new LogTypeAssociationConfigImpl();
        // The cast requires the project to be an LQProjectImpl. Any other LQProject implementation
        // fails here with ClassCastException.
        this.logTypeAssociationConfig.setProjectParams(((LQProjectImpl) lqProject).getProjectParams());
    }

    static AssociationManagerImpl instance(LQProject lqProject) {
        return new AssociationManagerImpl(lqProject);
    }

    @Override
    public AssociationManager withLogType(LogType logType) {
        // In the same way, the log type must be a LogTypeImpl or the cast throws
        // ClassCastException.
        this.logTypeAssociationConfig.setLogType((LogTypeImpl) logType);
        return this;
    }

    @Override
    public AssociationManager withStorageRetentionDays(int storageRetentionDays) {
        this.logTypeAssociationConfig.setStorageDays(storageRetentionDays);
        return this;
    }

    @Override
    public AssociationManager withDescription(String description) {
        this.logTypeAssociationConfig.setDescription(description);
        return this;
    }

    @Override
    public AssociationManager withSearchableDays(int searchableDays) {
        this.logTypeAssociationConfig.setSearchableDays(searchableDays);
        return this;
    }

    @Override
    public void associate() throws LQException {
        // Validation and the duplicate check both run before any remote call. A log type already
        // in the in-memory set therefore causes no request.
        logTypeAssociationConfig.validate();
        if(doesAssociationExist())
        {
            throw new LQProjectException("The logtype already got associated");
        }
        try {
            logTypeAssociationConfig.setAction(LogTypeAssociationConfigImpl.Action.ASSOCIATE);
            // The remote association is made first. The table row and the cache entry are written
            // only after a success reply.
            JSONObject response = LQHttpHandler.executePost(this.logTypeAssociationConfig);
            if (response.get("ErrorCode").equals(LQConstants.SuccessCode.ASSOCIATION.getValue())) {
                try {
                    // With no active transaction this is null, so no synchronization is registered
                    // and nothing undoes the remote association automatically.
                    final Transaction transaction = DataAccess.getTransactionManager().getTransaction();
                    if (transaction != null)
                    {
                        // Undo the remote association if the surrounding transaction rolls back
                        transaction.registerSynchronization(new TransactionHandler((status) -> {
                            try {
                                // A transaction that is only marked for rollback also triggers the
                                // cache and remote removal. A failed removal is logged and rethrown
                                // unchecked.
                                if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_MARKED_ROLLBACK) {
                                    logTypeAssociationConfig.getProjectParams().removeLogType(logTypeAssociationConfig.getLogType().getName());
                                    logTypeAssociationConfig.setAction(LogTypeAssociationConfigImpl.Action.REMOVE);
                                    JSONObject jsonObject = LQHttpHandler.executePost(logTypeAssociationConfig);
                                    if (!jsonObject.get("ErrorCode").equals(LQConstants.SuccessCode.ASSOCIATION.getValue())) {
                                        throw new LQProjectException(jsonObject.toString());
                                    }
                                }
                            } catch (LQException e) {
                                LOGGER.log(Level.SEVERE,"Exception in Rollback handling : "+" Project Name-{1} LogType-{0}", new Object[]{logTypeAssociationConfig.getLogType().getName(), logTypeAssociationConfig.getProjectParams().getProjectName()});
                                throw new RuntimeException(e);
                            }
                        }));
                    }
                } catch (SystemException | RollbackException e) {
                    // A failure to register the synchronization is rethrown unchecked, after the
                    // remote association has already been made.
                    throw new RuntimeException(e);
                }
                // The row takes its values from the same config that was sent remotely: project
                // id, log type name, description, storage days and searchable days.
                Row row = new Row("LQ_Log_Type_Association");
                row.set("PROJECT_ID", logTypeAssociationConfig.getProjectParams().getProjectId());
                row.set("LOGTYPE_NAME", logTypeAssociationConfig.getLogType().getName());
                row.set("DESCRIPTION", logTypeAssociationConfig.getDescription());
                row.set("STORAGE_RETENTION_DAYS", logTypeAssociationConfig.getStorageDays());
                row.set("SEARCHABLE_DAYS", logTypeAssociationConfig.getSearchableDays());

                DataObject dObj = new WritableDataObject();
                dObj.addRow(row);
                // A DataAccessException from this write is turned into an LQProjectException by
                // the outer catch, and the cache entry below is then not added.
                DBAccessAPI.getNoModuleInstance().update(dObj);
                // The cache entry is added only after the row write returns. A later rollback
                // removes it again through the synchronization registered above.
                logTypeAssociationConfig.getProjectParams().getAssociatedLogTypes().add(logTypeAssociationConfig.getLogType().getName());
            } else {
                // A non-success reply becomes an LQLogTypeException carrying the remote Message
                // and ErrorCode. The (int) cast needs ErrorCode to be an Integer in the JSON.
                throw new LQLogTypeException((String) response.get("Message"), (int) response.get("ErrorCode"));
            }
        } catch (DataAccessException e) {
            throw new LQProjectException(e.getMessage());
        }
    }

    @Override
    public void updateAssociation() throws LQException {
        // Unlike associate, there is no existence check and no transaction hook. The remote update
        // is sent, and on success the matching row's three editable columns are overwritten, while
        // the in-memory set is left unchanged.
        logTypeAssociationConfig.validate();
        // The action is set again here because the shared config may still hold REMOVE from an
        // earlier call.
        logTypeAssociationConfig.setAction(LogTypeAssociationConfigImpl.Action.ASSOCIATE);
        JSONObject response = LQHttpHandler.executePost(this.logTypeAssociationConfig);
        if(!response.get("ErrorCode").equals(LQConstants.SuccessCode.ASSOCIATION.getValue())) {
            throw new LQLogTypeException((String)response.get("Message"), (int)response.get("ErrorCode"));
        }

        UpdateQuery uquery = new UpdateQueryImpl("LQ_Log_Type_Association");
        Criteria c1 = ZCCriteria.get(new Column("LQ_Log_Type_Association", "PROJECT_ID"), (logTypeAssociationConfig.getProjectParams().getProjectId()), 0);
        Criteria c2 = ZCCriteria.get(new Column("LQ_Log_Type_Association", "LOGTYPE_NAME"), logTypeAssociationConfig.getLogType().getName(), 0);
        // Both criteria together select the row for this project id and log type name. If no row
        // matches, the update changes nothing.
        uquery.setCriteria(c1.and(c2));
        uquery.setUpdateColumn("DESCRIPTION", logTypeAssociationConfig.getDescription());
        uquery.setUpdateColumn("STORAGE_RETENTION_DAYS", logTypeAssociationConfig.getStorageDays());
        uquery.setUpdateColumn("SEARCHABLE_DAYS", logTypeAssociationConfig.getSearchableDays());
        // try-with-resources closes the statement even when executeUpdate throws. A
        // ZCLSQLException is wrapped as an LQProjectException.
        try (UpdateStatement updateStatement = DBAccessAPI.getNoModuleInstance().getUpdateStatement(uquery)) {
            updateStatement.executeUpdate();
        } catch (ZCLSQLException e) {
            throw new LQProjectException(e);
        }
    }

    @Override
    public boolean doesAssociationExist() {
        // Guava's checkNotNull throws NullPointerException with the given message when the log
        // type or the project params are missing, before the lookup.
        Preconditions.checkNotNull(logTypeAssociationConfig.getLogType(), "LogType should not be null");
        Preconditions.checkNotNull(logTypeAssociationConfig.getProjectParams(), "Project should not be null");

        // Reads only the cached name set, never the table or the remote service.
        return logTypeAssociationConfig.getProjectParams().doesLogTypeAssociated(logTypeAssociationConfig.getLogType().getName());
    }

    @Override
    public void removeAssociation() throws LQException {
        Preconditions.checkNotNull(logTypeAssociationConfig.getLogType(), "LogType should not be null");
        Preconditions.checkNotNull(logTypeAssociationConfig.getProjectParams(), "Project should not be null");

        try {
            // A name missing from the cache means no removal is attempted in any of the three
            // stores.
            if (!doesAssociationExist()) {
                throw new LQProjectException("Association Not Exist");
            }
            // With a transaction, the remote and cache removal wait until commit while the local
            // delete happens now. Without one, the remote removal runs first, and its failure
            // stops before the delete.
            final Transaction transaction = DataAccess.getTransactionManager().getTransaction();
            if (transaction != null)
            {
                // Remove the remote association only once the surrounding transaction commits
                transaction.registerSynchronization(new TransactionHandler((status) -> {
                    try {
                        // Only a committed transaction triggers the cache and remote removal.
                        // After a rollback both are left as they were.
                        if (status == Status.STATUS_COMMITTED) {
                            // The cache entry is removed before the remote call, so it is gone
                            // even if the remote removal then fails.
                            logTypeAssociationConfig.getProjectParams().removeLogType(logTypeAssociationConfig.getLogType().getName());
                            logTypeAssociationConfig.setAction(LogTypeAssociationConfigImpl.Action.REMOVE);
                            JSONObject logTypesReponse = LQHttpHandler.executePost(logTypeAssociationConfig);
                            if (!logTypesReponse.get("ErrorCode").equals(LQConstants.SuccessCode.ASSOCIATION.getValue())) {
                                throw new LQLogTypeException((String) logTypesReponse.get("Message"), (int) logTypesReponse.get("ErrorCode"));
                            }
                        }
                    } catch (LQException e) {
                        // The placeholders place the project name at index 1 and the log type at
                        // index 0, in the same order as the argument array.
                        LOGGER.log(Level.SEVERE,"Exception in Rollback handling :  Project Name-{1} LogType-{0}",new Object[]{logTypeAssociationConfig.getLogType().getName(), logTypeAssociationConfig.getProjectParams().getProjectName()});
                        throw new RuntimeException(e);
                    }
                }));
            }
            else
            {
                // Without a transaction the remote removal happens right away and before the row
                // delete. A failure reply throws here, so the row and the cache entry are kept.
                logTypeAssociationConfig.setAction(LogTypeAssociationConfigImpl.Action.REMOVE);
                JSONObject jsonObject = LQHttpHandler.executePost(this.logTypeAssociationConfig);
                if (!jsonObject.get("ErrorCode").equals(LQConstants.SuccessCode.ASSOCIATION.getValue())) {
                    throw new LQLogTypeException((String) jsonObject.get("Message"), (int) jsonObject.get("ErrorCode"));
                }
            }

            Criteria c1 = new Criteria(new Column("LQ_Log_Type_Association", "PROJECT_ID"), logTypeAssociationConfig.getProjectParams().getProjectId(), 0);
            Criteria c2 = new Criteria(new Column("LQ_Log_Type_Association", "LOGTYPE_NAME"), logTypeAssociationConfig.getLogType().getName(), 0, false);
            c1 = c1.and(c2);
            DeleteQuery query = new DeleteQueryImpl("LQ_Log_Type_Association");
            query.setCriteria(c1);
            // The row for this project and log type is deleted in both paths. A failure arrives as
            // ZCLSQLException and becomes an LQProjectException below.
            DBAccessAPI.getNoModuleInstance().delete(query);
            // Without a transaction, removed from the cache only after the row delete returns.
            if (transaction == null) {
                logTypeAssociationConfig.getProjectParams().removeLogType(logTypeAssociationConfig.getLogType().getName());
            }
        } catch (ZCLSQLException | SystemException | RollbackException e) {
            throw new LQProjectException(e.getMessage());
        }
    }
}
