/*
 * Describes a named event with a free-form property map. Each event is tagged with a session id
 * copied from a process-wide static value when it is constructed.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Event implements com.soldavan.player.api.Event {
    /**
     * Shared by every Event created afterwards. Replacing it through newSession leaves events
     * already built unchanged, because each one copies the id in its constructor.
     */
    private static String SESSION_ID = UUID.randomUUID().toString();

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("event_name")
    public String name;

    @SerializedName("properties")
    public Map<String, Object> properties = new HashMap<>();

    /**
     * Generates a fresh random id, stores it as the current session and returns it.
     */
    public static String newSession() {
        return SESSION_ID = UUID.randomUUID().toString();
    }

    public static void newSession(String id) {
        SESSION_ID = id;
    }

    public Event(String eventName) {
        this.name = eventName;
        // Snapshots the current session id, so this event keeps it even if the session changes
        // later.
        this.sessionId = SESSION_ID;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }
}
