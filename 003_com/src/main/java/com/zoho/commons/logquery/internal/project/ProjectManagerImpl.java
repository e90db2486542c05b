/*
 * Looks up and deletes log-query projects for the current dataspace through one lazily created
 * shared instance. getProject reads the project row and its log-type association rows in one
 * joined select, copies them into a ProjectParamsImpl and wraps that in an LQProjectImpl,
 * returning null when nothing matches. deleteProject sends a delete request over HTTP and removes
 * the project row; when a JTA transaction is active, the HTTP call is deferred to a
 * synchronization that acts only once the transaction reports committed. Data-access failures are
 * rethrown as LQProjectException.
 */
package com.zoho.commons.logquery.internal.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Preconditions;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.commons.logquery.LQProject;
import com.zoho.commons.logquery.ProjectCreator;
import com.zoho.commons.logquery.ProjectManager;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQProjectException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.TransactionHandler;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;
import com.zoho.commons.util.ZCLDataSpaceIDSupplier;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.json.JSONObject;

public class ProjectManagerImpl implements ProjectManager{

	private static final Logger LOGGER = Logger.getLogger(ProjectCreatorImpl.class.getName());

	private static ProjectManagerImpl projectManagerInstance;

	private ProjectManagerImpl(){
	}
	
	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static ProjectManagerImpl instance() {
		if(projectManagerInstance == null) {
			projectManagerInstance = new ProjectManagerImpl();
		}
		return projectManagerInstance;
	}

	public LQProject getProject(String projectName) throws LQException {
		try {
			// Null, empty or whitespace-only names fail with IllegalArgumentException from Guava,
			// which the data-access catch below does not intercept.
			Preconditions.checkArgument(projectName != null && !projectName.isBlank(), "Project Name should not be null");
			SelectQuery selectQuery = new SelectQueryImpl(new Table("LQ_Project"));
			selectQuery.addSelectColumn(new Column("LQ_Project", "PROJECT_ID"));
			selectQuery.addSelectColumn(new Column("LQ_Project", "NAME"));
			selectQuery.addSelectColumn(new Column("LQ_Project", "LQ_APP_ID"));
			selectQuery.addSelectColumn(new Column("LQ_Project", "DEFAULT_UPLOAD_TYPE"));
			selectQuery.addSelectColumn(new Column("LQ_Log_Type_Association", "ASSOCIATION_ID"));
			selectQuery.addSelectColumn(new Column("LQ_Log_Type_Association", "PROJECT_ID"));
			selectQuery.addSelectColumn(new Column("LQ_Log_Type_Association", "LOGTYPE_NAME"));
			// Links each project to its association rows by PROJECT_ID, so one fetch returns the
			// project together with all its log types.
			selectQuery.addJoin(new Join("LQ_Project", "LQ_Log_Type_Association",new String[]{"PROJECT_ID"},new String[]{"PROJECT_ID"},1));
			// Limits the match to the caller's dataspace, so a project with the same name in
			// another dataspace is not returned.
			selectQuery.setCriteria(ZCCriteria.get(new Column("LQ_Project","ZCL_DATASPACE_ID"),
					ZCLDataSpaceIDSupplier.getInstance().getZCLDataspaceID(), 0).and(ZCCriteria.get(new Column("LQ_Project", "NAME"),
							projectName, 0)));
			DataObject dataObject = DBAccessAPI.getNoModuleInstance().getDataObject(selectQuery);
			// A null row means no project of this name exists in the dataspace, which callers
			// receive as a null result rather than an exception.
			Row row = dataObject.getRow("LQ_Project");
			if(row == null) {
				return null;
			}
			ProjectParamsImpl projectParams = new ProjectParamsImpl();
			projectParams.setProjectName(row.getString("NAME"));
			projectParams.setProjectId(row.getLong("PROJECT_ID"));
			projectParams.setLqAppId(row.getString("LQ_APP_ID"));
			// intValue unboxes the column value, so a null DEFAULT_UPLOAD_TYPE throws
			// NullPointerException here.
			projectParams.setUploadType(row.getInt("DEFAULT_UPLOAD_TYPE").intValue());
			// Reuses row for each association; names go into a set, so duplicates collapse, and
			// with no association rows the set stays empty.
			Iterator<Row> logTypes = dataObject.getRows("LQ_Log_Type_Association");
			Set<String> associatedLogTypes = new HashSet<>();
			while(logTypes.hasNext()) {
				row = logTypes.next();
				associatedLogTypes.add(row.getString("LOGTYPE_NAME"));
			}
			projectParams.setAssociatedLogTypes(associatedLogTypes);
			return new LQProjectImpl(projectParams);
		} catch (DataAccessException | ZCLSQLException e) {
			throw new LQProjectException(e);
		}
	}

	public ProjectCreator getProjectCreator() {
		return ProjectCreatorImpl.instance();
	}
	
	public void deleteProject(LQProject project) throws LQProjectException {
		Preconditions.checkNotNull(project, "Project Should Not be null.");
		// The cast requires the project to be an LQProjectImpl; any other LQProject implementation
		// fails with ClassCastException before any remote or database work.
		LQProjectConfig projConfig = new LQProjectConfig(((LQProjectImpl) project).getProjectParams(), LQProjectImpl.Action.DELETE);
		try {
			// Whether the calling thread is inside a transaction decides between deferred and
			// immediate remote deletion.
			Transaction txn = DataAccess.getTransactionManager().getTransaction();
			if(txn != null) {
				// The callback gets the final transaction status and sends the HTTP delete only
				// when it is committed, so a rollback leaves the remote project untouched; a
				// failed send or non-success reply is logged and rethrown unchecked, since the
				// callback cannot throw checked exceptions.
				TransactionHandler txnHandler = new TransactionHandler((status) -> {
					try {
						if(status.intValue() == Status.STATUS_COMMITTED) {
							JSONObject response = LQHttpHandler.executePost(projConfig);
							// Compares the reply's ErrorCode field with the deletion success code;
							// any other value puts the whole reply text into the exception
							// message.
							if (!response.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_DELETION.getValue())) {
								throw new LQProjectException(response.toString());
							}
						}	
					} catch (LQException e) {
						LOGGER.log(Level.SEVERE, "Exception in TransactionHandling : ",e);
						throw new RuntimeException(e);
					}
				});
				txn.registerSynchronization(txnHandler);
			}else {
				// Without a transaction the remote delete runs first and must succeed; on failure
				// the method throws before the local row is touched.
				JSONObject response = LQHttpHandler.executePost(projConfig);
				if (!response.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_DELETION.getValue())) {
					throw new LQProjectException(response.toString());
				}
			}
			// Inside a transaction this delete runs before the deferred HTTP call, which fires
			// only if the transaction holding this delete commits.
			DeleteQuery deleteQuery = new DeleteQueryImpl("LQ_Project");
			deleteQuery.setCriteria(new Criteria(new Column("LQ_Project", "PROJECT_ID"), ((LQProjectImpl) project).getProjectParams().getProjectId(), 0));
			DBAccessAPI.getNoModuleInstance().delete(deleteQuery);
		} catch (LQException | ZCLSQLException | SystemException | RollbackException e) {
			// Every failure, including the checked transaction exceptions, becomes an
			// LQProjectException carrying only the message text, without the original cause
			// attached.
			throw new LQProjectException(e.getMessage());
		}
	}
}
