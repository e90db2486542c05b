/*
 * Custom column types that ColumnDataType.valueOf checks after the built-in ones.
 */
package com.zoho.commons.db.rdbms.enums;

public enum UserDefinedDataType implements ColumnDataType
{
    SEARCHABLE_CTEXT,
    SEARCHABLE_CTEXT_OEK,
    ANNOTATION,
    CTEXT_OEK,
    TRANSFORMATIONSCRIPT,
    SIGNEDTINYINT
}
