/*
 * Creates a log query project both remotely and locally. The with-methods fill one
 * ProjectParamsImpl, then create() validates it and checks that no project with that name is
 * stored for the current dataspace. It then posts a create request through LQHttpHandler, keeps
 * the returned projectID as the app id, and inserts an LQ_Project row. When a transaction is
 * active, a synchronization is registered so that a rollback deletes the remote project again.
 * Each instance() call returns a fresh creator, so settings never carry over from one creation to
 * the next.
 */
package com.zoho.commons.logquery.internal.project;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.commons.logquery.ProjectCreator;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQProjectException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.TransactionHandler;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;
import com.zoho.commons.util.ZCLDataSpaceIDSupplier;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.json.JSONObject;

public class ProjectCreatorImpl implements ProjectCreator
{
    /**
     * Owned by this creator and changed by the with-methods; create() also stores the app id here,
     * so the DELETE config built in the rollback callback refers to the project that was just
     * created.
     */
    private final ProjectParamsImpl params;
    private ProjectCreatorImpl()
    {
        params = new ProjectParamsImpl();
    }

    /**
     * Not cached: each call gets its own independent params object.
     */
    public static ProjectCreatorImpl instance() {
        return new ProjectCreatorImpl();
    }

    @Override
    public ProjectCreator withName(String projectName) {
        params.setProjectName(projectName);
        return this;
    }

    @Override
    public ProjectCreator withDefaultUploadType(LQConstants.ProjectUploadType projectUploadType) {
        params.setUploadType(projectUploadType);
        return this;
    }

    @Override
    public void create() throws LQException
    {
        // Only the name is checked; a creator whose withName was never called fails here with
        // IllegalArgumentException before any remote call.
        params.validate();
        if(ProjectManagerImpl.instance().getProject(params.getProjectName()) == null)
        {
            try
            {
                LQProjectConfig projConfig = new LQProjectConfig(params, LQProjectImpl.Action.CREATE);
                JSONObject response = LQHttpHandler.executePost(projConfig);

                // Any code other than the PROJECT_CREATION success code turns the whole response
                // into the exception message, and no row is written.
                if(response.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_CREATION.getValue()))
                {
                    // setLqAppId throws IllegalArgumentException if the returned id is blank.
                    params.setLqAppId((String) response.get("projectID"));
                }
                else {
                    throw new LQProjectException(response.toString());
                }

                try {
                    // Registration happens after the remote create and before the local insert, so
                    // a failed insert inside a transaction that then rolls back still removes the
                    // remote project. Without a transaction, nothing is registered and the remote
                    // project stays even if the insert fails.
                    Transaction txn = DataAccess.getTransactionManager().getTransaction();
                    if (txn != null) {
                        // Remove the remotely created project again if the surrounding transaction rolls back
                        txn.registerSynchronization(new TransactionHandler((status) -> {
                            try {
                                if (status == Status.STATUS_MARKED_ROLLBACK || status == Status.STATUS_ROLLEDBACK) {
                                    LQProjectConfig delconfig = new LQProjectConfig(params, LQProjectImpl.Action.DELETE);
                                    JSONObject result = LQHttpHandler.executePost(delconfig);
                                    if (!result.get("ErrorCode").equals(LQConstants.SuccessCode.PROJECT_DELETION.getValue())) {
                                        throw new LQProjectException(result.toString());
                                    }
                                }
                            } catch (LQException e) {
                                // The callback cannot throw the checked LQException, so a failed
                                // remote delete surfaces as an unchecked exception.
                                throw new RuntimeException(e);
                            }
                        }));
                    }
                } catch (SystemException | RollbackException e) {
                    // These come from looking up or registering with the transaction and escape as
                    // unchecked exceptions, not as LQProjectException.
                    throw new RuntimeException(e);
                }

                Row newProject = new Row("LQ_Project");
                newProject.set("LQ_APP_ID", params.getLqAppId());
                // The dataspace id is stored so that getProject, which filters on it, finds this
                // row only within the same dataspace.
                newProject.set("ZCL_DATASPACE_ID", ZCLDataSpaceIDSupplier.getInstance().getZCLDataspaceID());
                newProject.set("NAME", params.getProjectName());
                newProject.set("DEFAULT_UPLOAD_TYPE", params.getUploadType().getIntValue());
                DataObject dataObject = new WritableDataObject();
                dataObject.addRow(newProject);
                DBAccessAPI.getNoModuleInstance().update(dataObject);
            }
            catch (ZCLSQLException | DataAccessException e)
            {
                // Only the message is kept; the remote project is removed only if a surrounding
                // transaction rolls back.
                throw new LQProjectException(e.getMessage());
            }
        }
        else
        {
            throw new LQProjectException("Project Already Exists");
        }
    }
}
