/*
 * Maps each supported database to a lowercase name and to one QueryConstructor instance. That
 * instance is created when the enum loads and is shared by every caller of getQueryConstructor.
 */
package com.zoho.commons.db.rdbms.enums;

import com.zoho.commons.db.rdbms.QueryConstructor;
import com.zoho.commons.db.rdbms.QueryConstructorMySQL;
import com.zoho.commons.db.rdbms.QueryConstructorPostgres;

public enum DBType {
    MYSQL("mysql",new QueryConstructorMySQL()),
    POSTGRES("postgres",new QueryConstructorPostgres());

    private final String stringValue;
    private final QueryConstructor queryConstructor;

    DBType(String stringValue, QueryConstructor queryConstructor) {
        this.stringValue = stringValue;
        this.queryConstructor = queryConstructor;
    }

    /**
     * Does a linear, case-sensitive match on the stored names. For example, "postgres" returns
     * POSTGRES, but "Postgres" and null both throw IllegalArgumentException.
     */
    public static DBType fromStringValue(String stringValue) {
        for (DBType dbType : values()) {
            if (dbType.stringValue.equals(stringValue)) {
                return dbType;
            }
        }
        throw new IllegalArgumentException("Invalid stringValue for DBType: " + stringValue);
    }

    public String getStringValue() {
        return stringValue;
    }
    public QueryConstructor getQueryConstructor(){
        return queryConstructor;
    }
}
