/*
 * A single mutable object plays both roles. The FieldInstantiator methods set its state and return
 * this for chaining, and the Field getters read that state back. instance() validates and returns
 * the same object, so later setter calls through a kept instantiator change a Field that has
 * already been handed out. LogTypeImpl casts each Field back to FieldImpl so it can read the
 * format and the storable flag when it serialises them.
 */
package com.zoho.commons.logquery.internal.logtype;

import com.zoho.commons.logquery.Field;
import com.zoho.commons.logquery.FieldInstantiator;
import com.zoho.commons.logquery.exception.LQFieldException;
import com.zoho.commons.logquery.internal.LQConstants;

public class FieldImpl implements Field, FieldInstantiator {

    private String fieldName;
    private LQConstants.FieldDataType dataType;
    /**
     * The defaults are format DEFAULT (ID 0), all four capability flags off, and storable on.
     */
    private LQConstants.FieldFormat fieldFormat = LQConstants.FieldFormat.DEFAULT;
    private boolean isAnalysed = false;
    private boolean isGroupBy = false;
    private boolean isStat = false;
    private boolean isSearchable = false;
    private boolean isStorable = true;

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public LQConstants.FieldDataType getDataType() {
        return dataType;
    }

    public LQConstants.FieldFormat getFieldFormat() {
        return fieldFormat;
    }

    @Override
    public boolean isSearchable() {
        return isSearchable;
    }

    @Override
    public boolean isAnalysed() {
        return isAnalysed;
    }

    @Override
    public boolean isGroupBy() {
        return isGroupBy;
    }

    @Override
    public boolean isStat() {
        return isStat;
    }

    public boolean isStorable() {
        return isStorable;
    }

    @Override
    public FieldInstantiator withName(String name) {
        this.fieldName = name;
        return this;
    }

    @Override
    public FieldInstantiator withDataType(LQConstants.FieldDataType dataType) {
        this.dataType = dataType;
        return this;
    }

    @Override
    public FieldInstantiator withFieldValueBrokenIntoTokensForSearching() {
        this.isAnalysed = true;
        return this;
    }

    @Override
    public FieldInstantiator groupByEnabled() {
        this.isGroupBy = true;
        return this;
    }

    @Override
    public FieldInstantiator aggregationEnabled() {
        this.isStat = true;
        return this;
    }

    @Override
    public FieldInstantiator withFieldFormat(LQConstants.FieldFormat fieldFormat) {
        this.fieldFormat = fieldFormat;
        return this;
    }

    @Override
    public FieldInstantiator searchableThroughQuery() {
        this.isSearchable = true;
        return this;
    }

    /**
     * This sets isStorable to true, which is already its initial value. No member of this class
     * sets it to false.
     */
    @Override
    public FieldInstantiator storable() {
        this.isStorable = true;
        return this;
    }

    /**
     * Returns this object itself, not a copy, and only once validate() has passed.
     */
    @Override
    public Field instance() throws LQFieldException {
        validate();
        return this;
    }

    /**
     * The only rule is that aggregation requires the LONG type. For example, DOUBLE with
     * aggregationEnabled() throws, and so does aggregation with no data type set, because null !=
     * LONG. Without aggregation, any type passes, including null. The method returns true or
     * throws; it never returns false.
     */
    public boolean validate() throws LQFieldException {
        if(dataType != LQConstants.FieldDataType.LONG) {
            if(isStat) {
                throw new LQFieldException("stats allowed only on number fields");
            }
        }
        return true;
    }
}
