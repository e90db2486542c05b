package com.zoho.commons.logquery;

import com.zoho.commons.logquery.internal.LQConstants;

import java.util.Iterator;

/**
 * <h1>LogType</h1>
 *
 * <p>Get the details of the LogType hosted in Log Query.</p>
 *
 * @see Field
 * @see com.zoho.commons.logquery.internal.LQConstants.LogTypeCategory
 * @see com.zoho.commons.logquery.internal.LQConstants.LogTypeStatus
 */
public interface LogType {
    /**
     * <p>To get the name of the LogType.</p>
     *
     * @return LogType name
     */
    String getName();

    /**
     * <p>To get the LogType category of the LogType.</p>
     *
     * @see com.zoho.commons.logquery.internal.LQConstants.LogTypeCategory
     *
     * @return LogType category
     */
    LQConstants.LogTypeCategory getCategory();

    /**
     * <p>To get the LogType status of the LogType.</p>
     *
     * @see com.zoho.commons.logquery.internal.LQConstants.LogTypeStatus
     *
     * @return LogType status
     */
    LQConstants.LogTypeStatus getStatus();

    /**
     * <p>To get the custom field objects of the specific LogType.</p>
     *
     * @see Iterator
     *
     * @return Iterator<Field> Field iterator
     */
    Iterator<Field> getFields();

}
