/*
 * Base class for functions whose result type depends on their operand types. DataTypeUtil fills a
 * lookup table from the properties files, and each later lookup reads it.
 */
package com.zoho.commons.db.rdbms.util.datatypeutil;

import java.sql.JDBCType;
import java.util.HashMap;
import java.util.Map;

/** Represents a Function which has one or more dependent operands
 *
 */
abstract class DependentFunction extends Function
{
    /**
     * Lookups work only if each FunctionInput subclass defines equals and hashCode by operand
     * types. Adding an input equal to an existing one replaces its result type.
     */
    protected Map<FunctionInput, JDBCType> inputVsResultantTypes = new HashMap<>();

    protected DependentFunction(final int numberOfDependentOperands) {
        super(numberOfDependentOperands);
    }

    /**
     * An input with no row throws IllegalArgumentException instead of returning null.
     */
    JDBCType getResultantDataType(final FunctionInput functionInput) {
        if (inputVsResultantTypes.containsKey(functionInput)) {
            return inputVsResultantTypes.get(functionInput);
        }
        throw new IllegalArgumentException("Unknown function input is given");
    }

    void addInputVsResultantType(final FunctionInput functionInput, final JDBCType jdbcType) {
        inputVsResultantTypes.put(functionInput, jdbcType);
    }
}
