/*
 * Stand-in for the host framework's message listener (see Messenger).
 */
package com.adventnet.mfw.message;

@FunctionalInterface
public interface MessageListener {

    void onMessage(Object message) throws Exception;
}
