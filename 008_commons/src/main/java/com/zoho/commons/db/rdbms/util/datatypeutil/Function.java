package com.zoho.commons.db.rdbms.util.datatypeutil;

import java.sql.JDBCType;

/** Represents a function / operation that can be used in Mickey
 *
 */
abstract class Function {
    /**
     * 0 for independent, 1 for unary and 2 for binary functions. DataTypeUtil builds an input from
     * one operand only when this is 1.
     */
    private final int numberOfDependentOperands;

    protected Function(final int numberOfDependentOperands) {
        this.numberOfDependentOperands = numberOfDependentOperands;
    }

    int getNumberOfDependentOperands()
    {
        return numberOfDependentOperands;
    }

    abstract JDBCType getResultantDataType(final FunctionInput functionInput);
}
