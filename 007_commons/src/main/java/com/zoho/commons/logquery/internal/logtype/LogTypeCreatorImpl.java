/*
 * Collects a log type's name, category and fields into a LogTypeImpl through a fluent builder.
 * create() then registers the log type remotely with an ADD request, after checking that no active
 * log type of that name exists. When the persistence layer has an open transaction, a
 * synchronization is attached to it. If that transaction rolls back, the synchronization sends a
 * DELETE request for the same log type, so the remote state follows the local outcome.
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
		logType.setLogTypeName(name);
		return this;
	}

	@Override
	public LogTypeCreator withType(LQConstants.LogTypeCategory type) {
		logType.setLogTypeCategory(type);
		return this;
	}

	@Override
	public LogTypeCreator withField(Field field) {
		logType.addCommonField(field);
		return this;
	}

	@Override
	public LogTypeCreator withFields(List<Field> field) {
		logType.addCommonFields(field);
		return this;
	}

	@Override
	public void create() throws LQException {
		logType.setAction(LogTypeImpl.Action.ADD);
		logType.validate();
		// getLogType returns null both for an unknown name and for an inactive one. Only an active
		// match with this name leads to the "already exist" error.
		if(LQAccessAPI.getLogTypeManager().getLogType(logType.getLogTypeName()) == null) {
			JSONObject response = LQHttpHandler.executePost(logType);
			// Any error code other than the creation success value aborts the call, and the remote
			// message and code are carried into the exception.
			if (!response.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_CREATION.getValue())) {
				throw new LQLogTypeException((String)response.get("Message"),(int)response.get("ErrorCode"));
			}else{
				try {
                    if (DataAccess.getTransactionManager().getTransaction() != null) {
                        Transaction tnx = DataAccess.getTransactionManager().getTransaction();
                        // undo the remote creation when the surrounding transaction does not commit
                        tnx.registerSynchronization(new TransactionHandler(status -> {
                            try{
                                if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_MARKED_ROLLBACK) {
                                    // The captured logType object is reused, so switching its
                                    // action to DELETE changes both the URL and the parameters
                                    // sent. A failure here surfaces as an unchecked exception from
                                    // afterCompletion.
                                    logType.setAction(LogTypeImpl.Action.DELETE);
                                    JSONObject result = LQHttpHandler.executePost(logType);
                                    if (!result.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_DELETION.getValue())) {
                                        throw new LQProjectException(result.toString());
                                    }
                                }
                            }catch (LQException e) {
                                throw new RuntimeException(e);
                            }
                        }));
                    }
                } catch (SystemException | RollbackException e) {
                    throw new RuntimeException(e);
                }
			}
		}else{
			throw new LQLogTypeException("LogType Already Exist.");
		}
	}

}
