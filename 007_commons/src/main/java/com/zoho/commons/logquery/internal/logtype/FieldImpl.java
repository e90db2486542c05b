/*
 * Builds a log field definition fluently. Each setter call changes one attribute on this same
 * object and returns it, and instance() validates the collected settings before returning the same
 * object as a Field. Unset attributes keep their defaults: DEFAULT format, storable true, every
 * other flag false, and name and data type null.
 */
package com.zoho.commons.logquery.internal.logtype;

import com.zoho.commons.logquery.Field;
import com.zoho.commons.logquery.FieldInstantiator;
import com.zoho.commons.logquery.exception.LQFieldException;
import com.zoho.commons.logquery.internal.LQConstants;

public class FieldImpl implements Field, FieldInstantiator {

	private String fieldName;
	private LQConstants.FieldDataType dataType;
	private LQConstants.FieldFormat fieldFormat = LQConstants.FieldFormat.DEFAULT;
	private boolean isAnalysed = false;
	private boolean isGroupBy = false;
	private boolean isStat = false;
	private boolean isSearchable = false;
	private boolean isStorable = true;

	public String getFieldName() {
		return fieldName;
	}

	public LQConstants.FieldDataType getDataType() {
		return dataType;
	}

	public LQConstants.FieldFormat getFieldFormat() {
		return fieldFormat;
	}

	public boolean isAnalysed() {
		return isAnalysed;
	}

	public boolean isGroupBy() {
		return isGroupBy;
	}

	public boolean isStat() {
		return isStat;
	}

	public boolean isSearchable() {
		return isSearchable;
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

	@Override
	public FieldInstantiator storable() {
		this.isStorable = true;
		return this;
	}

	@Override
	public Field instance() throws LQFieldException {
		// Validation runs when the field is built, so an invalid field throws here and is never
		// returned.
		validate();
		return this;
	}

	public boolean validate() throws LQFieldException {

		// LONG is the only data type accepted for aggregation. For example, a field with
		// aggregationEnabled() whose data type was never set has a null dataType, so it fails this
		// check.
		if (!(dataType == LQConstants.FieldDataType.LONG) && isStat) {

			throw new LQFieldException("stats allowed only on number fields");
		}

		return true;
	}
}
