/*
 * Holds the parameters of one project (numeric id, app id, name, rename target, upload type and
 * associated log-type names) and checks their rules as each value is set. The name and app-id
 * setters throw IllegalArgumentException on null, empty or whitespace-only input, so a stored
 * value is never blank. The log-type helpers need setAssociatedLogTypes to have been called first,
 * or they throw NullPointerException.
 */
package com.zoho.commons.logquery.internal.project;

import com.google.common.base.Preconditions;
import com.zoho.commons.Validates;
import com.zoho.commons.logquery.internal.LQConstants.ProjectUploadType;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ProjectParamsImpl implements Validates
{
	private long projectId;
	private String lqAppId;
	private String projectName;
	private String newName;
	/**
	 * Defaults to FILE, so an upload type that is never set, or an unmatched int code, leaves FILE
	 * in place.
	 */
	private ProjectUploadType uploadType = ProjectUploadType.FILE;

	private Set<String> associatedLogTypes;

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

	public long getProjectId()
	{
		return projectId;
	}

	public void setProjectId(long projectId)
	{
		this.projectId = projectId;
	}

	public ProjectUploadType getUploadType()
	{
		return uploadType;
	}

	public void setProjectName(String projectName)
	{
		Preconditions.checkArgument(StringUtils.isNotBlank(projectName), "Invalid Project Name : %s", projectName);
		this.projectName = projectName;
	}

	public void setUploadType(ProjectUploadType uploadType)
	{
		this.uploadType = uploadType;
	}

	/**
	 * Scans the enum for a constant whose int value matches and applies the first match; an
	 * unmatched code changes nothing and throws nothing.
	 */
	public void setUploadType(int uploadType)
	{
		for (ProjectUploadType type : ProjectUploadType.values())
		{
			if (type.getIntValue() == uploadType)
			{
				setUploadType(type);
				break;
			}
		}
	}

	public void setLqAppId(String lqAppId)
	{
		Preconditions.checkArgument(StringUtils.isNotBlank(lqAppId), "Invalid Project ID : %s", lqAppId);
		this.lqAppId = lqAppId;
	}

	public void setNewName(String newName)
	{
		Preconditions.checkArgument(StringUtils.isNotBlank(newName), "Invalid Project Name : %s", newName);
		this.newName = newName;
	}

	@Override
	public boolean validate()
	{
		// Only the project name is required here; a missing name throws IllegalArgumentException,
		// so this never returns false.
		Preconditions.checkArgument(StringUtils.isNotBlank(projectName), "Project Name Should Not be null.");
		return true;
	}

	void setAssociatedLogTypes(Set<String> associatedLogTypes)
	{
		this.associatedLogTypes = associatedLogTypes;
	}

	/**
	 * Returns the live set, so callers that add to it update the cache.
	 */
	Set<String> getAssociatedLogTypes()
	{
		return associatedLogTypes;
	}

	/**
	 * The set is the one given to setAssociatedLogTypes, so lookups see any later changes made
	 * through that reference.
	 */
	boolean doesLogTypeAssociated(String logTypeName)
	{
		Preconditions.checkNotNull(associatedLogTypes, "Associated log-types has not been set");
		return associatedLogTypes.contains(logTypeName);
	}

	/**
	 * Removing a name that is not in the set does nothing.
	 */
	void removeLogType(String logTypeName)
	{
		Preconditions.checkNotNull(associatedLogTypes, "Associated log-types has not been set");
		associatedLogTypes.remove(logTypeName);
	}

	@Override
	public String toString()
	{
		// The associated log types are left out of this text.
		return "ProjectParamsImpl{" +
				"projectId=" + projectId +
				", lqAppId='" + lqAppId + '\'' +
				", projectName='" + projectName + '\'' +
				", newName='" + newName + '\'' +
				", uploadType=" + uploadType +
				'}';
	}
}
