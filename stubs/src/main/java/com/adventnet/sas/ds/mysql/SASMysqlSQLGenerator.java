// Stand-in for the host's MySQL SQL generator: backtick-quoted identifiers, MySQL string escaping.
package com.adventnet.sas.ds.mysql;

import com.adventnet.db.adapter.SQLGenerator;

public class SASMysqlSQLGenerator extends SQLGenerator {
    public SASMysqlSQLGenerator() {
    }

    @Override
    protected String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    @Override
    protected String escapeString(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    protected boolean qualifySetColumns() {
        return true;
    }
}
