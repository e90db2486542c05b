package com.zoho.commons.db.rdbms.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class ZCCriteria {


    public static Criteria get(Column column, Object value, int dbComparator)
    {
        // Every criteria built here passes the same fixed false as the fourth argument, and
        // callers cannot change it.
        return new Criteria(column, value, dbComparator, false);
    }

    /**
     * <br>To check for the Column value to be null or not null
     * This Method Takes only two argument. NullComparator and the column name Cannot Take Value<b>
     *
     * @param column       - Column
     * @param nullComparator - NullComparator
     */
    public static Criteria get(Column column, QueryConstants.NullComparators nullComparator)
    {
        return new Criteria(column, nullComparator);
    }
}
