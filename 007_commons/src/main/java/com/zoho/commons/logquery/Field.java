package com.zoho.commons.logquery;

/**
 * Defines a field.
 * To instantiate the field, use the methods in {@link FieldInstantiator} and use {@link FieldInstantiator#instance()} as the final method to call.
 */
public interface Field {
}
