/*
 * Stand-in for the host debug-assistant (Prestige) agent: forwarder to sessions of other applications
 * (com.zoho.zohofinance.totido.instrument.socket.SocketClientFactory); records what it is given.
 */
package com.zoho.zohofinance.totido.instrument.socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketClientFactory {
    private static final List<String[]> NOTIFICATIONS = new CopyOnWriteArrayList<>();

    public static void notify(String sessionID, String sessionIdentifier, String data) {
        NOTIFICATIONS.add(new String[]{sessionID, sessionIdentifier, data});
    }
}
