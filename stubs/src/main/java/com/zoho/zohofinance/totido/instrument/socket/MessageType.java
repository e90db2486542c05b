/*
 * Stand-in for the host debug-assistant (Prestige) agent: socket message types (com.zoho.zohofinance.totido.instrument.socket.MessageType).
 */
package com.zoho.zohofinance.totido.instrument.socket;

public enum MessageType {
    METHODMONITOR_DATA
}
