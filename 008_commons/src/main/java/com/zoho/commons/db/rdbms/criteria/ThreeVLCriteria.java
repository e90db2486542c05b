/*
 * Builds library Criteria from a column, a value and a Relational or Logical operator, handling
 * nulls under SQL's three-valued logic, where a plain comparison with NULL is unknown. Relational
 * requests map a null value to a null test, split nulls out of IN/NOT_IN arrays, and expand
 * BETWEEN/NOT_BETWEEN into two bounds, each built by calling get again with a simpler operator.
 * Logical requests join existing criteria with and, or or negate. The int overload at the end
 * builds the plain comparison that the value paths end in.
 */
package com.zoho.commons.db.rdbms.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.commons.db.rdbms.criteria.ThreeVLOperator.Logical;
import com.zoho.commons.db.rdbms.criteria.ThreeVLOperator.Relational;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public interface ThreeVLCriteria {

    static Criteria get(Column column, Object value, Relational operator) {
        switch (operator) {
            case EQUAL:
                // A null value asks for a null test, since equality with NULL is unknown in SQL
                // and matches no row.
                if (value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                }
                return get(column, value, operator.getValue());
            case NOT_EQUAL:
                if (value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NOT_NULL);
                }
                return get(column, value, operator.getValue());
            case IS_NULL:
            {
                return new Criteria(column, QueryConstants.NullComparators.IS_NULL);
            }
            case IS_NOT_NULL:
            {
                return new Criteria(column, QueryConstants.NullComparators.IS_NOT_NULL);
            }
            case IN:
            case NOT_IN:
                // Only a non-empty array is accepted; null, a non-array or an empty array falls
                // through to the InvalidCriteriaException below.
                if (value != null && value.getClass().isArray() && Array.getLength(value) > 0) {
                    final Object[] values = (Object[]) value;
                    final List<Object> nonNullValues = new ArrayList<>();
                    boolean nullValuesPresent = false;
                    for (Object val : values) {
                        if (val == null) { //Taking out Nulls
                            nullValuesPresent = true;
                        } else {
                            nonNullValues.add(val);
                        }
                    }
                    // An array of only nulls, such as {null, null}, needs no value comparison: IN
                    // tests for null and NOT_IN for not null.
                    if (nonNullValues.isEmpty()) {
                        return new Criteria(column, operator == Relational.IN ? QueryConstants.NullComparators.EQUALS_NULL : QueryConstants.NullComparators.EQUALS_NOT_NULL);
                    }
                    // One non-null value uses comparator 0 or 1, the values of EQUAL and
                    // NOT_EQUAL, so IN {5} compares as column = 5; two or more values keep the
                    // IN/NOT_IN comparator.
                    final int comparator = nonNullValues.size() == 1 ? (operator == Relational.IN ? 0 : 1) : operator.getValue();
                    final Criteria nonNullValuesCrit = get(column, nonNullValues.toArray(), comparator);
                    // Nulls in the array add an OR with EQUALS_NULL for IN, and an AND with
                    // EQUALS_NOT_NULL for NOT_IN.
                    if (nullValuesPresent) {
                        if (operator == Relational.NOT_IN) {
                            return nonNullValuesCrit.and(new Criteria(column, QueryConstants.NullComparators.EQUALS_NOT_NULL));
                        }
                        final Criteria nullValueCrit = new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                        // Example: IN {5, null} yields column = 5 OR the EQUALS_NULL test, so rows
                        // with null match as the caller listed null.
                        return nonNullValuesCrit.or(nullValueCrit);
                    }
                    return nonNullValuesCrit;
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs value should be an non-empty array for " + Relational.IN + "/" + Relational.NOT_IN + " operators");
            case GREATER_EQUAL:
            case GREATER_THAN:
            case LESSER_EQUAL:
            case LESS_THAN:
            case LIKE:
            case NOT_LIKE:
            case CONTAINS:
            case NOT_CONTAINS:
            case STARTS_WITH:
            case ENDS_WITH:
                // Any of these operators with a null value falls back to the EQUALS_NULL test, the
                // negated NOT_LIKE and NOT_CONTAINS included.
                if (value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                }
                return get(column, value, operator.getValue());
            case BETWEEN:
                // Needs exactly two array elements; {1, 10} gives column >= 1 AND column <= 10,
                // and a null bound turns its half into the EQUALS_NULL test through the recursive
                // call.
                if (value != null && value.getClass().isArray() && Array.getLength(value) == 2) {
                    final Criteria greaterThanOrEqual = get(column, Array.get(value, 0), Relational.GREATER_EQUAL);
                    final Criteria lessThanOrEqual = get(column, Array.get(value, 1), Relational.LESSER_EQUAL);
                    return greaterThanOrEqual.and(lessThanOrEqual);
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs Array should contain two values for " + Relational.BETWEEN + " operator");
            case NOT_BETWEEN:
                if (value != null && value.getClass().isArray() && Array.getLength(value) == 2) {
                    // {1, 10} gives column < 1 OR column > 10, so values equal to either bound are
                    // excluded.
                    final Criteria lessThan = get(column, Array.get(value, 0), Relational.LESS_THAN);
                    final Criteria greaterThan = get(column, Array.get(value, 1), Relational.GREATER_THAN);
                    return lessThan.or(greaterThan);
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs Array should contain two values for " + Relational.NOT_BETWEEN + " operator");
            default:
                throw new UnsupportedOperationException("Operator not supported Yet !!!");
        }
    }

    /**
     * AND and OR join two criteria and need both sides; NOT negates the left side and requires
     * rhsCriteria to be null. A null lhsCriteria is always rejected.
     */
    static Criteria get(Criteria lhsCriteria, Logical operator, Criteria rhsCriteria) {
        if (lhsCriteria == null) {
            throw new IllegalArgumentException("Given LHS criteria is NULL.");
        }
        if (operator.equals(Logical.AND)) {
            if (rhsCriteria == null) {
                throw new IllegalArgumentException("For " + Logical.AND + "/" + Logical.OR + " Operators RHS criteria should not be NULL.");
            }
            return lhsCriteria.and(rhsCriteria);
        } else if (operator.equals(Logical.OR)) {
            if (rhsCriteria == null) {
                throw new IllegalArgumentException("For " + Logical.AND + "/" + Logical.OR + " Operators RHS criteria should not be NULL.");
            }
            return lhsCriteria.or(rhsCriteria);
        } else {
            if (rhsCriteria != null) {
                throw new IllegalArgumentException("For NOT operator Rhs Criteria should be null");
            }
            return lhsCriteria.negate();
        }
    }

    /**
     * Shorthand for get(criteria, NOT, null), so the same null checks apply.
     */
    static Criteria getNegatedCriteria(Criteria criteria) {
        return get(criteria, Logical.NOT, null);
    }

    /**
     * Builds one comparison from a raw comparator code such as Relational.getValue(); it applies
     * none of the null handling above.
     */
    static Criteria get(Column column, Object value, int comparator) {
        return new Criteria(column, value, comparator, false);
    }
}
