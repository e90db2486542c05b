/*
 * Builds a log type definition through chained setters on one private LogTypeImpl, then registers
 * or changes it with the remote log query service over HTTP. create() sends an add-or-update
 * request only when the log type manager doesn't already know the name. If a transaction is
 * active, it also registers a synchronization that sends a delete request should that transaction
 * roll back. update() sends the same request only for a name that is already known. Both validate
 * before any remote call, and a rejected response surfaces as LQLogTypeException carrying the
 * service's message and error code.
 */
package com.zoho.commons.logquery.internal.logtype;

import com.adventnet.persistence.DataAccess;
import com.zoho.commons.logquery.Field;
import com.zoho.commons.logquery.LQAccessAPI;
import com.zoho.commons.logquery.LogTypeCreator;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQLogTypeException;
import com.zoho.commons.logquery.exception.LQProjectException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.TransactionHandler;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;

import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.json.JSONObject;

public class LogTypeCreatorImpl implements LogTypeCreator {

    /**
     * The log type being assembled; every with-method mutates it and both create and update send
     * it, so one creator describes one log type.
     */
    private final LogTypeImpl logType;

    private LogTypeCreatorImpl(LogTypeImpl logType) {
        this.logType = logType;
    }

    /**
     * Each call starts from a fresh, empty LogTypeImpl, so separate builders never share state.
     */
    public static LogTypeCreatorImpl instance() {
        return new LogTypeCreatorImpl(new LogTypeImpl());
    }

    @Override
    public LogTypeCreator withName(String name) {
        this.logType.setLogTypeName(name);
        return this;
    }

    @Override
    public LogTypeCreator withType(LQConstants.LogTypeCategory type) {
        this.logType.setLogTypeCategory(type);
        return this;
    }

    @Override
    public LogTypeCreator withField(Field field) {
        this.logType.addCommonField(field);
        return this;
    }

    @Override
    public LogTypeCreator withFields(List<Field> field) {
        this.logType.addCommonFields(field);
        return this;
    }

    @Override
    public void create() throws LQException {
        // The action must be set before posting, since the same object is serialized for both add
        // and delete requests.
        this.logType.setAction(LogTypeImpl.Action.ADD_OR_UPDATE);
        logType.validate();

        // Existence is checked through the log type manager first; a known name fails with
        // "LogType Already Exist." before any HTTP call.
        if (LQAccessAPI.getLogTypeManager().getLogType(logType.getLogTypeName()) == null) {
            JSONObject response = LQHttpHandler.executePost(logType);
            // Success means the returned ErrorCode equals the creation success code; any other
            // value goes to the else branch and is thrown.
            if (response.get("ErrorCode").equals(LQConstants.SuccessCode.LOGTYPE_CREATION.getValue())) {
                try {
                    // With no active transaction the remote log type simply stays created and no
                    // rollback cleanup is registered.
                    if (DataAccess.getTransactionManager().getTransaction() != null) {
                        Transaction tnx = DataAccess.getTransactionManager().getTransaction();
                        // Delete the remotely created log type if the surrounding transaction rolls back
                        tnx.registerSynchronization(new TransactionHandler(status -> {
                            try {
                                if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_MARKED_ROLLBACK) {
                                    // Switching the shared logType to DELETE reuses the same
                                    // definition for the compensating request, and this change
                                    // stays on the creator afterwards.
                                    this.logType.setAction(LogTypeImpl.Action.DELETE);
                                    JSONObject result = LQHttpHandler.executePost(logType);
                                    if (!result.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_DELETION.getValue())) {
                                        throw new LQProjectException(result.toString());
                                    }
                                }
                            } catch (LQException e) {
                                // The status callback cannot throw checked exceptions, so
                                // LQException is wrapped in an unchecked one.
                                throw new RuntimeException(e);
                            }
                        }));
                    }
                } catch (SystemException | RollbackException e) {
                    // Registration failures become unchecked, and by this point the remote log
                    // type has already been created.
                    throw new RuntimeException(e);
                }
            } else {
                throw new LQLogTypeException((String) response.get("Message"), (Integer) response.get("ErrorCode"));
            }
        } else {
            throw new LQLogTypeException("LogType Already Exist.");
        }
    }

    @Override
    public void update() throws LQException {
        this.logType.setAction(LogTypeImpl.Action.ADD_OR_UPDATE);
        logType.validate();

        // Proceeds only for a name the manager already knows, the reverse of create's check.
        if (LQAccessAPI.getLogTypeManager().getLogType(logType.getLogTypeName()) != null) {
            JSONObject response = LQHttpHandler.executePost(logType);
            if (!response.get("ErrorCode").equals(LQConstants.SuccessCode.LOGTYPE_UPDATION.getValue())) {
                throw new LQLogTypeException((String) response.get("Message"), (Integer) response.get("ErrorCode"));
            }
        } else {
            throw new LQLogTypeException("LogType does not Exist.");
        }
    }

}
