package com.soldavan.player.api;

import java.util.Date;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Template controller API.
 */
public interface Controller {

    /**
     * Gets the device instance.
     * 
     * @return the device instance.
     */
    Device getDevice();

    /**
     * Gets if the device is currently connected to the Internet.
     * 
     * @return {@code true} if the device is connected to the Internet;
     *         {@code false} otherwise.
     */
    boolean isConnected();

    /**
     * Prints data to the serial or parallel printer port.
     * 
     * @param data
     *            Data to be sent to the printer.
     */
    void print(final byte[] data);

    /**
     * Prints text to the serial or parallel printer port.
     * 
     * @param text
     *            Text to be sent to the printer.
     * @param newLine
     *            {@code true} to append a new line character to the data;
     *            {@code false} otherwise.
     */
    void print(String text, final boolean newLine);

    /**
     * Add an on device command listener.
     * 
     * @param listener
     *            an on device command listener.
     */
    void addOnCommandListener(final OnCommandListener listener);

    /**
     * Remove an on device command listener.
     * 
     * @param listener
     *            an on device command listener to be removed.
     */
    void removeOnCommandListener(final OnCommandListener listener);

    /**
     * Set the device brightness.
     * 
     * @param brightness
     *            the brightness level.
     */
    void setBrightness(int brightness);

    /**
     * Send a remote command to another device(s).
     * 
     * @param targetSourceIds
     *            unique IDs of the target devices that should receive the
     *            command.
     * @param commandName
     *            name of the command to send.
     * @param commandArg
     *            value of the command to send.
     */
    void sendRemoteCommand(String[] targetSourceIds,
	    String commandName, String commandArg);

    /**
     * Add a template listener.
     * 
     * @param listener
     *            a template listener.
     */
    void addTemplateListener(final TemplateListener listener);

    /**
     * Remove a template listener.
     * 
     * @param listener
     *            a template listener to be removed.
     */
    void removeTemplateListener(final TemplateListener listener);

    /**
     * Get the current cloud device key.
     * 
     * @return the cloud device key.
     */
    String getDeviceKey();

    /**
     * Get the installed version code.
     * 
     * @return the installed version code.
     */
    int getVersionCode();

    /**
     * Logs an event.
     * 
     * @param name
     *            Name for the event.
     */
    void track(String name);

    /**
     * Logs an event.
     * 
     * @param name
     *            Name for the event.
     * @param properties
     *            Additional properties for the event.
     */
    void track(String name, Map<String, Object> properties);

    /**
     * Gets the current template schedule.
     * 
     * @return the current template schedule.
     */
    Schedule getSchedule();

    /**
     * Gets the currently running template.
     * 
     * @return the currently running template.
     */
    Template getTemplate();

    /**
     * Get the current date/time as configured for the device.
     * 
     * @return the current date/time.
     */
    Date getDeviceTime();

    /**
     * Gets the date/time converted for the device.
     * 
     * @param dateTime
     *            the date/time to convert.
     * @return the converted date/time.
     */
    Date getDeviceTime(Date dateTime);

    /**
     * Starts a time event.
     * 
     * @param name
     *            the name of the event
     */
    void timeEvent(String name);

    /**
     * Generates a new session ID.
     * 
     * @return the new session ID.
     */
    String newEventSession();

    /**
     * Sets the event session ID.
     * 
     * @param id
     *            the session ID.
     */
    void newEventSession(String id);

    /**
     * Sets the device volume value.
     * 
     * @param volume
     *            the new volume value.
     */
    void setVolume(int volume);

    /**
     * Hybrid play callback function.
     * 
     * @return the callback result.
     */
    String converse();

    /**
     * Returns the HTTP client from the controller directly.
     * 
     * @return the HTTP client.
     */
    OkHttpClient getOkHttpClient();

    /**
     * Add an on connectivity changed listener.
     * 
     * @param listener
     *            an on connectivity changed listener.
     */
    void addConnectivityListener(final ConnectivityListener listener);

    /**
     * Remove an on connectivity changed listener.
     * 
     * @param listener
     *            an on connectivity changed listener to be removed.
     */
    void removeConnectivityListener(final ConnectivityListener listener);

    /**
     * Returns the last command send to the current device
     * 
     * @return The command name and argument
     */
    Command getLastCommand();

    /**
     * Add an on beacon listener.
     * 
     * @param listener
     *            an on beacon listener.
     */
    void addOnBeaconListener(final OnBeaconListener listener);

    /**
     * Remove an on beacon listener.
     * 
     * @param listener
     *            an on beacon listener to be removed.
     */
    void removeOnBeaconListener(final OnBeaconListener listener);

    /**
     * Add an on impression listener.
     * 
     * @param listener
     *            an on impression changed listener.
     */
    void addOnImpressionListener(final OnImpressionListener listener);

    /**
     * Remove an on impression listener.
     * 
     * @param listener
     *            an on impression changed listener to be removed.
     */
    void removeOnImpressionListener(final OnImpressionListener listener);
    
    /**
     * Registers a listener whose onPlayed receives the Source that played. Pair each add with
     * removeOnPlayedListener once the listener is no longer needed.
     */
    void addOnPlayedListener(final OnPlayedListener listener);

    /**
     * Counterpart of addOnPlayedListener; takes the listener that was added.
     */
    void removeOnPlayedListener(final OnPlayedListener listener);
    
    /**
     * Registers a motion listener. OnMotionListener.onMotion takes no arguments, so the callback
     * signals only that motion occurred and carries no detail about it.
     */
    void addOnMotionListener(final OnMotionListener listener);

    /**
     * Counterpart of addOnMotionListener; takes the listener that was added.
     */
    void removeOnMotionListener(final OnMotionListener listener);
    
    /**
     * Registers a SerialListener for serial port events: onReady, onDataReceived and onStopped. In
     * onDataReceived, length is passed separately from data, so read only the first length bytes.
     */
    void addSerialListener(final SerialListener listener);

    /**
     * Counterpart of addSerialListener; takes the listener that was added.
     */
    void removeSerialListener(final SerialListener listener);
    
    /**
     * Sends a command by name and argument. Unlike sendRemoteCommand, it takes no target device
     * IDs.
     */
    void sendCommand(String command, String arg);
}
