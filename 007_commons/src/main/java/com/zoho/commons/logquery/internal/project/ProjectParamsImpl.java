/*
 * Mutable holder for one project's settings, passed between the creator, the manager and
 * LQProjectConfig. The String setters reject blank input with IllegalArgumentException through
 * Preconditions, while validate() requires only a project name. The upload type defaults to FILE
 * and can be set either from the enum or from its stored int value.
 */
package com.zoho.commons.logquery.internal.project;

import com.google.common.base.Preconditions;
import com.zoho.commons.Validates;
import com.zoho.commons.logquery.internal.LQConstants;

import org.apache.commons.lang3.StringUtils;

public class ProjectParamsImpl implements Validates
{
    /**
     * A primitive long that stays 0 until getProject copies it from the stored row.
     */
    private long projectId;
    private String lqAppId;
    private String projectName;
    private String newName;
    private LQConstants.ProjectUploadType uploadType = LQConstants.ProjectUploadType.FILE;


    /**
     * Package-private, so only code in this package can create instances.
     */
    ProjectParamsImpl()
    {

    }

    public String getLqAppId()
    {
        return lqAppId;
    }

    public String getProjectName()
    {
        return projectName;
    }

    public String getNewName()
    {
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

    public void setProjectName(String projectName)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectName),"Invalid Project Name : %s", projectName);
        this.projectName = projectName;
    }

    public void setUploadType(LQConstants.ProjectUploadType uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * Scans the enum values in order and uses the first whose getIntValue matches. With no match,
     * the current type is kept; for example, a fresh object stays FILE.
     */
    public void setUploadType(int uploadType) {
        for(LQConstants.ProjectUploadType type: LQConstants.ProjectUploadType.values()){
            if(type.getIntValue() == uploadType){
                setUploadType(type);
                return;
            }
        }
    }

    public void setLqAppId(String lqAppId)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(lqAppId),"Invalid Project ID : %s", lqAppId);
        this.lqAppId = lqAppId;
    }

    public void setNewName(String newName)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(newName),"Invalid Project Name : %s", newName);
        this.newName = newName;
    }

    @Override
    public boolean validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectName),"Project Name Should Not be null.");
        return true;
    }

    @Override
    public String toString() {
        return "ProjectParamsImpl{" +
                "projectId=" + projectId +
                ", lqAppId='" + lqAppId + '\'' +
                ", projectName='" + projectName + '\'' +
                ", newName='" + newName + '\'' +
                ", uploadType=" + uploadType +
                '}';
    }
}
