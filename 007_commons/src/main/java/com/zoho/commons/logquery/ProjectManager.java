package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQProjectException;

/**
 * Defines a set of methods to get the managers or Instances related to LQProject
 */
public interface ProjectManager {
    /**
     * Gets an instance of {@link LQProject}
     * @param projectName - name of the project to search
     * @return instance of {@link LQProject}
     */
    LQProject getProject(String projectName) throws LQException;

    /**
     * Gets an instance of {@link ProjectCreator}
     * @return instance of {@link ProjectCreator}
     */
    ProjectCreator getProjectCreator();

    /**
     * Deletes the project
     * @param project - instance of {@link LQProject}
     */
    void deleteProject(LQProject project) throws LQProjectException;
}
