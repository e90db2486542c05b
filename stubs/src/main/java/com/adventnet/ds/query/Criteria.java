// Stand-in for the host persistence layer's Criteria: a tree of column comparisons joined by
// AND/OR, each node optionally negated. Comparator codes are in QueryConstants.
package com.adventnet.ds.query;

public class Criteria implements java.io.Serializable, Cloneable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private QueryConstants.NullComparators nullComparator;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;
    private boolean negate;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    public Criteria(Column column, QueryConstants.NullComparators nullComparator) {
        this.column = column;
        this.nullComparator = nullComparator;
        this.comparator = nullComparator.getComparator();
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "OR", criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    /** Negates this criteria in place and returns it. */
    public Criteria negate() {
        negate = !negate;
        return this;
    }

    public boolean isNegate() {
        return negate;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** "AND" or "OR" for a compound criteria, else null. */
    public String getOperator() {
        return operator;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public QueryConstants.NullComparators getNullComparator() {
        return nullComparator;
    }

    @Override
    public String toString() {
        if (operator != null) {
            return (negate ? "NOT " : "") + "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        }
        return (negate ? "NOT " : "") + "(" + column + " " + (nullComparator != null ? nullComparator : comparator + " " + value) + ")";
    }
}
