/*
 * Declares the select and union entry points for parsing EXPLAIN ANALYZE text into rows, plus a
 * factory that returns the MySQL parser when the configured database type is MySQL and throws
 * otherwise.
 */
package com.zoho.commons.db.rdbms.explain;

import com.zoho.commons.db.rdbms.enums.DBType;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import java.util.List;

public interface ExplainAnalyzeParser {

    List<ExplainAnalyzeRow> parseAndFormatForSelectSQL(String mysqlString);

    List<ExplainAnalyzeRow> parseAndFormatForUnionSQL(String mysqlString);

    static ExplainAnalyzeParser getInstance() {
        if (ZCLProperties.getDBType().equals(DBType.MYSQL)) {
            return new ExplainAnalyzeParserMySQL();
        }
        throw new ZCLException("Explain Analyze is currently supported only for MySQL");
    }

}
