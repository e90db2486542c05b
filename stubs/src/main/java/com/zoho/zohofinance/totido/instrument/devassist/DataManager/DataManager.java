/*
 * Stand-in for the host debug-assistant (Prestige) agent: holder of the data store
 * (com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataManager).
 */
package com.zoho.zohofinance.totido.instrument.devassist.DataManager;

public class DataManager {
    private static final DataStore INSTANCE = new DataStore();

    public static DataStore getInstance() {
        return INSTANCE;
    }
}
