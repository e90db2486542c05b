/*
 * Stand-in for the host framework's in-process messenger: listeners subscribe to a topic and
 * publish hands each message to them, in subscription order, on the publishing thread.
 */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {

    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());

    private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

    /**
     * @param persistent kept for the host signature; subscriptions last for the life of the process
     * @param filter kept for the host signature; no filtering is done
     */
    public static void subscribe(String topic, MessageListener listener, Boolean persistent, Object filter) {
        LISTENERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void publish(String topic, Object message) {
        for (MessageListener listener : LISTENERS.getOrDefault(topic, List.of())) {
            try {
                listener.onMessage(message);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Listener failed for topic " + topic, e);
            }
        }
    }
}
