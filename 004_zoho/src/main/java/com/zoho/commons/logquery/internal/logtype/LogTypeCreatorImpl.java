/*
 * Builds one LogTypeImpl through fluent with-calls, then sends it to Log Query through
 * LQHttpHandler. create() and update() first ask LQAccessAPI's LogTypeManager whether the name
 * exists, and each allows only one outcome of that check. On a successful create inside an active
 * transaction, a synchronization is registered that deletes the log type again if the transaction
 * rolls back. Errors from the service become LQLogTypeException, built from the response's Message
 * and ErrorCode.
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
	 * Each creator owns exactly one LogTypeImpl. withField appends to it, so reusing a creator
	 * adds to the fields it already holds.
	 */
	private final LogTypeImpl logType;

	private LogTypeCreatorImpl(LogTypeImpl logType) {
		this.logType = logType;
	}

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
		// The action must be set before validate(), which rejects a null action, and before
		// executePost, because LogTypeImpl takes its URL and parameters from the action.
		logType.setAction(LogTypeImpl.Action.ADD_OR_UPDATE);
		logType.validate();
		// A non-null lookup result means the name is already taken, which leads to the "LogType
		// Already Exist." error below.
		if (LQAccessAPI.getLogTypeManager().getLogType(logType.getName()) == null) {
			JSONObject response = LQHttpHandler.executePost(logType);
			// Success here means ErrorCode equals the Integer 0. With org.json, get() throws if
			// the key is absent.
			if(response.get("ErrorCode").equals(LQConstants.SuccessCode.LOGTYPE_CREATION.getValue())) {
				try {
					// With no active transaction, nothing is registered, and the created log type
					// stays in place whatever the caller does next.
					if(DataAccess.getTransactionManager().getTransaction() != null) {
						Transaction tnx = DataAccess.getTransactionManager().getTransaction();
						// Remove the created logtype again if the surrounding transaction is rolled back
						tnx.registerSynchronization(new TransactionHandler(status -> {
							try {
								// Only these two statuses trigger cleanup. The same LogTypeImpl is
								// switched to DELETE, so it sends MOVE_TO_TRASH for the same name.
								if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_MARKED_ROLLBACK) {
									logType.setAction(LogTypeImpl.Action.DELETE);
									JSONObject result = LQHttpHandler.executePost(logType);
									if (!result.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_DELETION.getValue())) {
										throw new LQProjectException(result.toString());
									}
								}
							} catch (LQException e) {
								// A failed deletion inside the callback surfaces as an unchecked
								// exception.
								throw new RuntimeException(e);
							}
						}));
					}
				} catch (SystemException | RollbackException e) {
					// Failures from the transaction manager or from registration are rethrown
					// unchecked. The log type has already been created at this point.
					throw new RuntimeException(e);
				}
			}
			else {
				// The casts need Message to be a String and ErrorCode to be an Integer; otherwise
				// a ClassCastException is thrown.
				throw new LQLogTypeException((String) response.get("Message"), (Integer) response.get("ErrorCode"));
			}
		} else {
			throw new LQLogTypeException("LogType Already Exist.");
		}
	}

	@Override
	public void update() throws LQException {
		logType.setAction(LogTypeImpl.Action.ADD_OR_UPDATE);
		logType.validate();
		// This is the reverse of the check in create(): the log type must already exist. No
		// rollback hook is registered for updates.
		if (LQAccessAPI.getLogTypeManager().getLogType(logType.getName()) != null) {
			JSONObject response = LQHttpHandler.executePost(logType);
			if(!response.get("ErrorCode").equals(LQConstants.SuccessCode.LOGTYPE_UPDATION.getValue())) {
				throw new LQLogTypeException((String) response.get("Message"), (Integer) response.get("ErrorCode"));
			}
		}  else {
			throw new LQLogTypeException("LogType does not Exist.");
		}
	}

}
