package com.zoho.commons.db.rdbms.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * This interface defines the method to return {@link Criteria} object
 * with negation handled for simple and compound conditions.
 *
 */
public interface ThreeVLCriteria {
    /**
     * This method is used to create a criteria object according to
     * the given relational operator.
     *
     * @param column  LHS column of the criteria
     * @param value   RHS value of the criteria
     * @param operator Relational operator of the criteria
     * @return Criteria object with the given operator
     * @throws UnsupportedOperationException When the given {@code operator} is not a supported operator
     */
    static Criteria get(Column column, Object value, ThreeVLOperator.Relational operator) {
        // Cases fall through on purpose: EQUAL with a non-null value drops into NOT_EQUAL, and
        // both then reach the shared block that builds a plain comparison.
        switch (operator) {
            case EQUAL:
                if(value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                }
            // Reached directly or by fall-through from EQUAL, so the operator test stops EQUAL
            // from ever getting EQUALS_NOT_NULL.
            case NOT_EQUAL:
                if(operator == ThreeVLOperator.Relational.NOT_EQUAL && value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NOT_NULL);
                }
            case LIKE:
            case NOT_LIKE:
            case CONTAINS:
            case NOT_CONTAINS:
            case STARTS_WITH:
            case ENDS_WITH:
            case GREATER_THAN:
            case LESS_THAN:
            case GREATER_EQUAL:
            case LESSER_EQUAL:
                // EQUAL and NOT_EQUAL have already returned on null, so this only maps a null
                // value of the remaining operators to EQUALS_NULL.
                if(value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                }
                // A non-null value is passed with the operator's int comparator to the
                // three-argument overload.
                return get(column, value, operator.getValue());
            case IS_NULL:
                return new Criteria(column, QueryConstants.NullComparators.IS_NULL);
            case IS_NOT_NULL:
                return new Criteria(column, QueryConstants.NullComparators.IS_NOT_NULL);
            case IN:
            case NOT_IN:
                // The value must be a non-empty array of objects, because it is cast to Object[]
                // below; null or an empty array throws InvalidCriteriaException.
                if(value != null && value.getClass().isArray() && Array.getLength(value) > 0) {
                    Object[] values = (Object[]) value;
                    List<Object> nonNullValues = new ArrayList<>();
                    boolean nullValuesPresent = false;
                    // Nulls are split out and matched by a separate EQUALS_NULL criteria OR'd onto
                    // the rest, e.g. IN {1, null, 2} becomes IN (1, 2) OR column EQUALS_NULL;
                    // for NOT_IN an EQUALS_NOT_NULL criteria is AND'ed onto the rest instead.
                    for (Object val : values) {
                        if(val == null) {
                            nullValuesPresent = true;
                        } else {
                            nonNullValues.add(val);
                        }
                    }
                    if (nonNullValues.isEmpty()) {
                        return new Criteria(column, operator == ThreeVLOperator.Relational.IN ? QueryConstants.NullComparators.EQUALS_NULL : QueryConstants.NullComparators.EQUALS_NOT_NULL);
                    }
                    Criteria nonNullValuesCrit;
                    if (nonNullValues.size() == 1) {
                        // A single value is compared directly: 0 for IN, 1 for NOT_IN
                        int comparator = operator == ThreeVLOperator.Relational.IN ? 0 : 1;
                        nonNullValuesCrit = ThreeVLCriteria.get(column, nonNullValues.get(0), comparator);
                    } else {
                        nonNullValuesCrit = ThreeVLCriteria.get(column, nonNullValues.toArray(), operator.getValue());
                    }
                    if (nullValuesPresent) {
                        if (operator == ThreeVLOperator.Relational.NOT_IN) {
                            return nonNullValuesCrit.and(new Criteria(column, QueryConstants.NullComparators.EQUALS_NOT_NULL));
                        }
                        Criteria nullValueCrit = new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                        return nonNullValuesCrit.or(nullValueCrit);
                    } else {
                        return nonNullValuesCrit;
                    }
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs value should be an non-empty array " +
                        "for IN/NOT_IN operators");
            // Inclusive on both ends: {10, 20} gives column >= 10 AND column <= 20. A null bound
            // turns into EQUALS_NULL through the recursive call.
            case BETWEEN: {
                if(value != null && value.getClass().isArray() && Array.getLength(value) == 2) {
                    Criteria greaterThanOrEqual = get(column, Array.get(value, 0), ThreeVLOperator.Relational.GREATER_EQUAL);
                    Criteria lessThanOrEqual = get(column, Array.get(value, 1), ThreeVLOperator.Relational.LESSER_EQUAL);
                    return greaterThanOrEqual.and(lessThanOrEqual);
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs Array should contain two values "
                        + "for BETWEEN operator");
            }
            // Complement of BETWEEN: {10, 20} gives column < 10 OR column > 20.
            case NOT_BETWEEN: {
                if(value != null && value.getClass().isArray() && Array.getLength(value) == 2) {
                    Criteria lessThan = get(column, Array.get(value, 0), ThreeVLOperator.Relational.LESS_THAN);
                    Criteria greaterThan = get(column, Array.get(value, 1), ThreeVLOperator.Relational.GREATER_THAN);
                    return lessThan.or(greaterThan);
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs Array should contain two values "
                        + "for NOT_BETWEEN operator");
            }
            default:
                throw new UnsupportedOperationException("Operator not supported Yet !!!");
        }
    }

    /**
     * This method is used to create a {@link Criteria} object for the given
     * {@code lhsCriteria}, {@code operator} and {@code rhsCriteria}.
     * @param operator Logical operator of a criteria
     * @param lhsCriteria LHS criteria ; always non-null
     * @param rhsCriteria RHS criteria ; maybe {@code null}
     * @return Criteria object
     * @throws IllegalArgumentException when {@code lhsCriteria} is null, when {@code rhsCriteria}
     *                                  is null for Logical AND / OR operator and when
     *                                  {@code rhsCriteria} is not null for Logical NOT operator
     */
    static Criteria get(Criteria lhsCriteria, ThreeVLOperator.Logical operator, Criteria rhsCriteria) {
        if(lhsCriteria == null) {
            throw new IllegalArgumentException("Given LHS criteria is NULL.");
        }
        if(operator.equals(ThreeVLOperator.Logical.AND)) {
            if(rhsCriteria == null) {
                throw new IllegalArgumentException("For AND/OR Operators RHS criteria should not be NULL.");
            }
            return lhsCriteria.and(rhsCriteria);
        } else if(operator.equals(ThreeVLOperator.Logical.OR)) {
            if(rhsCriteria == null) {
                throw new IllegalArgumentException("For AND/OR Operators RHS criteria should not be NULL.");
            }
            return lhsCriteria.or(rhsCriteria);
        } else {
            // Any operator other than AND and OR is treated as NOT, so a right-hand criteria here
            // is rejected.
            if(rhsCriteria != null) {
                throw new IllegalArgumentException("For NOT operator Rhs Criteria should be null");
            }
            return lhsCriteria.negate();
        }
    }

    /**
     * This method is used to create a negated criteria for the given
     * {@code criteria}.
     *
     * @param criteria Criteria to be negated ; should not be <code>null</code>
     * @return Negated criteria of the given {@code criteria}
     */
    static Criteria getNegatedCriteria(Criteria criteria) {
        return get(criteria, ThreeVLOperator.Logical.NOT, null);
    }

    /**
     * This method is used to create a criteria object according to
     * the given comparator.
     *
     * @param column  LHS column of the criteria
     * @param value   RHS value of the criteria
     * @param comparator Comparator of the criteria
     * @return Criteria object with the given comparator
     */
    static Criteria get(Column column, Object value, int comparator) {
        return new Criteria(column, value, comparator, false);
    }
}
