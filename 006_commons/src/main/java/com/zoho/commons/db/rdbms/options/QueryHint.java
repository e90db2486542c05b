/*
 * Builds optimizer hint objects through static factory methods and renders each one as SQL text.
 * Each factory pairs one Hint constant with its arguments. The factories that take table names
 * first check every name against the table metadata; the others accept their arguments unchecked.
 * getStringForSql then writes the constant's name followed by the arguments in parentheses.
 */
package com.zoho.commons.db.rdbms.options;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.commons.exception.ZCLException;

import java.util.Arrays;

public class QueryHint {
	Hint hint;
	private final Object[] args;

	/**
	 * Constant names reach the SQL verbatim through the enum's default toString, so renaming a
	 * constant changes the emitted text.
	 */
	enum Hint {
		MAX_EXECUTION_TIME,
		BKA,
		NO_BKA,
		BNL,
		NO_BNL,
		SET_VAR,
		JOIN_ORDER,
		JOIN_FIXED_ORDER,
		SEMIJOIN,
		NO_SEMIJOIN
	}
	
	private QueryHint(Hint hint, Object[] args ) {
		this.hint = hint;
		this.args = args;
	}

	public String getStringForSql() {
		// Each argument gets a leading space and a comma between, so BKA with tables t1 and t2
		// yields "BKA( t1, t2)". Null or empty arguments give just "BKA()", as for
		// getJoinFixedOrderHint.
		StringBuilder hintBuilder = new StringBuilder(hint+"(");
		if(args != null && args.length > 0) {
			for(int i=0 ; i<args.length ; i++) {
				// Only the join-order hints wrap arguments in backticks, e.g. "JOIN_ORDER( `a`,
				// `b`)".
				if(hint.equals(Hint.JOIN_ORDER) || hint.equals(Hint.JOIN_FIXED_ORDER)) {
					hintBuilder.append(" ").append('`').append(args[i]).append('`');
				}
				else {
					hintBuilder.append(" ").append(args[i]);
				}
				if(i != args.length-1) {
					hintBuilder.append(",");
				}
			}
		}
		return hintBuilder.append(")").toString();
	}
	
	public String getHintName() {
		return this.hint.name();
	}
	
	@Override
	public String toString() {
		return this.hint+" : "+Arrays.toString(args);
	}

	public static QueryHint getMaxExecutionTimeHint(Long timeInMillis) {
		return new QueryHint(Hint.MAX_EXECUTION_TIME,new Object[] {timeInMillis});
	}
	
	public static QueryHint getSemiJoinHint(String... semiJoinStrategies) {
		return new QueryHint(Hint.SEMIJOIN,semiJoinStrategies);
	}

	public static QueryHint getNoSemiJoinHint(String... semiJoinStrategies) {
		return new QueryHint(Hint.NO_SEMIJOIN,semiJoinStrategies);
	}

	public static QueryHint getJoinFixedOrderHint() {
		return new QueryHint(Hint.JOIN_FIXED_ORDER,new Object[]{});
	}

	public static QueryHint getBatchedKeyAccessHint(String... tableNames) {
		checkForValidTables(tableNames);
		return new QueryHint(Hint.BKA,tableNames);
	}

	public static QueryHint getNoBatchedKeyAccessHint(String... tableNames) {
		checkForValidTables(tableNames);
		return new QueryHint(Hint.NO_BKA,tableNames);
	}

	public static QueryHint getBlockedNestedLoopHint(String... tableNames) {
		checkForValidTables(tableNames);
		return new QueryHint(Hint.BNL,tableNames);
	}

	public static QueryHint getNoBlockedNestedLoopHint(String... tableNames) {
		checkForValidTables(tableNames);
		return new QueryHint(Hint.NO_BNL,tableNames);
	}

	public static QueryHint getSetVariableHint(String varName, String value) {
		// Variable and value become one argument, so ("x", "1") renders as "SET_VAR( x = 1)".
		return new QueryHint(Hint.SET_VAR,new Object[]{varName+" = "+value});
	}

	public static QueryHint getJoinOrderHint(String... tableNames) {
		return new QueryHint(Hint.JOIN_ORDER,tableNames);
	}

	/**
	 * A null or empty name list passes with no lookup. A name without a table definition raises
	 * IllegalArgumentException, and a metadata lookup failure is rethrown wrapped in ZCLException.
	 */
	private static void checkForValidTables(String... tableNames) {
		if(tableNames != null && tableNames.length > 0) {
			try {
				for(String tableName : tableNames) {
					if(MetaDataUtil.getTableDefinitionByName(tableName) == null) {
						throw new IllegalArgumentException("Table "+tableName+" is not present in db");
					}
				}
			} catch(MetaDataException m) {
				throw new ZCLException(m);
			}
		}
	}

}
