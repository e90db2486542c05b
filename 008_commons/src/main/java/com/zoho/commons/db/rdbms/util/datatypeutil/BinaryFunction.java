/*
 * A dependent function with two operands, whose result types are keyed by BinaryInput pairs.
 * DataTypeUtil fills these from the binary operations properties file.
 */
package com.zoho.commons.db.rdbms.util.datatypeutil;

import java.sql.JDBCType;

/** Represents a function which expects two dependent operands
 *
 */
class BinaryFunction extends DependentFunction
{
    BinaryFunction() {
        super(2);
    }

    /**
     * The cast runs before the lookup, so any input other than a BinaryInput fails with
     * ClassCastException.
     */
    JDBCType getResultantDataType(FunctionInput functionInput) {
        BinaryInput binaryInput = (BinaryInput) functionInput;
        return super.getResultantDataType(binaryInput);
    }

    /**
     * Used only while DataTypeUtil loads; each call adds one pair of operand types and its result
     * type.
     */
    void addInputVsResultantType(FunctionInput functionInput, JDBCType jdbcType) {
        BinaryInput binaryInput = (BinaryInput) functionInput;
        super.addInputVsResultantType(binaryInput, jdbcType);
    }
}
