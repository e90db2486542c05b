/*
 * Stand-in for the host debug-assistant (Prestige) agent: socket message (com.zoho.zohofinance.totido.instrument.socket.Message).
 */
package com.zoho.zohofinance.totido.instrument.socket;

import org.json.JSONObject;

public class Message {
    private final MessageType type;
    private final String data;

    public Message(MessageType type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getMessage() {
        return new JSONObject().put("type", type.name()).put("data", data).toString();
    }
}
