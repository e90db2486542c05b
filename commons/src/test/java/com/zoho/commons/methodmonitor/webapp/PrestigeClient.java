/*
 * Looks up socket session "dev-1". If none exists, it registers one under identifier "ide", stores
 * both names in DataManager's request configuration and puts calls=1 into its API summary. Each
 * call returns a new ArrayList of the session's sent messages, so the caller gets a snapshot that
 * later sends do not change.
 */
package com.zoho.commons.methodmonitor.webapp;

import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataManager;
import com.zoho.zohofinance.totido.instrument.extension.socket.PSession;
import com.zoho.zohofinance.totido.instrument.socket.SocketSessionFactory;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The debug assistant's side in the webapp: the first call opens socket session "dev-1" and makes it
 * the current one; each call returns the messages sent to that session so far.
 */
public class PrestigeClient implements Callable<Object> {

    @Override
    public Object call() {
        // A null result means the session is not yet registered, and only that case runs the setup
        // below.
        PSession session = (PSession) SocketSessionFactory.prestigeSessionHandler(0, null, "dev-1");
        if (session == null) {
            session = SocketSessionFactory.register("ide", "dev-1");
            DataManager.getInstance().getRequestConfiguration().setPrestigeSessionID("dev-1");
            DataManager.getInstance().getRequestConfiguration().setPrestigeSessionIdentifierID("ide");
            DataManager.getInstance().getApiSummary().put("calls", 1);
        }
        return new ArrayList<>(session.getSentMessages());
    }
}
