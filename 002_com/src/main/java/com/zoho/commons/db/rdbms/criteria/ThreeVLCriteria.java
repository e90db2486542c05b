/*
 * Builds query Criteria from a column, a value and an operator, giving null values an explicit
 * null test instead of passing null as a compared value. The relational overload maps each
 * operator onto a null comparator, a single comparison, or a combination of comparisons built by
 * calling itself again. The logical overload joins two criteria with AND or OR, or negates one.
 * The integer-comparator overload is the step that finally creates the plain comparison Criteria.
 */
package com.zoho.commons.db.rdbms.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * This interface provides static methods to construct ThreeVLCriteria. ThreeVLCriteria adds support to NULL type comparison to
 * regular {@link Criteria}.
 */
public interface ThreeVLCriteria {

    /**
     * Returns Criteria for the specified column-value pair with the comparison of the given operator
     * @param column - Column
     * @param value -- Value corresponding to the column
     * @param threeLOperator - Operator
     * @return Criteria
     */
    static Criteria get(Column column, Object value, ThreeVLOperator.Relational threeLOperator) {

        // Each case either returns a finished Criteria or throws, so nothing runs after the
        // switch.
        switch(threeLOperator) {
            case EQUAL -> {
                // A null right-hand side becomes an EQUALS_NULL test, so EQUAL with null matches
                // rows whose column is null.
                if (value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                }
                return get(column, value, threeLOperator.getValue());
            }

            case NOT_EQUAL -> {
                if (value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NOT_NULL);
                }
                return get(column, value, threeLOperator.getValue());
            }

            // IS_NULL and IS_NOT_NULL ignore the value argument entirely.
            case IS_NULL -> {
                return new Criteria(column, QueryConstants.NullComparators.IS_NULL);
            }

            case IS_NOT_NULL -> {
                return new Criteria(column, QueryConstants.NullComparators.IS_NOT_NULL);
            }

            case IN, NOT_IN -> {
                // The right-hand side must be a Java array; a List or a single scalar value is
                // rejected here.
                if ((value == null) || (!value.getClass().isArray())) {
                    throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs value should be an non-empty " +
                                    "array for IN/NOT_IN operators");
                }
                // An empty array skips this block and reaches the throw at the end of the case.
                if(Array.getLength(value) > 0) {
                    Object[] values = (Object[]) value;
                    List<Object> nonNullValues = new ArrayList<>();
                    boolean nullValuesPresent = false;
                    // Nulls are split out as a separate null test: IN ORs in EQUALS_NULL and NOT_IN
                    // ANDs in EQUALS_NOT_NULL (as NOT_EQUAL does with null). For example,
                    // IN {1, null, 3} gives column IN (1, 3) OR column EQUALS_NULL.
                    for(Object val : values) {
                        if(val != null) {
                            nonNullValues.add(val);
                        }
                        else {
                            nullValuesPresent = true;
                        }
                    }
                    // The in flag picks both the null comparator and the joiner: EQUALS_NULL
                    // joined with OR for IN, EQUALS_NOT_NULL joined with AND for NOT_IN.
                    boolean in = threeLOperator == ThreeVLOperator.Relational.IN;
                    Criteria nullValueCrit = new Criteria(column, in ? QueryConstants.NullComparators.EQUALS_NULL : QueryConstants.NullComparators.EQUALS_NOT_NULL);
                    // An all-null array leaves only the null test.
                    if(nonNullValues.isEmpty()) {
                        return nullValueCrit;
                    }
                    Criteria nonNullValuesCrit;
                    // Exactly one non-null value becomes a plain comparison.
                    if(nonNullValues.size() == 1) {
                        // single value: plain equal (0) / not-equal (1) comparator
                        int comparator = in ? 0 : 1;
                        nonNullValuesCrit = get(column, nonNullValues.get(0), comparator);
                    }
                    else {
                        // Two or more non-null values stay an array comparison. For example,
                        // NOT_IN {1, 2, null} gives column NOT_IN (1, 2) AND column
                        // EQUALS_NOT_NULL.
                        nonNullValuesCrit = get(column, nonNullValues.toArray(), threeLOperator.getValue());
                    }
                    if(nullValuesPresent) {
                        return in ? nonNullValuesCrit.or(nullValueCrit) : nonNullValuesCrit.and(nullValueCrit);
                    }
                    return nonNullValuesCrit;
                }
                throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs value should be an non-empty " +
                                "array for IN/NOT_IN operators");
            }

            case GREATER_EQUAL, GREATER_THAN, LESSER_EQUAL, LESS_THAN, LIKE, NOT_LIKE, CONTAINS, NOT_CONTAINS, STARTS_WITH, 
             ENDS_WITH -> {
                // For ordering and pattern operators a null value also becomes EQUALS_NULL, so
                // GREATER_THAN with null matches null columns rather than comparing against null.
                if (value == null) {
                    return new Criteria(column, QueryConstants.NullComparators.EQUALS_NULL);
                }
                return get(column, value, threeLOperator.getValue());
            }

            case BETWEEN -> {
                if ((value == null) || (!value.getClass().isArray()) || Array.getLength(value) != 2) {
                    throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs Array should contain two values " +
                                    "for BETWEEN operator");
                }

                // Both bounds go back through this method, so a null bound becomes an EQUALS_NULL
                // test. For example, BETWEEN {10, 20} gives column >= 10 AND column <= 20, with
                // both bounds included.
                Criteria greaterThenEqualTo = get(column, Array.get(value, 0), ThreeVLOperator.Relational.GREATER_EQUAL);
                Criteria lessorThenEqualTo = get(column, Array.get(value, 1), ThreeVLOperator.Relational.LESSER_EQUAL);
                return greaterThenEqualTo.and(lessorThenEqualTo);
            }

            case NOT_BETWEEN -> {
                if ((value == null) || (!value.getClass().isArray()) || Array.getLength(value) != 2) {
                    throw new InvalidCriteriaException("Rhs Value cannot be null and Rhs Array should contain two values " +
                                    "for NOT_BETWEEN operator");
                }

                // NOT_BETWEEN {10, 20} gives column < 10 OR column > 20, the complement of the
                // inclusive range built by BETWEEN.
                Criteria lessorThen = get(column, Array.get(value, 0), ThreeVLOperator.Relational.LESS_THAN);
                Criteria greaterThen = get(column, Array.get(value, 1), ThreeVLOperator.Relational.GREATER_THAN);
                return lessorThen.or(greaterThen);
            }
            // Any operator constant not matched by the cases above throws here.
            default -> {
                throw new UnsupportedOperationException("Operator not supported Yet !!!");
            }
        }
    }

    /**
     * AND and OR require both criteria to be present; any other logical operator is treated as
     * negation of the left criteria and requires a null right side.
     */
    static Criteria get(Criteria lhsCriteria, ThreeVLOperator.Logical operator, Criteria rhsCriteria) {
        if(lhsCriteria == null) {
            throw new IllegalArgumentException("Given LHS criteria is NULL.");
        }

        if(operator.equals(ThreeVLOperator.Logical.AND)) {
            if (rhsCriteria == null) {
                throw new IllegalArgumentException("For AND/OR Operators RHS criteria should not be NULL.");
            }
            return lhsCriteria.and(rhsCriteria);
        }
        else if(operator.equals(ThreeVLOperator.Logical.OR)) {
            if (rhsCriteria == null) {
                throw new IllegalArgumentException("For AND/OR Operators RHS criteria should not be NULL.");
            }
            return lhsCriteria.or(rhsCriteria);
        }
        else {
            // This branch runs for every operator other than AND and OR.
            if(rhsCriteria != null) {
                throw new IllegalArgumentException("For NOT operator Rhs Criteria should be null");
            }
            return lhsCriteria.negate();
        }
    }

    /**
     * Routes negation through the logical overload, so a null criteria throws
     * IllegalArgumentException.
     */
    static Criteria getNegatedCriteria(Criteria criteria) {
        return get(criteria, ThreeVLOperator.Logical.NOT, null);
    }

    /**
     * The comparator is either an operator's getValue() code or the literal equal or not-equal
     * code chosen for single-value IN and NOT_IN.
     */
    static Criteria get(Column column, Object value, int comparator) {
        return new Criteria(column, value, comparator, false);
    }

}
