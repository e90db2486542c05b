/*
 * Stand-in for the host debug-assistant (Prestige) agent: socket session registry
 * (com.zoho.zohofinance.totido.instrument.socket.SocketSessionFactory): sessions of this
 * application by id, and the session ids registered under each identifier.
 */
package com.zoho.zohofinance.totido.instrument.socket;

import com.zoho.zohofinance.totido.instrument.extension.socket.PSession;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SocketSessionFactory {
    private static final Map<String, PSession> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> IDENTIFIERS = new ConcurrentHashMap<>();

    public static PSession register(String identifier, String sessionID) {
        PSession session = SESSIONS.computeIfAbsent(sessionID, PSession::new);
        if (identifier != null) {
            IDENTIFIERS.computeIfAbsent(identifier, k -> ConcurrentHashMap.newKeySet()).add(sessionID);
        }
        return session;
    }

    public static Object prestigeSessionIdentifierHandler(int operation, String sessionID, String sessionIdentifier) {
        return sessionIdentifier == null ? null : IDENTIFIERS.get(sessionIdentifier);
    }

    public static Object prestigeSessionHandler(int operation, String identifier, String sessionID) {
        return SESSIONS.get(sessionID);
    }

    public static boolean isSessionFromSameApplication(String sessionID) {
        return SESSIONS.containsKey(sessionID);
    }
}
