/*
 * Carries a project's identity (numeric id, app id, name and a pending new name), its upload type,
 * and, once loaded, the names of the log types attached to it. The string setters reject blank
 * input at once with IllegalArgumentException, while validate only requires the project name. The
 * association set must be supplied through setAssociatedLogTypes before doesLogTypeAssociated or
 * removeLogType is used. LogTypeAssociationConfigImpl reads the app id from this object when it
 * builds request parameters.
 */
package com.zoho.commons.logquery.internal.project;

import com.google.common.base.Preconditions;
import com.zoho.commons.Validates;
import com.zoho.commons.logquery.internal.LQConstants;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ProjectParamsImpl implements Validates {

    private long projectId;
    private String lqAppId;
    private String projectName;
    private String newName;
    /**
     * Starts as FILE, so an unmatched int passed to setUploadType keeps whatever type was already
     * set.
     */
    private LQConstants.ProjectUploadType uploadType = LQConstants.ProjectUploadType.FILE;
    /**
     * Null until setAssociatedLogTypes runs, and kept as the very set passed in, so removals here
     * also change the caller's set.
     */
    private Set<String> associatedLogTypes;

    ProjectParamsImpl() {
    }

    public String getLqAppId() {
        return lqAppId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getNewName() {
        return newName;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public LQConstants.ProjectUploadType getUploadType() {
        return uploadType;
    }

    public void setProjectName(String pProjectName) {
        // Blank means null, empty or only whitespace, and the message repeats the rejected value.
        Preconditions.checkArgument(StringUtils.isNotBlank(pProjectName), "Invalid Project Name : %s", pProjectName);
        projectName = pProjectName;
    }

    public void setUploadType(LQConstants.ProjectUploadType uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * Looks for the constant whose int value equals the argument; if none matches, nothing changes
     * and no error is raised.
     */
    public void setUploadType(int pUploadType) {
        for (LQConstants.ProjectUploadType type : LQConstants.ProjectUploadType.values()) {
            if (type.getIntValue() == pUploadType) {
                setUploadType(type);
                return;
            }
        }
    }

    public void setLqAppId(String pLqAppId) {
        // The check runs before the assignment, so a rejected value leaves the previous app id in
        // place.
        Preconditions.checkArgument(StringUtils.isNotBlank(pLqAppId), "Invalid Project ID : %s", pLqAppId);
        lqAppId = pLqAppId;
    }

    public void setNewName(String pNewName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(pNewName), "Invalid Project Name : %s", pNewName);
        newName = pNewName;
    }

    @Override
    public boolean validate() {

        // Checks only the name; app id, new name and project id are not validated here.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectName), "Project Name Should Not be null.");
        return true;
    }

    void setAssociatedLogTypes(Set<String> associatedLogTypes) {
        this.associatedLogTypes = associatedLogTypes;
    }

    boolean doesLogTypeAssociated(String logTypeName) {
        // Fails with NullPointerException if setAssociatedLogTypes has not run yet.
        Preconditions.checkNotNull(associatedLogTypes, "Associated log-types has not been set");
        return associatedLogTypes.contains(logTypeName);
    }

    void removeLogType(String logTypeName) {
        Preconditions.checkNotNull(associatedLogTypes, "Associated log-types has not been set");
        // Removing a name that is absent does nothing.
        associatedLogTypes.remove(logTypeName);
    }

    @Override
    public String toString() {
        // The association set is left out of this text.
        return "ProjectParamsImpl{" +
                "projectId=" + projectId +
                ", lqAppId='" + lqAppId + '\'' +
                ", projectName='" + projectName + '\'' +
                ", newName='" + newName + '\'' +
                ", uploadType=" + uploadType +
                '}';
    }
}
