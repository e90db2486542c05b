package com.zoho.commons.logquery;

import com.zoho.commons.logquery.internal.logtype.LogTypeManagerImpl;
import com.zoho.commons.logquery.internal.project.ProjectManagerImpl;

/**
 * Has the methods to get the managers of Log Query.
 */
public class LQAccessAPI {
    /**
     * Gets an instance of {@link ProjectManager}
     * @return {@link ProjectManager}
     */
    public static ProjectManager getProjectManager() {
        // Static entry points only, since the class holds no state. Each manager comes from its
        // implementation's instance() method.
        return ProjectManagerImpl.instance();
    }

    /**
     * Gets an instance of {@link LogTypeManager}
     * @return {@link LogTypeManager}
     */
    public static LogTypeManager getLogTypeManager() {
        return LogTypeManagerImpl.instance();
    }
}
