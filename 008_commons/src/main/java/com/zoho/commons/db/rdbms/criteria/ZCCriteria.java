/*
 * Builds one plain Criteria from a column, a value and a raw comparator, without null handling.
 */
package com.zoho.commons.db.rdbms.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class ZCCriteria {

    public static Criteria get(Column column, Object value, int comparator) {
        return new Criteria(column, value, comparator, false);
    }

}
