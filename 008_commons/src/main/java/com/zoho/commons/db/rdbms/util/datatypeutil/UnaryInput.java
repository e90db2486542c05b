/*
 * Hash key for the type of a single operand; two instances are equal when they hold the same
 * JDBCType constant, or when both hold null.
 */
package com.zoho.commons.db.rdbms.util.datatypeutil;

import java.sql.JDBCType;
import java.util.Objects;

/**
 * Operand type of a one-operand function; a key of DependentFunction's input-to-result map.
 */
class UnaryInput extends FunctionInput
{
    private final JDBCType operandType;

    UnaryInput(JDBCType operandType) {
        this.operandType = operandType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnaryInput && ((UnaryInput) o).operandType == operandType;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null type, which keeps it consistent with equals.
        return Objects.hashCode(operandType);
    }

    @Override
    public String toString() {
        return "(" + operandType + ")";
    }
}
