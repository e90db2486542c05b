/*
 * Works out the JDBC result type of SELECT columns that are aggregates, Mickey functions or
 * arithmetic operations, and stores that type on the column. A static block loads four properties
 * files into DATA_TYPE_MAP, which maps each name to an IndependentFunction, UnaryFunction or
 * BinaryFunction. setDataType walks the select columns and the criteria tree. For each function or
 * operation it first types the operands, recursing into nested columns, and then looks up the
 * result type for those operand types. Plain operand columns get their type from the query's
 * tables through TypeUtil.
 */
package com.zoho.commons.db.rdbms.util.datatypeutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.TypeUtil;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Class used to set the DataType for Columns that uses Functions and Mickey Operations
 *
 */
public class DataTypeUtil {

    /**
     * Read once when the class loads. If it is false, the static block throws, class
     * initialisation fails, and the class cannot be used at all.
     */
    static final boolean SET_FUNCTION_COLUMN_DATA_TYPE = PropertiesUtil.ZCLProperties.getBoolean("setFunctionColumnDataType");
    private static final String FUNCS_MAPPING_PROPERTY_FILE = PropertiesUtil.CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator + "functions_mapping.properties";
    private static final Logger LOGGER = Logger.getLogger(DataTypeUtil.class.getName());
    private static final String INDEPENDENT_FUNCS_PROP_FILE = PropertiesUtil.CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator + "independent_functions_result_type.properties";
    private static final String UNARY_FUNCS_PROP_FILE = PropertiesUtil.CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator + "unary_functions_result_type.properties";
    private static final String BINARY_FUNCS_PROPERTY_FILE = PropertiesUtil.CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator + "binary_operations_result_type.properties";
    /**
     * Keyed by function or operation name, and read-only once the static block finishes. A name
     * must come from only one of the three files: a name already stored as another subclass makes
     * a later pass's cast throw ClassCastException, which aborts loading.
     */
    private static final Map<String,Function> DATA_TYPE_MAP;


    static
    {
        // The class fails fast, so no lookup ever runs against a half-configured map.
        if(!SET_FUNCTION_COLUMN_DATA_TYPE) {
            throw new ZCLException("setFunctionColumnDataType is not set");
        }
        // This map inverts the mapping file: each property value becomes a key that points to its
        // property key. For example, the line X=y stores y→X. If two lines share a value, only one
        // of them survives, and Properties iteration order decides which.
        final Map<String, String> FUNCTION_MAPPING = Collections.unmodifiableMap(new HashMap<String, String>()
        {{
            try
            {
                final Properties prop = new Properties();
                prop.load(new FileInputStream(FUNCS_MAPPING_PROPERTY_FILE));
                for(Map.Entry<Object, Object> entry: prop.entrySet()) {
                    put((String) entry.getValue(), (String) entry.getKey());
                }
            } catch (final Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while initializing FUNCTIONS MAPPING", ex);
                clear();
                throw new RuntimeException(ex);
            }
        }});

        // Built in three passes: independent, then unary, then binary. The later passes use
        // computeIfAbsent, so several lines for the same name share one Function object that
        // gathers rows.
        DATA_TYPE_MAP = Collections.unmodifiableMap(new HashMap<String, Function>()
        {{
            try
            {
                final Properties prop = new Properties();
                prop.load(new FileInputStream(INDEPENDENT_FUNCS_PROP_FILE));
                for(final Map.Entry<Object, Object> entry: prop.entrySet())
                {
                    // The key in the independent file is a value from the mapping file, and the
                    // stored key is the mapping file's key. A key missing from the mapping gives a
                    // null funcName, and HashMap accepts null as a key.
                    final String funcName = FUNCTION_MAPPING.get((String) entry.getKey());
                    final String resultType = (String) entry.getValue();
                    // The result type must be an exact JDBCType constant name such as INTEGER or
                    // VARCHAR. Any other text throws IllegalArgumentException, which fails the
                    // whole load.
                    final Function function = new IndependentFunction(JDBCType.valueOf(resultType));
                    put(funcName, function);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while initializing INDEPENDENT FUNCTIONS RESULT TYPES", ex);
                clear();
                throw new RuntimeException(ex);
            }

            try
            {
                final Properties prop = new Properties();
                prop.load(new FileInputStream(UNARY_FUNCS_PROP_FILE));
                for(final Map.Entry<Object, Object> entry: prop.entrySet())
                {
                    final String key = (String) entry.getKey();
                    final String resultType = (String) entry.getValue();
                    // Keys have the form NAME(TYPE). For F(INTEGER)=BIGINT, start is 1 and end is
                    // 9, so the name is "F" and the operand type is "INTEGER". The pair
                    // INTEGER→BIGINT is then added under the mapped name. A key without
                    // parentheses makes substring throw.
                    final int start = key.indexOf("(");
                    final int end = key.indexOf(")");
                    final String funcName = FUNCTION_MAPPING.get(key.substring(0, start));
                    final String operandDataType = key.substring(start+1, end);
                    // Each line for the same function adds one more operand-type row to a single
                    // UnaryFunction.
                    final UnaryFunction unaryFunction = (UnaryFunction) computeIfAbsent(funcName, k -> new UnaryFunction());
                    unaryFunction.addInputVsResultantType(new UnaryInput(JDBCType.valueOf(operandDataType)), JDBCType.valueOf(resultType));
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while initializing UNARY FUNCTIONS RESULT TYPES", ex);
                clear();
                throw new RuntimeException(ex);
            }

            try
            {
                Properties prop = new Properties();
                prop.load(new FileInputStream(BINARY_FUNCS_PROPERTY_FILE));
                for(final Map.Entry<Object, Object> entry: prop.entrySet())
                {
                    final String key = (String) entry.getKey();
                    final String value = (String) entry.getValue();
                    final int start = key.indexOf("(");
                    final int end = key.indexOf(")");
                    // Operation names skip FUNCTION_MAPPING, so they must equal the Operation enum
                    // constant names used at lookup. For OP(INTEGER,BIGINT)=DECIMAL, the input is
                    // the pair INTEGER and BIGINT, with result DECIMAL.
                    final String operationName = key.substring(0, start);
                    // The split is on a bare comma, so a space after it fails JDBCType.valueOf. A
                    // single type inside the parentheses leaves operandsType[1] out of range.
                    final String[] operandsType = key.substring(start + 1, end).split(",");
                    final BinaryFunction binaryFunction = (BinaryFunction) computeIfAbsent(operationName, k -> new BinaryFunction());
                    final JDBCType lhsOperandType = JDBCType.valueOf(operandsType[0]);
                    final JDBCType rhsOperandType = JDBCType.valueOf(operandsType[1]);
                    binaryFunction.addInputVsResultantType(new BinaryInput(lhsOperandType, rhsOperandType), JDBCType.valueOf(value));
                }
            } catch (final Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while initializing UNARY FUNCTIONS RESULT TYPES", ex);
                clear();
                throw new RuntimeException(ex);
            }
        }});
    }

    /**
     * Sets the DataType for the column in the selectQuery , Applicable for column with function and operations set.
     */
    public static void setDataType(final SelectQuery selectQuery) throws SQLException
    {
        // Any failure is wrapped in SQLException. This covers unknown names, unknown operand-type
        // combinations and type codes that JDBCType cannot represent.
        try
        {
            for(Column column: selectQuery.getSelectColumns()) {
                // At the top level, only function and operation columns are typed; plain select
                // columns keep their existing type.
                if (column.getFunction() != 0 || column instanceof com.adventnet.ds.query.Function || column instanceof Operation) {
                    setDataType(column, selectQuery);
                }
            }
            final Criteria criteria = selectQuery.getCriteria();
            if(Objects.nonNull(criteria)) {
                // Only the column side of each leaf is typed. Comparison values are never
                // inspected.
                setDataTypeForCriteria(criteria, selectQuery);
            }
        } catch(final Exception exception) {
            throw new SQLException("Exception occurred while setting datatype for column", exception);
        }

    }

    /**
     * Recursively set the dataType for criteria which includes Column Operations and Functions
     */
    private static void setDataTypeForCriteria(final Criteria criteria, final SelectQuery selectQuery)
    {
        // A criteria node is either a leaf holding a column or a join of left and right subtrees.
        // The method recurses until it reaches the leaves.
        final Criteria lc = criteria.getLeftCriteria();
        final Criteria rc = criteria.getRightCriteria();

        if(Objects.isNull(lc) && Objects.isNull(rc))
        {
            final Column column = criteria.getColumn();
            if(column.getFunction() != 0 || column instanceof com.adventnet.ds.query.Function || column instanceof Operation) {
                setDataType(column, selectQuery);
            }
        } else {
            if(Objects.nonNull(lc)) {
                setDataTypeForCriteria(lc, selectQuery);
            }
            if(Objects.nonNull(rc)) {
                setDataTypeForCriteria(rc, selectQuery);
            }
        }
    }

    /**
     * Sets DataType for a particular column
     */
    private static void setDataType(final Column column, final SelectQuery selectQuery)
    {
        // Nested expressions are typed bottom-up. Each operand gets its type set before the
        // enclosing function's result is looked up, because that lookup reads the operand's stored
        // type.
        if(isFunctionOrOperation(column))
        {
            final Function function;
            final FunctionInput functionInput;
            // A non-zero aggregate code takes priority over the Function and Operation instanceof
            // checks.
            if(column.getFunction() != 0) {
                function = getFunctionInstance(getMickeyInbuiltFuncName(column.getFunction()));
                // Only a single operand is handled. For any other count the input is null:
                // IndependentFunction ignores it, while a DependentFunction rejects it as unknown.
                functionInput = getInputForMickeyInbuiltFuncs(column, selectQuery, function.getNumberOfDependentOperands());
            } else if(column instanceof com.adventnet.ds.query.Function)
            {
                final com.adventnet.ds.query.Function mickeyFunction = (com.adventnet.ds.query.Function) column;
                function = getFunctionInstance(mickeyFunction.getFunctionName());
                functionInput = getInputForMickeyFuncs(mickeyFunction, selectQuery, function.getNumberOfDependentOperands());
            } else
            {
                final Operation operation = (Operation) column;
                // Looks up by the Operation enum constant name, which matches the unmapped names
                // in the binary file.
                function = getFunctionInstance(operation.getOperation().name());
                final JDBCType lhsOperandColumnType = getOperationOperandDataType(operation.getLHSArgument(), selectQuery);
                final JDBCType rhsOperandColumnType = getOperationOperandDataType(operation.getRHSArgument(), selectQuery);
                functionInput = new BinaryInput(lhsOperandColumnType, rhsOperandColumnType);
            }
            // getVendorTypeNumber gives the java.sql.Types code, for example -5 for BIGINT. When
            // this column is itself an operand, JDBCType.valueOf(int) turns that code back into a
            // JDBCType.
            column.setType(function.getResultantDataType(functionInput).getVendorTypeNumber());

        } else {
            // A plain column's type is resolved by its table alias against the query's table list.
            final String tableAlias = column.getTableAlias();
            TypeUtil.setType(tableAlias, column, selectQuery.getTableList());
        }
    }

    /**
     * Returns whether the column is a function or an operation
     */
    private static boolean isFunctionOrOperation(final Column column) {
        return column.getFunction() != 0 || column instanceof com.adventnet.ds.query.Function || (column instanceof Operation);
    }


    /**
     * Returns the corresponding function based on the FunctionString
     */
    private static Function getFunctionInstance(final String funcName) {
        if (Objects.isNull(DATA_TYPE_MAP)) {
            throw new ZCLException("DATA TYPE MAP is not initialized, property set : " + SET_FUNCTION_COLUMN_DATA_TYPE + " function Name : " + funcName);
        } else if (DATA_TYPE_MAP.containsKey(funcName)) {
            return DATA_TYPE_MAP.get(funcName);
        }
        // A name missing from all the property files ends up here.
        throw new IllegalArgumentException("Unknown function name is given : " + funcName);
    }

    /**
     * Returns the corresponding function string based on the inbuilt mickey function code
     */
    private static String getMickeyInbuiltFuncName(final int function) {
        // Converts a Column aggregate code to the name DATA_TYPE_MAP is keyed by. Code 0 means
        // there is no aggregate, and callers filter it out before calling.
        final String functionName;
        switch(function)
        {
            case 2:
                functionName = "COUNT";
                break;
            case 3:
                functionName = "MIN";
                break;
            case 4:
                functionName = "MAX";
                break;
            case 5:
                functionName = "SUM";
                break;
            case 6:
                functionName = "AVG";
                break;
            case 1:
                functionName = "DISTINCT";
                break;
            default:
                throw new IllegalArgumentException("Unknown Function given : " + function);
        }
        return functionName;
    }

    /**
     * Returns the equivalent jdbc type for constants used in Criteria or in Operation
     */
    private static JDBCType getDataTypeForConstants(final Object value)
    {
        // Float, Double and BigDecimal map to DECIMAL, other Numbers map to BIGINT, and anything
        // else maps to VARCHAR. For example, 2.5 gives DECIMAL, 3 gives BIGINT, and both "a" and
        // null give VARCHAR.
        if(value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
            return JDBCType.DECIMAL;
        } else if(!(value instanceof Number)) {
            return JDBCType.VARCHAR;
        }
        return JDBCType.BIGINT;
    }

    /**
     * Returns FunctionInput through given mickey Inbuilt functions
     */
    private static FunctionInput getInputForMickeyInbuiltFuncs(final Column col, final SelectQuery selectQuery, final int numOfDependentOperands)
    {
        // The operand is the column that col wraps. It is typed recursively first, and
        // JDBCType.valueOf(int) then throws IllegalArgumentException for a code that has no
        // JDBCType.
        FunctionInput functionInput = null;
        if(numOfDependentOperands == 1)
        {
            final Column operandColumn = col.getColumn();
            setDataType(operandColumn, selectQuery);
            final JDBCType operandColumnType = JDBCType.valueOf(operandColumn.getType());
            functionInput = new UnaryInput(operandColumnType);
        }
        return functionInput;
    }


    /**
     * Returns FunctionInput through given mickey Functions that are not inbuilt
     */
    private static FunctionInput getInputForMickeyFuncs(final com.adventnet.ds.query.Function mickeyFunc, final SelectQuery selectQuery, final int numOfDependentOperands)
    {
        FunctionInput functionInput = null;
        if(numOfDependentOperands == 1)
        {
            Column operandColumn = null;
            // Only the first Column argument is used, and literal arguments are skipped. With no
            // Column argument at all, the method throws.
            for(final Object arg : mickeyFunc.getFunctionArguments()) {
                if(arg instanceof Column) {
                    operandColumn = (Column)arg;
                    break;
                }
            }
            if(Objects.isNull(operandColumn)) {
                throw new IllegalArgumentException("No column is given as argument");
            }
            setDataType(operandColumn, selectQuery);
            final JDBCType operandColumnType = JDBCType.valueOf(operandColumn.getType());
            functionInput = new UnaryInput(operandColumnType);
        }
        return functionInput;
    }

    /**
     * Given an value , Returns dataType for operand
     */
    private static JDBCType getOperationOperandDataType(final Object operandValue, final SelectQuery selectQuery)
    {
        // A Column operand is typed recursively; any other value is treated as a literal constant.
        if(operandValue instanceof Column) {
            final Column operandColumn = (Column) operandValue;
            setDataType(operandColumn, selectQuery);
            return JDBCType.valueOf(operandColumn.getType());
        }
        return getDataTypeForConstants(operandValue);
    }
}
