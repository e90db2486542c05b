// Stand-in for the host's PostgreSQL SQL generator: identifiers unquoted (folded by the server),
// standard string escaping.
package com.adventnet.sas.ds.postgres;

import com.adventnet.db.adapter.SQLGenerator;

public class SASPGSQLGenerator extends SQLGenerator {
    public SASPGSQLGenerator() {
    }

    @Override
    protected String quote(String identifier) {
        return identifier;
    }
}
