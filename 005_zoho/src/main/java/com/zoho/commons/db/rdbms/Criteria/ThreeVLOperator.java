/*
 * Defines the operators used to build criteria: the logical connectives AND, OR and NOT, and
 * relational operators that each carry an integer comparator code. The criteria builder passes
 * these codes as comparator values, and IS_NULL and IS_NOT_NULL take their codes from the matching
 * null comparators.
 */
package com.zoho.commons.db.rdbms.Criteria;

import com.adventnet.ds.query.QueryConstants;

public interface ThreeVLOperator {
    enum Logical implements ThreeVLOperator {AND, OR, NOT}


    enum Relational implements ThreeVLOperator {
        EQUAL(0), NOT_EQUAL(1), IS_NULL(QueryConstants.NullComparators.IS_NULL.getComparator()), IS_NOT_NULL(QueryConstants.NullComparators.IS_NOT_NULL.getComparator()),
        IN(8), NOT_IN(9), GREATER_EQUAL(4), GREATER_THAN(5),
        LESSER_EQUAL(6), LESS_THAN(7), LIKE(2), NOT_LIKE(3),
        CONTAINS(12), NOT_CONTAINS(13), STARTS_WITH(10), ENDS_WITH(11),
        BETWEEN(14), NOT_BETWEEN(15);

        private final int operator;

        Relational(int operator) {
            this.operator = operator;
        }

        int getValue() {
            return this.operator;
        }
    }
}
