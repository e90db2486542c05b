package com.zoho.commons.db.rdbms.options;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.commons.exception.ZCLException;

import java.util.Arrays;

/**
 * QueryHint Contains optimizer specific query hints that can be specified to control the internal query execution process.
 */
public class QueryHint {

    private enum Hint {
        MAX_EXECUTION_TIME,
        BKA,
        NO_BKA,
        BNL,
        NO_BNL,
        SET_VAR,
        JOIN_ORDER
    }

    private Hint hint;
    private Object[] args;

    /**
     * Private, so instances come only from the static factories. args is stored as given, not
     * copied.
     */
    private QueryHint(Hint hint, Object[] args) {
        this.hint = hint;
        this.args = args;
    }

    /**
     *
     * @return queryHint in the form of String, e.g. BKA( t1, t2)
     */
    public String getStringForSql() {
        // The enum name is the hint keyword. For example, BKA with t1 and t2 gives "BKA( t1, t2)",
        // and no args gives "BKA()".
        StringBuilder hintBuilder = new StringBuilder( hint + "(");
        if (args != null && args.length > 0) {
            for (int i = 0;i < args.length;i++) {
                hintBuilder.append(" ").append(args[i]);
                if (i != args.length - 1) {
                    hintBuilder.append(",");
                }
            }
        }
        return hintBuilder.append(")").toString();
    }

    @Override
    public String toString() {
        // This is the debug form, not SQL, e.g. "BKA : [t1, t2]".
        return hint + " : " + Arrays.toString(args);
    }

    /**
     * Specifies execution timeout in milliseconds for a statement.
     *
     * @param timeInMillis
     *
     * @return a queryHint based on given parameters
     */

    public static QueryHint getMaxExecutionTimeHint(Long timeInMillis) {
        // A null timeInMillis is kept and renders as "null" inside the hint.
        return new QueryHint(Hint.MAX_EXECUTION_TIME, new Object[] {timeInMillis});
    }

    /**
     * Specifies the use of Batched Key Access (BKA) join algorithm for the given table(s).
     *
     * @param tableNames tableName(s) that needs to be added in the BKA hint.
     *
     * @return a queryHint based on given parameters
     * @throws IllegalArgumentException if the given tables are not present in db
     */
    public static QueryHint getBatchedKeyAccessHint(String... tableNames) {
        // Validation runs first, so an unknown table throws and no hint is built.
        checkForValidTables(tableNames);
        return new QueryHint(Hint.BKA, tableNames);
    }

    /**
     * This is the opposite of the BKA hint and specifies not to use Batched Key Access join algorithm for the given table(s).
     * @return a queryHint based on given parameters
     */
    public static QueryHint getNoBatchedKeyAccessHint(String... tableNames) {
        checkForValidTables(tableNames);
        return new QueryHint(Hint.NO_BKA, tableNames);
    }

    /**
     * Specifies the use of Block Nested Loop (BNL) join algorithm for the given table(s).
     *
     * @param tableNames tableName(s) that needs to be added in the BNL hint.
     * @throws IllegalArgumentException if the given tables are not present in db
     * @return a queryHint based on given parameters
     */

    public static QueryHint getBlockedNestedLoopHint(String... tableNames) {
        checkForValidTables(tableNames);
        return new QueryHint(Hint.BNL, tableNames);
    }

    /**
     * This is the opposite of the BNL hint and specifies not to use Block Nested Loop (BNL) join algorithm for the given table(s).
     *
     * @param tableNames tableName(s) that needs to be added in the NO_BNL hint.
     *
     * @throws IllegalArgumentException if the given tables are not present in db
     * @return a queryHint based on given parameters
     */
    public static QueryHint getNoBlockedNestedLoopHint(String... tableNames) {
        checkForValidTables(tableNames);
        return new QueryHint(Hint.NO_BNL, tableNames);
    }

    /**
     * Permits changing the value of a session system variable.
     *
     * @param varName value of this set variable needs to be changed
     * @param value new value for varName
     *
     * @return a queryHint based on given parameters
     *
     */
    public static QueryHint getSetVariableHint(String varName, String value) {
        // The whole assignment is one argument, so ("x", "1") renders as "SET_VAR( x = 1)".
        return new QueryHint(Hint.SET_VAR, new Object[] {varName + " = " + value});
    }

    /**
     * Specifies the order of tables.
     *
     * @param tableNames
     *
     * @return a queryHint based on given parameters
     */
    public static QueryHint getJoinOrderHint(String... tableNames) {
        // Unlike the BKA and BNL factories, these table names are not checked against metadata.
        return new QueryHint(Hint.JOIN_ORDER, tableNames);
    }

    /**
     * Null or empty input passes with no lookup. Checking stops at the first missing table.
     * Metadata failures are rethrown unchecked as ZCLException.
     */
    private static void checkForValidTables(String... tableNames) {
        if (tableNames != null && tableNames.length > 0) {
            try {
                for(String tableName : tableNames) {
                    if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
                        throw new IllegalArgumentException("Table " + tableName + " is not present in db");
                    }
                }
            } catch (MetaDataException m) {
                throw new ZCLException(m);
            }
        }
    }
}
