package com.soldavan.player.api;

import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Represents an event.
 */
public interface Event {

    /**
     * Generates a new session ID.
     * 
     * @return the new session ID.
     */
    static String newSession() {
        // Always throws. Controller.newEventSession provides this operation.
        throw new NotImplementedException("Session management is typically handled by a dedicated event service or concrete implementation, not directly by the Event interface's static methods.");
    }

    /**
     * Sets the event session ID.
     * 
     * @param id
     *            the session ID.
     */
    static void newSession(String id) {
        // Always throws. Controller.newEventSession(String) sets a session ID instead.
        throw new NotImplementedException("Session management is typically handled by a dedicated event service or concrete implementation, not directly by the Event interface's static methods.");
    }

    /**
     * Get the name for this event.
     * 
     * @return the name for this event.
     */
    String getName();

    /**
     * Get the session ID associated with this event.
     * 
     * @return the session ID associated with this event.
     */
    String getSessionId();

    /**
     * Gets the custom properties for this event.
     * 
     * @return the custom properties for this event.
     */
    Map<String, Object> getProperties();
}
