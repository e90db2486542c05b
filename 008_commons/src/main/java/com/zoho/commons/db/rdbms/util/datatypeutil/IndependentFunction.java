package com.zoho.commons.db.rdbms.util.datatypeutil;

import java.sql.JDBCType;

/** Represents a function which does not use any dependent operands
 *
 */
class IndependentFunction extends Function
{
    private final JDBCType resultantType;

    IndependentFunction(final JDBCType dataType)
    {
        super(0);
        resultantType = dataType;
    }

    /**
     * The input is ignored, so DataTypeUtil can pass null for functions without dependent
     * operands.
     */
    JDBCType getResultantDataType(FunctionInput functionInput)
    {
        return resultantType;
    }
}
