/*
 * Serves as the entry point for log types: it hands out fresh builders and field instantiators,
 * finds log types by listing all of them from the remote service, and deletes them. Lookups are
 * plain GET calls with no local cache, so every call goes over the network. When the persistence
 * layer has a current transaction, deletion waits for that transaction and runs only after it
 * commits. Without a transaction, the DELETE request is sent at once.
 */
package com.zoho.commons.logquery.internal.logtype;

import com.adventnet.persistence.DataAccess;
import com.google.common.base.Preconditions;
import com.zoho.commons.logquery.FieldInstantiator;
import com.zoho.commons.logquery.LogType;
import com.zoho.commons.logquery.LogTypeCreator;
import com.zoho.commons.logquery.LogTypeManager;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQLogTypeException;
import com.zoho.commons.logquery.exception.LQProjectException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.TransactionHandler;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LogTypeManagerImpl implements LogTypeManager {

    private static final Logger LOGGER = Logger.getLogger(LogTypeManagerImpl.class.getName());

    private static LogTypeManagerImpl logTypeManagerInstance;

    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static LogTypeManager instance() {
        if (logTypeManagerInstance == null) {
            logTypeManagerInstance = new LogTypeManagerImpl();
        }
        return logTypeManagerInstance;
    }

    @Override
    public LogTypeCreator getLogTypeCreator() {
        return LogTypeCreatorImpl.instance();
    }

    @Override
    public LogType getLogType(String logTypeName) throws LQException {
        Preconditions.checkArgument(StringUtils.isNotBlank(logTypeName));
        // The name set here is not sent, because the listing action leaves out the logtype
        // parameter. The server returns all log types, and the match is done in the loop below.
        LogTypeImpl logTypeObj = new LogTypeImpl();
        logTypeObj.setLogTypeName(logTypeName);
        logTypeObj.setAction(LogTypeImpl.Action.GET_ALL_SERVICE_LOGTYPES);
        JSONObject response = LQHttpHandler.executeGet(logTypeObj);

        for (Object result : response.getJSONArray("result")) {
            JSONObject resultJson = (JSONObject) result;
            String logTypeNameFromJson = resultJson.getString("LOGTYPE_NAME");
            // Matching is exact and case-sensitive, and the first entry with this name decides the
            // result.
            if (logTypeNameFromJson.equals(logTypeName)) {
                boolean isActive = resultJson.getBoolean("IS_ACTIVE");
				// An inactive match returns null just like an unknown name, so callers such as the
				// creator's existence check cannot tell the two apart.
				if (!isActive) {
					LOGGER.log(Level.SEVERE,"Logtype found, But its inactive. It is scheduled for deletion in ZLQ. Resp :: {0}", resultJson);
					return null;
				}
				logTypeObj.setLogTypeName(logTypeNameFromJson);
				// valueOf throws IllegalArgumentException if the readable type from the server has
				// no matching LogTypeCategory constant.
				logTypeObj.setLogTypeCategory(LQConstants.LogTypeCategory.valueOf(resultJson.getString("LOGTYPE_TYPE_READABLE")));
				logTypeObj.setStatus(LQConstants.LogTypeStatus.ACTIVE);
				return logTypeObj;
			}
		}
        return null;
    }

    @Override
    public Iterator<LogType> getAllLogTypes() throws LQException {
        LogTypeImpl listRequest = new LogTypeImpl();
        listRequest.setAction(LogTypeImpl.Action.GET_ALL_SERVICE_LOGTYPES);
        JSONObject response = LQHttpHandler.executeGet(listRequest);

        List<LogType> logTypes = new ArrayList<>();
        for (Object result : response.getJSONArray("result")) {
            JSONObject resultJson = (JSONObject) result;
            LogTypeImpl logTypeObj = new LogTypeImpl();
            logTypeObj.setLogTypeName(resultJson.getString("LOGTYPE_NAME"));
            logTypeObj.setLogTypeCategory(LQConstants.LogTypeCategory.valueOf(resultJson.getString("LOGTYPE_TYPE_READABLE")));
            // Unlike getLogType, this includes inactive log types, each with its status derived
            // from IS_ACTIVE.
            logTypeObj.setStatus(LQConstants.LogTypeStatus.fromBooleanValue(resultJson.getBoolean("IS_ACTIVE")));
            logTypes.add(logTypeObj);
        }
        return logTypes.iterator();
    }

    @Override
    public void deleteLogType(LogType logType) throws LQLogTypeException {
        // The argument is cast to LogTypeImpl below, so it must be an instance of that class, such
        // as one returned by getLogType or getAllLogTypes.
        Preconditions.checkNotNull(logType,"LogType Should Not be null.");
        try{
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if (txn != null) {
                // delete remotely only once the surrounding transaction has committed
                txn.registerSynchronization(new TransactionHandler(status -> {
                    try{
                        // Only a committed transaction deletes remotely; a rollback or any other
                        // status leaves the log type in place. An error here becomes a
                        // RuntimeException thrown from afterCompletion.
                        if(status == Status.STATUS_COMMITTED){
                            ((LogTypeImpl)logType).setAction(LogTypeImpl.Action.DELETE);
                            JSONObject response = LQHttpHandler.executePost((LogTypeImpl)logType);
                            if(!response.get("ErrorCode").equals(LQConstants.SuccessCode.LOGTYPE_DELETION.getValue())){
                                throw new LQProjectException(response.toString());
                            }
                        }
                    }catch (LQException e) {
                        throw new RuntimeException(e);
                    }
                }));
            }else {
                ((LogTypeImpl)logType).setAction(LogTypeImpl.Action.DELETE);
                JSONObject response = LQHttpHandler.executePost((LogTypeImpl)logType);
                if(!response.get("ErrorCode").equals(LQConstants.SuccessCode.LOGTYPE_DELETION.getValue())){
                    // Without a transaction, the result is checked at once, and a non-success code
                    // raises an exception carrying the remote message and code.
                    throw new LQLogTypeException((String)response.get("Message"),(int)response.get("ErrorCode"));
                }
            }
        }catch (LQException | SystemException | RollbackException e) {
            // Request failures and transaction errors are rewrapped as LQLogTypeException carrying
            // only the original message.
            throw new LQLogTypeException(e.getMessage());
        }
    }

    @Override
    public FieldInstantiator getFieldInstantiator(){
        // Each call returns a new, independent FieldImpl with default settings.
        return new FieldImpl();
    }

}
