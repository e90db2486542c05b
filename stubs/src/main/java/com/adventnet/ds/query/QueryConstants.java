// Stand-in for the host persistence layer's QueryConstants: comparator codes, the prepared-statement
// placeholder value and the null comparators.
package com.adventnet.ds.query;

public interface QueryConstants {
    /** Value that renders as "?" wherever a generator writes a value. */
    Object PREPARED_STMT_CONST = new Object() {
        @Override
        public String toString() {
            return "?";
        }
    };

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;
    int NOT_CONTAINS = 13;
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;

    enum NullComparators {
        EQUALS_NULL(0), EQUALS_NOT_NULL(1), IS_NULL(0), IS_NOT_NULL(1);

        private final int comparator;

        NullComparators(int comparator) {
            this.comparator = comparator;
        }

        /** EQUAL (0) for the "is null" forms, NOT_EQUAL (1) for the "is not null" forms. */
        public int getComparator() {
            return comparator;
        }
    }
}
