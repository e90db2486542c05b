/*
 * Builds optimizer hints as a Hint constant paired with an argument array, and renders them as SQL
 * text of the form NAME( arg1, arg2). Instances come only from the static factories, because the
 * constructor is private. The four join-algorithm factories (BKA, NO_BKA, BNL, NO_BNL) first look
 * up each given table name in the metadata. The other factories pass their arguments through
 * without a lookup.
 */
package com.zoho.commons.db.rdbms.options;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.commons.exception.ZCLException;

import java.util.Arrays;

public class QueryHint {

    Hint hint;
    private Object[] args;

    /**
     * Constant names are written verbatim into the SQL text, so renaming one changes the emitted
     * hint.
     */
    enum Hint {

        MAX_EXECUTION_TIME,

        //switch on and off batched key access join algo
        BKA, NO_BKA,

        //switch on and off block nested loop join algo
        BNL, NO_BNL,

        //Sets a session variable
        SET_VAR,

        JOIN_ORDER,

        JOIN_FIXED_ORDER,

        //Control resolution of IN-type subqueries
        SEMIJOIN, NO_SEMIJOIN,

        ;

    }

    private QueryHint(Hint hint, Object[] args) {
        this.hint = hint;
        this.args = args;
    }

    /**
     * Each argument gets a leading space, and all but the last get a trailing comma. For example,
     * BKA with tables t1 and t2 gives "BKA( t1, t2)", while null or empty args give just
     * "JOIN_FIXED_ORDER()".
     */
    public String getStringForSql() {
        StringBuilder hintBuilder = new StringBuilder(hint + "(");
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                hintBuilder.append(" ").append(args[i]);
                if (i != args.length - 1) {
                    hintBuilder.append(",");
                }
            }
        }
        return hintBuilder.append(")").toString();
    }

    public String getHintName() {
        return hint.name();
    }

    @Override
    public String toString() {
        // Debug form such as "BKA : [t1, t2]", which is not valid hint SQL.
        return hint + " : " + Arrays.toString(args);
    }

    public static QueryHint getMaxExecutionTimeHint(Long timeInMillis) {
        return new QueryHint(Hint.MAX_EXECUTION_TIME, new Object[]{timeInMillis});
    }

    public static QueryHint getSemiJoinHint(String... semiJoinStrategies) {
        return new QueryHint(Hint.SEMIJOIN, semiJoinStrategies);
    }

    public static QueryHint getNoSemiJoinHint(String... semiJoinStrategies) {
        return new QueryHint(Hint.NO_SEMIJOIN, semiJoinStrategies);
    }

    public static QueryHint getJoinFixedOrderHint() {
        return new QueryHint(Hint.JOIN_FIXED_ORDER, new Object[]{});
    }

    public static QueryHint getBatchedKeyAccessHint(String... tableNames) {
        checkForValidTables(tableNames);
        return new QueryHint(Hint.BKA, tableNames);
    }

    public static QueryHint getNoBatchedKeyAccessHint(String... tableNames) {
        checkForValidTables(tableNames);
        return new QueryHint(Hint.NO_BKA, tableNames);
    }

    public static QueryHint getBlockedNestedLoopHint(String... tableNames) {
        checkForValidTables(tableNames);
        return new QueryHint(Hint.BNL, tableNames);
    }

    public static QueryHint getNoBlockedNestedLoopHint(String... tableNames) {
        checkForValidTables(tableNames);
        return new QueryHint(Hint.NO_BNL, tableNames);
    }

    public static QueryHint getSetVariableHint(String varName, String value) {
        // Name and value are joined into one argument, so the rendered text is "SET_VAR( name =
        // value)".
        return new QueryHint(Hint.SET_VAR, new Object[]{varName + " = " + value});
    }

    public static QueryHint getJoinOrderHint(String... tableNames) {
        return new QueryHint(Hint.JOIN_ORDER, tableNames);
    }

    /**
     * A null or empty array passes without any lookup. Otherwise the first name with no table
     * definition raises IllegalArgumentException, and a metadata lookup failure is rethrown
     * wrapped in ZCLException.
     */
    private static void checkForValidTables(String... tableNames) {
        if (tableNames != null) {
            try {
                if (tableNames.length > 0) {
                    for (String tableName : tableNames) {
                        if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
                            throw new IllegalArgumentException("Table " + tableName + " is not present in db");
                        }
                    }
                }
            } catch (MetaDataException m) {
                throw new ZCLException(m);
            }
        }
    }
}
