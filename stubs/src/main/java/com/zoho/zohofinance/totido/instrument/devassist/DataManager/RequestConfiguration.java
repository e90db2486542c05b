/*
 * Stand-in for the host debug-assistant (Prestige) agent: current request's session settings
 * (com.zoho.zohofinance.totido.instrument.devassist.DataManager.RequestConfiguration).
 */
package com.zoho.zohofinance.totido.instrument.devassist.DataManager;

public class RequestConfiguration {
    private volatile String prestigeSessionID;
    private volatile String prestigeSessionIdentifierID;
    private volatile String requestUri;

    public String getPrestigeSessionID() {
        return prestigeSessionID;
    }

    public void setPrestigeSessionID(String prestigeSessionID) {
        this.prestigeSessionID = prestigeSessionID;
    }

    public String getPrestigeSessionIdentifierID() {
        return prestigeSessionIdentifierID;
    }

    public void setPrestigeSessionIdentifierID(String prestigeSessionIdentifierID) {
        this.prestigeSessionIdentifierID = prestigeSessionIdentifierID;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }
}
