/*
 * Hash key for a pair of operand types, ordered left then right, so (INTEGER, VARCHAR) and
 * (VARCHAR, INTEGER) are different keys.
 */
package com.zoho.commons.db.rdbms.util.datatypeutil;

import java.sql.JDBCType;
import java.util.Objects;

/**
 * Operand types of a two-operand operation; a key of DependentFunction's input-to-result map.
 */
class BinaryInput extends FunctionInput
{
    private final JDBCType lhsType;
    private final JDBCType rhsType;

    BinaryInput(JDBCType lhsType, JDBCType rhsType) {
        this.lhsType = lhsType;
        this.rhsType = rhsType;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof BinaryInput)) {
            return false;
        }
        BinaryInput other = (BinaryInput) o;
        return other.lhsType == lhsType && other.rhsType == rhsType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, as a hash map key requires.
        return Objects.hash(lhsType, rhsType);
    }

    @Override
    public String toString() {
        return "(" + lhsType + "," + rhsType + ")";
    }
}
