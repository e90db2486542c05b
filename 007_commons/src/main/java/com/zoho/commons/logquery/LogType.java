package com.zoho.commons.logquery;

import com.zoho.commons.logquery.internal.LQConstants;

/**
 * Interface to represent a LogType
 */
public interface LogType {
    /**
     * Gets the name of the given LogType
     * @return name of LogType
     */
    String getLogTypeName();

    /**
     * Gets the category of the LogType
     * @return {@link com.zoho.commons.logquery.internal.LQConstants.LogTypeCategory}
     */
    LQConstants.LogTypeCategory getLogTypeCategory();
}
