/*
 * A dependent function with one operand, whose result type depends on that operand's JDBC type.
 * DataTypeUtil fills it from the unary properties file.
 */
package com.zoho.commons.db.rdbms.util.datatypeutil;

import java.sql.JDBCType;

/** Represents a function which expects a single operand
 *
 */
class UnaryFunction extends DependentFunction
{
    UnaryFunction() {
        super(1);
    }

    /**
     * The cast rejects any input other than a UnaryInput with ClassCastException before the lookup
     * runs.
     */
    JDBCType getResultantDataType(FunctionInput functionInput) {
        UnaryInput unaryInput = (UnaryInput) functionInput;
        return super.getResultantDataType(unaryInput);
    }

    void addInputVsResultantType(FunctionInput functionInput, JDBCType jdbcType) {
        UnaryInput unaryInput = (UnaryInput) functionInput;
        super.addInputVsResultantType(unaryInput, jdbcType);
    }

}
