/*
 * Lists the data sources a query can target, each with a bean name.
 */
package com.zoho.commons.db.rdbms;

public enum DataSource {
    _MASTER(""), _SLAVE("SlaveDataSource");

    private String beanName;

    DataSource(String beanName) {
        this.beanName = beanName;
    }

    public String getBeanName() {
        return beanName;
    }
}
