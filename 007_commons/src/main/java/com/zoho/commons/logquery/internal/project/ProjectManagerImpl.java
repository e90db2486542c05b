/*
 * Looks up and deletes log query projects stored in LQ_Project for the current dataspace, and
 * hands out creators. getProject rebuilds a ProjectParamsImpl from the matching row and wraps it
 * in LQProjectImpl; ProjectCreatorImpl.create calls it to detect duplicate names. deleteProject
 * removes both the local row and the remote project. With an active transaction, the remote delete
 * waits until commit; without one, it runs first and the row is deleted only if it succeeded. A
 * single shared instance is created lazily by instance().
 */
package com.zoho.commons.logquery.internal.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.google.common.base.Preconditions;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.ZCDataSet;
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

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ProjectManagerImpl implements ProjectManager
{
    private static final Logger LOGGER = Logger.getLogger(ProjectCreatorImpl.class.getName());
    private static ProjectManagerImpl projectManagerInstance;


    private ProjectManagerImpl() {
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static ProjectManagerImpl instance() {
        if (projectManagerInstance == null) {
            projectManagerInstance = new ProjectManagerImpl();
        }
        return projectManagerInstance;
    }

    @Override
    public LQProject getProject(String projectName) throws LQException {

        try {
            // A blank name fails with IllegalArgumentException rather than LQException, before any
            // query runs.
            Preconditions.checkArgument(StringUtils.isNotBlank(projectName), "Project Name should not be null");

            SelectQuery selectQuery = new SelectQueryImpl(new Table("LQ_Project"));
            selectQuery.addSelectColumn(new Column("LQ_Project", "PROJECT_ID"));
            selectQuery.addSelectColumn(new Column("LQ_Project", "NAME"));
            selectQuery.addSelectColumn(new Column("LQ_Project", "LQ_APP_ID"));
            selectQuery.addSelectColumn(new Column("LQ_Project", "DEFAULT_UPLOAD_TYPE"));
            // Both conditions are joined with and, so the same name in another dataspace does not
            // match.
            selectQuery.setCriteria(new Criteria(new Column("LQ_Project", "ZCL_DATASPACE_ID"), ZCLDataSpaceIDSupplier.getInstance().getZCLDataspaceID(), 0)
                    .and(new Criteria(new Column("LQ_Project", "NAME"), projectName, 0, false)));

            try (ZCDataSet dataSet = DBAccessAPI.getNoModuleInstance().getDataSet(selectQuery)) {
                // Only the first matching row is used; with no row, the dataset is closed and the
                // method returns null.
                if (dataSet.next()) {
                    ProjectParamsImpl projectParams = new ProjectParamsImpl();
                    projectParams.setProjectName((String) dataSet.getValue("NAME"));
                    projectParams.setProjectId((Long) dataSet.getValue("PROJECT_ID"));
                    projectParams.setLqAppId((String) dataSet.getValue("LQ_APP_ID"));
                    // The stored int is mapped back through setUploadType(int); a value that
                    // matches no enum constant leaves the default FILE.
                    projectParams.setUploadType((int) dataSet.getValue("DEFAULT_UPLOAD_TYPE"));
                    return new LQProjectImpl(projectParams);
                }
            }
        } catch (ZCLSQLException e) {
            throw new LQProjectException(e);
        }
        return null;
    }

    @Override
    public ProjectCreator getProjectCreator() {
        // A new creator each time, never shared.
        return ProjectCreatorImpl.instance();
    }

    @Override
    public void deleteProject(LQProject project) throws LQProjectException {
        Preconditions.checkNotNull(project, "Project Should Not be null.");
        // Only LQProjectImpl instances are accepted; any other implementation causes a
        // ClassCastException. The config is built before the branch so the commit callback can
        // capture it.
        LQProjectConfig projConfig = new LQProjectConfig(((LQProjectImpl) project).getProjectParams(), LQProjectImpl.Action.DELETE);

        try {
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if (txn != null) {
                // Delete the remote project only once the surrounding transaction has committed
                txn.registerSynchronization(new TransactionHandler((status) -> {
                    try {
                        // Only a commit triggers the remote delete; on rollback the local row
                        // comes back and the remote project is left in place.
                        if (status == Status.STATUS_COMMITTED) {
                            JSONObject response = LQHttpHandler.executePost(projConfig);
                            if (!response.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_DELETION.getValue())) {
                                throw new LQProjectException(response.toString());
                            }
                        }
                    } catch (LQException e) {
                        LOGGER.log(Level.SEVERE, "Exception in TransactionHandling : ", e);
                        // Logged and then rethrown unchecked, because the callback cannot throw
                        // LQException.
                        throw new RuntimeException(e);
                    }

                }));
            }
            else {
                // Without a transaction, a failed remote delete throws here and the local row is
                // left untouched.
                JSONObject response = LQHttpHandler.executePost(projConfig);
                if (!response.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_DELETION.getValue())) {
                    throw new LQProjectException(response.toString());
                }
            }

            DeleteQuery deleteQuery = new DeleteQueryImpl("LQ_Project");
            // Deletes by the PROJECT_ID that getProject filled in. A params object whose id was
            // never set holds 0.
            deleteQuery.setCriteria(new Criteria(new Column("LQ_Project", "PROJECT_ID"), ((LQProjectImpl) project).getProjectParams().getProjectId(), 0));
            DBAccessAPI.getNoModuleInstance().delete(deleteQuery);
        } catch (LQException | ZCLSQLException | SystemException | RollbackException e) {
            // Every failure type becomes LQProjectException, keeping only the message.
            throw new LQProjectException(e.getMessage());
        }
    }


}
