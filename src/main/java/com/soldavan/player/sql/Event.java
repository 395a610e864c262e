package com.soldavan.player.sql;

/**
 * One stored analytics event: when it happened (device time in ms), the event session, its name
 * and its properties as a JSON object string.
 */
public class Event {

	private final long timestamp;
	private final String sessionId;
	private final String eventName;
	private final String properties;

	public Event(long timestamp, String sessionId, String eventName, String properties) {
		this.timestamp = timestamp;
		this.sessionId = sessionId;
		this.eventName = eventName;
		this.properties = properties;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getEventName() {
		return eventName;
	}

	public String getProperties() {
		return properties;
	}
}
