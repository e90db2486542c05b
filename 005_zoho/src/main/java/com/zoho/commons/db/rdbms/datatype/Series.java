/*
 * Immutable holder for a long starting value and a long increment, both fixed at construction.
 */
package com.zoho.commons.db.rdbms.datatype;

public class Series {

    private long initialValue;
    private long stepValue;

    public Series(long initialValue, long stepValue) {
        this.initialValue = initialValue;
        this.stepValue = stepValue;
    }

    public long getInitialValue() {
        return initialValue;
    }

    public long getStepValue() {
        return stepValue;
    }
}
