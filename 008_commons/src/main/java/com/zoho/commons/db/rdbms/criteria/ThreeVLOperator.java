/*
 * Groups the operator enums that ThreeVLCriteria accepts: Logical for combining criteria and
 * Relational for comparing a column with a value.
 */
package com.zoho.commons.db.rdbms.criteria;

import com.adventnet.ds.query.QueryConstants;

public interface ThreeVLOperator {

    public static enum Logical implements ThreeVLOperator {
        AND, OR, NOT;
    }

    /**
     * Each constant carries the comparator code that ThreeVLCriteria passes to Criteria through
     * getValue(); the two null tests take theirs from QueryConstants.
     */
    public static enum Relational implements ThreeVLOperator {
        EQUAL(0),
        NOT_EQUAL(1),
        IS_NULL(QueryConstants.NullComparators.IS_NULL.getComparator()),
        IS_NOT_NULL(QueryConstants.NullComparators.IS_NOT_NULL.getComparator()),
        IN(8),
        NOT_IN(9),
        GREATER_EQUAL(4),
        GREATER_THAN(5),
        LESSER_EQUAL(6),
        LESS_THAN(7),
        LIKE(2),
        NOT_LIKE(3),
        CONTAINS(12),
        NOT_CONTAINS(13),
        STARTS_WITH(10),
        ENDS_WITH(11),
        BETWEEN(14),
        NOT_BETWEEN(15),;

        private final int operator;

        private Relational(int operator) {
            this.operator = operator;
        }
        int getValue() {
            return this.operator;
        }
    }
}
