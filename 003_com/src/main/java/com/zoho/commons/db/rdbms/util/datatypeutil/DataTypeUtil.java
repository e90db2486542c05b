/*
 * Works out the result type of function and operation columns in a query and writes it back onto
 * each column, both as a JDBC type number and as a data type name. At class load it reads four
 * property files into one unmodifiable map from function name to a Function object, which turns an
 * input of operand types into a result type. The public methods walk the select columns and the
 * criteria tree, and both sides of a union. Each function column first types its operand columns
 * recursively, then asks its Function for the result.
 */
package com.zoho.commons.db.rdbms.util.datatypeutil;

import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.util.TypeUtil;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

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

public class DataTypeUtil {

    /**
     * This is read once when the class loads. If it is false, the static block throws, the class
     * fails to initialize, and every later use of the class fails as well.
     */
    static final boolean SET_FUNCTION_COLUMN_DATA_TYPE = ZCLProperties.getBoolean("setFunctionColumnDataType");

    /*
   - This property file is used to map the function defined in Mickey with an alternative string.
   - The Strings are used further to fetch the respective results property.
    */
    private static final String FUNCS_MAPPING_PROPERTY_FILE = ZCLProperties.CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator
            + "functions_mapping.properties";

    /*
    - This property file contains the datatype of results of functions, that does not have an explicit dependency 
      upon the operands type.
    - For example, AVG, SUM functions in SQL. 
    - The datatype of the results mentioned in the properties is based on the mediate datatype that can be returned by any 
      database.
    - Example, Since only one datatype instead of all the integer datatypes (SMALLINT, INTEGER, BIGINT, etc) exist 
      between the programming language and database,
      thus a generic INTEGER datatype is added, and mapped to inline datatype by the rdbms driver.
    */
    private static final String INDEPENDENT_FUNCS_PROP_FILE = ZCLProperties.CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator
            + "independent_functions_result_type.properties";

    /*
     This property file contains the datatype of results of Unary functions(which takes only one operand), the datatype 
     of the results is dependent on the datatype of the operands/parameters provided.
     Example, MAX function.
    */
    private static final String UNARY_FUNCS_PROP_FILE = ZCLProperties.CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator
            + "unary_functions_result_type.properties";

    /*
     This property file contains the datatype of results of Binary operations(Only the type of Functions,
     which takes binary operands, like +, -,),  the datatype of the results is dependent on the datatype of 
     the operands/parameters provided.
    */
    private static final String BINARY_FUNCS_PROPERTY_FILE = ZCLProperties.CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator
            + "binary_operations_result_type.properties";

    private static final Logger logger = Logger.getLogger(DataTypeUtil.class.getName());

    /**
     * Keys are the names used at lookup time: inbuilt names from getMickeyInbuiltFuncName,
     * Function names, and Operation enum constant names. Values are IndependentFunction,
     * UnaryFunction or BinaryFunction objects.
     */
    private static final Map<String, Function> DATA_TYPE_MAP;

    static {
        if (!SET_FUNCTION_COLUMN_DATA_TYPE) {
            throw new ZCLException("setFunctionColumnDataType is not set");
        }
        // The map is built inverted: each file line maps a function name to its alternative
        // string, and this map goes from the alternative string back to the name. That lets the
        // result-type files use the alternative strings. If a value repeats in the file, whichever
        // entry is iterated last wins.
        Map<String, String> FUNCTION_MAPPING = Collections.unmodifiableMap(new HashMap<String, String>()
        {
            {
                try {
                    Properties prop = new Properties();
                    // The path is built from CONTEXT_HOME. A missing or unreadable file throws
                    // here, which is caught below and aborts loading.
                    prop.load(new FileInputStream(FUNCS_MAPPING_PROPERTY_FILE));
                    for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                        put((String) entry.getValue(), (String) entry.getKey());
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while initializing FUNCTIONS MAPPING", ex);
                    // The map is emptied before rethrowing. The RuntimeException then leaves the
                    // static block and fails class initialization, so no partly loaded table is
                    // ever used.
                    this.clear();
                    throw new RuntimeException(ex);
                }
            }
        });
        DATA_TYPE_MAP = Collections.unmodifiableMap(new HashMap<String, Function>()
        {
            {
                try {
                    Properties prop = new Properties();
                    prop.load(new FileInputStream(INDEPENDENT_FUNCS_PROP_FILE));
                    for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                        // Keys in this file are alternative strings and are translated back to
                        // function names. Each value must be an exact JDBCType constant name such
                        // as BIGINT; otherwise valueOf throws and loading stops.
                        String funcName = FUNCTION_MAPPING.get((String) entry.getKey());
                        String resultType = (String) entry.getValue();
                        // The result type is fixed when the entry is built, and no operand types
                        // are recorded for it.
                        Function function = new IndependentFunction(JDBCType.valueOf(resultType));
                        put(funcName, function);
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while initializing INDEPENDENT FUNCTIONS RESULT TYPES", ex);
                    this.clear();
                    throw new RuntimeException(ex);
                }
                try {
                    Properties prop = new Properties();
                    prop.load(new FileInputStream(UNARY_FUNCS_PROP_FILE));
                    for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                        String key = (String) entry.getKey(); //FUNCTION_NAME(OPERAND_TYPE)
                        String resultType = (String) entry.getValue();
                        // For example, a key F(INTEGER) gives start 1 and end 9, so the
                        // alternative name is F and the operand type is INTEGER.
                        int start = key.indexOf("(");
                        int end = key.indexOf(")");
                        String funcName = FUNCTION_MAPPING.get(key.substring(0, start));
                        String operandDataType = key.substring(start + 1, end);
                        // All lines for one function collect into a single UnaryFunction, with one
                        // result type per operand type. If a name was already registered from the
                        // independent file, the cast fails and loading aborts, so a name may
                        // appear in only one of the files.
                        UnaryFunction unaryFunction = (UnaryFunction) this.computeIfAbsent(funcName, k -> new UnaryFunction());
                        unaryFunction.addInputVsResultantType(new UnaryInput(JDBCType.valueOf(operandDataType)),
                                JDBCType.valueOf(resultType));
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while initializing UNARY FUNCTIONS RESULT TYPES", ex);
                    this.clear();
                    throw new RuntimeException(ex);
                }
                try {
                    Properties prop = new Properties();
                    prop.load(new FileInputStream(BINARY_FUNCS_PROPERTY_FILE));
                    for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                        String key = (String) entry.getKey(); //OPERATION_NAME(LHS_TYPE,RHS_TYPE)
                        String value = (String) entry.getValue();
                        int start = key.indexOf("(");
                        int end = key.indexOf(")");
                        // Operation names skip the FUNCTION_MAPPING translation. They must
                        // therefore match the Operation enum constant names that are looked up
                        // later through name().
                        String operationName = key.substring(0, start); //Operation name
                        // The split does not trim. A key like OP(INTEGER, BIGINT) yields "
                        // BIGINT", which JDBCType.valueOf rejects, and a key with one type makes
                        // operandsType[1] out of bounds; either way loading aborts.
                        String[] operandsType = key.substring(start + 1, end) //LHS_TYPE,RHS_TYPE
                                .split(",");

                        // Store in Map
                        BinaryFunction binaryFunction = (BinaryFunction) this.computeIfAbsent(operationName, k -> new BinaryFunction());
                        JDBCType lhsOperandType = JDBCType.valueOf(operandsType[0]);
                        JDBCType rhsOperandType = JDBCType.valueOf(operandsType[1]);
                        binaryFunction.addInputVsResultantType(new BinaryInput(lhsOperandType, rhsOperandType),
                                JDBCType.valueOf(value));
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while initializing UNARY FUNCTIONS RESULT TYPES", ex);
                    this.clear();
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    /**
     * Only select columns that carry a function or an operation are typed here. Plain columns
     * nested inside functions get typed through the recursion. Any exception, including the
     * runtime ones for unknown functions or types, comes out wrapped in SQLException.
     */
    public static void setDataType(SelectQuery selectQuery) throws SQLException
    {
        try {
            for (Column column : selectQuery.getSelectColumns()) {
                // If any of the function, function on column, operation is given
                if (column.getFunction() != 0 || column instanceof com.adventnet.ds.query.Function
                        || column instanceof Operation) {
                    setDataType(column, selectQuery);
                }
            }

            // Filter expressions are typed as well, so a function used only in a WHERE condition
            // also gets a result type; a query with no criteria skips this step.
            Criteria criteria = selectQuery.getCriteria();
            if (Objects.nonNull(criteria)) {
                setDataTypeForCriteria(criteria, selectQuery);
            }
        }
        catch (Exception exception) {
            throw new SQLException("Exception occurred while setting datatype for column", exception);
        }
    }

    /**
     * Each side must be a SelectQuery or a UnionQuery, or the cast fails. Nested unions recurse,
     * left before right, until every select leaf is typed.
     */
    public static void setDataType(UnionQuery unionQuery) throws SQLException
    {
        if (unionQuery.getLeftQuery() instanceof SelectQuery) {
            setDataType((SelectQuery) unionQuery.getLeftQuery());
        }
        else {
            setDataType((UnionQuery) unionQuery.getLeftQuery());
        }
        if (unionQuery.getRightQuery() instanceof SelectQuery) {
            setDataType((SelectQuery) unionQuery.getRightQuery());
        }
        else {
            setDataType((UnionQuery) unionQuery.getRightQuery());
        }
    }

    /**
     * A node with neither child is a leaf holding one column. For any other node, the tree is
     * walked left then right, and the node's own column is not examined.
     */
    private static void setDataTypeForCriteria(Criteria criteria, SelectQuery selectQuery)
    {
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        if (Objects.isNull(lc) && Objects.isNull(rc)) {
            Column column = criteria.getColumn();
            // If any of the function, function on column, operation is given
            if (column.getFunction() != 0 || column instanceof com.adventnet.ds.query.Function
                    || column instanceof Operation) {
                setDataType(column, selectQuery);
            }
        }
        else {
            if (Objects.nonNull(lc)) {
                setDataTypeForCriteria(lc, selectQuery);
            }
            if (Objects.nonNull(rc)) {
                setDataTypeForCriteria(rc, selectQuery);
            }
        }
    }


    /**
     * This method gets the data type of the Functions and Operation
     *
     * @param column
     * @param selectQuery
     */
    private static void setDataType(Column column, SelectQuery selectQuery)
    {
        if (isFunctionOrOperation(column)) {
            Function function;
            FunctionInput functionInput;
            // The inbuilt code is checked first, so a column with a nonzero function code takes
            // this branch even if it is also a Function or an Operation.
            if (column.getFunction() != 0) {
                function = getFunctionInstance(getMickeyInbuiltFuncName(column.getFunction()));
                // The Function is fetched before the input is built because its dependent-operand
                // count decides whether the operand column is typed at all. With a count other
                // than 1 the input stays null and is passed to getResultantDataType as is.
                functionInput = getInputForMickeyInbuiltFuncs(column, selectQuery, function.getNumberOfDependentOperands());
            }
            else if (column instanceof com.adventnet.ds.query.Function) {
                com.adventnet.ds.query.Function mickeyFunction = (com.adventnet.ds.query.Function) column;
                function = getFunctionInstance(mickeyFunction.getFunctionName());
                functionInput = getInputForMickeyFuncs(mickeyFunction, selectQuery, function.getNumberOfDependentOperands());
            }
            else    // Operation
            {
                Operation operation = (Operation) column;
                function = getFunctionInstance(operation.getOperation().name());
                // Each side is either a column typed recursively or a constant typed from its Java
                // class. In (a + b) * 2, the inner operation is typed first through this same
                // path, then 2 is typed as BIGINT.
                JDBCType lhsOperandColumnType = getOperationOperandDataType(operation.getLHSArgument(), selectQuery);
                JDBCType rhsOperandColumnType = getOperationOperandDataType(operation.getRHSArgument(), selectQuery);
                functionInput = new BinaryInput(lhsOperandColumnType, rhsOperandColumnType);
            }
            JDBCType resultantDataType = function.getResultantDataType(functionInput);
            // Both forms are written back: the JDBC vendor number through setType and the data
            // type name through setDataType.
            Integer sqlType = resultantDataType.getVendorTypeNumber();
            column.setType(sqlType);
            column.setDataType(getMickeyDataType(column, functionInput, resultantDataType));
        }
        else
        {
            // Plain columns are typed from the query's table list by their alias. This is how an
            // operand column gets the type number that the enclosing function's lookup then reads.
            String tableAlias = column.getTableAlias();
            TypeUtil.setType(tableAlias, column, selectQuery.getTableList());
        }
    }


    /**
     * Convert JDBC type to Mickey data type
     *
     * @param resultantJDBCType
     * @return
     */
    private static String getMickeyDataType(Column column, FunctionInput functionInput, JDBCType resultantJDBCType) {
        // Several JDBC types fold into one name: SMALLINT and INTEGER give INTEGER, FLOAT and REAL
        // give FLOAT, and CHAR, VARCHAR and LONGVARCHAR give CHAR.
        switch (resultantJDBCType) {
            case TINYINT:
                return "TINYINT";
            case SMALLINT:
            case INTEGER:
                return "INTEGER";
            case BIGINT:
                return "BIGINT";
            case FLOAT:
            case REAL:
                return "FLOAT";
            case DOUBLE:
                return "DOUBLE";
            case DECIMAL:
                return "DECIMAL";
            case CHAR:
            case VARCHAR:
            case LONGVARCHAR:
                return "CHAR";
            case DATE:
                return "DATE";
            case TIME:
                return "TIME";
            case TIMESTAMP:
                // For a one-operand function with a TIMESTAMP result, the name is copied from the
                // operand column instead. If the operand's data type is DATE, DATE is returned
                // here while the number written by setType stays TIMESTAMP. Binary and null inputs
                // fall through to TIMESTAMP.
                if ((functionInput instanceof UnaryInput)) {
                    if (column.getFunction() != 0) {
                        return column.getColumn().getDataType();
                    }
                    else if (column instanceof com.adventnet.ds.query.Function) {

                        // This get() does not throw. A UnaryInput for a Function is built only
                        // after getInputForMickeyFuncs has found a Column argument, and this
                        // stream picks that same first Column.
                        Column operandColumn = (Column) java.util.Arrays.stream(((com.adventnet.ds.query.Function) column).getFunctionArguments()).filter(Column.class::isInstance).findFirst().get();

                        return operandColumn.getDataType();
                    }
                }
                return "TIMESTAMP";
            case BOOLEAN:
            case BIT:
                return "BOOLEAN";
            default:
                // Any other JDBC type is accepted only if DataTypeManager supports its vendor
                // number, and then its definition supplies the name.
                if (DataTypeManager.isDataTypeSupported(resultantJDBCType.getVendorTypeNumber())) {
                    return DataTypeManager.getDataTypeDefinition(resultantJDBCType.getVendorTypeNumber()).getDataType();
                }
                throw new IllegalArgumentException("Unsupported Type given: " + resultantJDBCType);
        }
    }

    // A function code of 0 means no inbuilt function is applied to the column
    private static boolean isFunctionOrOperation(Column column) {
        return column.getFunction() != 0 || column instanceof com.adventnet.ds.query.Function
                || column instanceof Operation;
    }

    /**
     * Returns the specific function instance based on the given function name.
     *
     * @param funcName
     * @return
     */
    private static Function getFunctionInstance(String funcName) {
        if (Objects.isNull(DATA_TYPE_MAP)) {
            throw new ZCLException("DATA TYPE MAP is not initialized, property set : " + SET_FUNCTION_COLUMN_DATA_TYPE + " function Name : " + funcName);
        }
        // This is an exact, case-sensitive key match, so a name written as count would not find an
        // entry stored as COUNT.
        if (DATA_TYPE_MAP.containsKey(funcName)) {
            return DATA_TYPE_MAP.get(funcName);
        }
        throw new IllegalArgumentException("Unknown function name is given : " + funcName);
    }

    /**
     * Returns the Function name for the given inbuilt function code of a column.
     *
     * @param function
     * @return
     */
    private static String getMickeyInbuiltFuncName(int function) {
        String functionName;
        // Codes 1 to 6 are the only inbuilt functions that can be typed. Each returned name must
        // also be a key in DATA_TYPE_MAP, or getFunctionInstance rejects it.
        switch (function) {
            case 1:
                functionName = "DISTINCT";
                break;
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
            default:
                throw new IllegalArgumentException("Unknown Function given : " + function);
        }
        return functionName;
    }

    /**
     * Returns the JDBCType for the given object value.
     *
     * @param value
     * @return
     */
    private static JDBCType getDataTypeForConstants(Object value) {
        // Float, Double and BigDecimal give DECIMAL. Any other Number, such as Integer, Long or
        // BigInteger, gives BIGINT. Anything else, including a String or null, gives VARCHAR. So a
        // constant 2 is BIGINT and 2.5 is DECIMAL.
        if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
            return JDBCType.DECIMAL;
        }
        if (value instanceof Number) {
            return JDBCType.BIGINT;
        }
        return JDBCType.VARCHAR;
    }

    private static FunctionInput getInputForMickeyInbuiltFuncs(Column col, SelectQuery selectQuery, int numOfDependentOperands) {
        FunctionInput functionInput = null;
        // Only a one-operand function has its operand typed, and that operand is the column this
        // one wraps. JDBCType.valueOf throws if the operand's type number is not a JDBCType vendor
        // number.
        if (numOfDependentOperands == 1) {
            Column operandColumn = col.getColumn();
            setDataType(operandColumn, selectQuery);
            JDBCType operandColumnType = JDBCType.valueOf(operandColumn.getType());
            functionInput = new UnaryInput(operandColumnType);
        }
        return functionInput;
    }

    private static FunctionInput getInputForMickeyFuncs(com.adventnet.ds.query.Function mickeyFunc, SelectQuery selectQuery, int numOfDependentOperands) {
        FunctionInput functionInput = null;
        if (numOfDependentOperands == 1) {
            Column operandColumn = null;
            // The first Column argument is taken as the operand. Literal arguments before it are
            // skipped, and any arguments after it are ignored.
            for (Object arg : mickeyFunc.getFunctionArguments()) {
                if (arg instanceof Column) {
                    operandColumn = (Column) arg;
                    break;
                }
            }
            if (Objects.isNull(operandColumn)) {
                throw new IllegalArgumentException("No column is given as argument");
            }
            setDataType(operandColumn, selectQuery);
            JDBCType operandColumnType = JDBCType.valueOf(operandColumn.getType());
            functionInput = new UnaryInput(operandColumnType);
        }
        return functionInput;
    }

    private static JDBCType getOperationOperandDataType(Object operandValue, SelectQuery selectQuery) {
        if (operandValue instanceof Column) {
            Column operandColumn = (Column) operandValue;
            // The operand is typed in place before its number is read, so a nested function or
            // operation operand already carries its own result type here.
            setDataType(operandColumn, selectQuery);
            return JDBCType.valueOf(operandColumn.getType());
        }
        else {
            return getDataTypeForConstants(operandValue);
        }
    }
}
