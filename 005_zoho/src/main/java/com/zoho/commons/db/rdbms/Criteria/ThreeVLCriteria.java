package com.zoho.commons.db.rdbms.Criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds criteria where null right-hand values become null comparators instead of value
 * comparisons, following SQL three-valued logic.
 */
public interface ThreeVLCriteria {

    /**
     * <p>
     * This will return a criteria based on the given value, column and operator.
     * </p>
     * <p>
     * <b>Note:</b><br>
     * Rhs value should be an Array(Object[]) when comparing with ThreeVLOperator.Relational.IN and ThreeVLOperator.Relational.NOT_IN
     * OR
     * LengthOfRhsArray should be 2 for BETWEEN operator
     * </p>
     * @param column
     * @param rhsValue
     * @param relationalOperator
     * @return
     */
    static Criteria get(Column column, Object rhsValue, ThreeVLOperator.Relational relationalOperator) {

        switch (relationalOperator) {
            case EQUAL:
                // A null with EQUAL becomes EQUALS_NULL, because "= NULL" would never match a row.
                if (rhsValue == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                }
                return get(column, rhsValue, relationalOperator.getValue());
            case NOT_EQUAL:
                if (rhsValue == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NOT_NULL);
                }
                return get(column, rhsValue, relationalOperator.getValue());
            case IS_NULL:
                return new Criteria(column, QueryConstants.NullComparators.IS_NULL);
            case IS_NOT_NULL:
                return new Criteria(column, QueryConstants.NullComparators.IS_NOT_NULL);
            case IN:
            case NOT_IN:
                // Accepts only a non-empty Object array. A primitive array passes this check but
                // fails the cast below.
                if (rhsValue != null && rhsValue.getClass().isArray() && Array.getLength(rhsValue) > 0) {
                    final Object[] valueArray = (Object[]) rhsValue;
                    final List<Object> newValueList = new ArrayList<>();
                    boolean isRhsContainsNullValue = false;
                    // Nulls are taken out because IN or NOT IN over NULL never evaluates to true.
                    // A null is added back as a separate null criterion.
                    for (Object val : valueArray) {
                        if (val == null) {
                            isRhsContainsNullValue = true;
                        } else {
                            newValueList.add(val);
                        }
                    }
                    if (newValueList.isEmpty()) {
                        return new Criteria(column, relationalOperator == ThreeVLOperator.Relational.IN ? QueryConstants.NullComparators.EQUALS_NULL : QueryConstants.NullComparators.EQUALS_NOT_NULL);
                    }
                    // a single value is compared with EQUAL (0) / NOT_EQUAL (1)
                    final int comparator = newValueList.size() == 1 ? ((relationalOperator == ThreeVLOperator.Relational.IN) ? 0 : 1) : relationalOperator.getValue();
                    final Criteria valueCriteria = get(column, newValueList.toArray(), comparator);
                    // For example, {5, null} with IN gives "column = 5 OR EQUALS_NULL". NOT_IN
                    // instead requires EQUALS_NOT_NULL as well.
                    if (isRhsContainsNullValue) {
                        if (relationalOperator == ThreeVLOperator.Relational.NOT_IN) {
                            return valueCriteria.and(new Criteria(column, QueryConstants.NullComparators.EQUALS_NOT_NULL));
                        }
                        Criteria nullValueCriteria = new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                        return valueCriteria.or(nullValueCriteria);
                    }
                    return valueCriteria;
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and " +
                        "Rhs value should be an non-empty array for IN/NOT_IN operators");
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
                // A null operand for ordering or pattern operators is turned into EQUALS_NULL
                // rather than rejected.
                if (rhsValue == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                }
                return get(column, rhsValue, relationalOperator.getValue());
            case BETWEEN:
                // BETWEEN includes both bounds: {1, 10} becomes "column >= 1 AND column <= 10". A
                // null bound becomes EQUALS_NULL through the relational get.
                if (rhsValue != null && rhsValue.getClass().isArray() && Array.getLength(rhsValue) == 2) {
                    Criteria greaterEq = get(column, Array.get(rhsValue, 0), ThreeVLOperator.Relational.GREATER_EQUAL);
                    Criteria lesserEq = get(column, Array.get(rhsValue, 1), ThreeVLOperator.Relational.LESSER_EQUAL);
                    return greaterEq.and(lesserEq);
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs Array should contain two values for BETWEEN operator");
            case NOT_BETWEEN:
                if (rhsValue != null && rhsValue.getClass().isArray() && Array.getLength(rhsValue) == 2) {
                    // NOT_BETWEEN is the complement of BETWEEN: {1, 10} becomes "column < 1 OR
                    // column > 10".
                    Criteria lesser = get(column, Array.get(rhsValue, 0), ThreeVLOperator.Relational.LESS_THAN);
                    Criteria greater = get(column, Array.get(rhsValue, 1), ThreeVLOperator.Relational.GREATER_THAN);
                    return lesser.or(greater);
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs Array should contain two values for NOT_BETWEEN operator");
            // Only reached by a Relational constant that has no case above.
            default:
                throw new UnsupportedOperationException("Operator not supported Yet !!!");
        }
    }

    /**
     * <p>
     * This will return the Composite criteria based on the given criteria and operator.
     * </p>
     * <p>
     * <b>Note:</b><br>
     * RhsCriteria should not be NULL for AND/OR operator
     * OR
     * RhsCriteria should be NULL for NOT operator
     * </p>
     * @param lhsCriteria
     * @param rhsCriteria
     * @param logicalOperator
     * @return
     */
    static Criteria get(Criteria lhsCriteria, ThreeVLOperator.Logical logicalOperator, Criteria rhsCriteria) {
        // logicalOperator must also be non-null, because it is dereferenced next.
        if (lhsCriteria == null) {
            throw new IllegalArgumentException("Given LHS criteria is NULL.");
        }
        if (logicalOperator.equals(ThreeVLOperator.Logical.AND)) {
            if (rhsCriteria == null) {
                throw new IllegalArgumentException("For AND/OR Operators RHS criteria should not be NULL.");
            }
            return lhsCriteria.and(rhsCriteria);
        } else if (logicalOperator.equals(ThreeVLOperator.Logical.OR)) {
            if (rhsCriteria == null) {
                throw new IllegalArgumentException("For AND/OR Operators RHS criteria should not be NULL.");
            }
            return lhsCriteria.or(rhsCriteria);
        } else {
            if (rhsCriteria != null) {
                throw new IllegalArgumentException("For NOT operator Rhs Criteria should be null");
            }
            return lhsCriteria.negate();
        }

    }

    static Criteria getNegatedCriteria(Criteria criteria) {
        return get(criteria, ThreeVLOperator.Logical.NOT, null);
    }

    //Helper method
    static Criteria get(Column column, Object value, int comparator) {
        return new Criteria(column, value, comparator, false);
    }

}
