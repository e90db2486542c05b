/*
 * Stand-in for the host debug-assistant (Prestige) agent: socket session; records the messages sent
 * (com.zoho.zohofinance.totido.instrument.extension.socket.PSession).
 */
package com.zoho.zohofinance.totido.instrument.extension.socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PSession {
    private final String sessionID;
    private final List<String> sentMessages = new CopyOnWriteArrayList<>();

    public PSession(String sessionID) {
        this.sessionID = sessionID;
    }

    public synchronized void sendBasicWithLock(String message) {
        sentMessages.add(message);
    }

    public List<String> getSentMessages() {
        return sentMessages;
    }
}
