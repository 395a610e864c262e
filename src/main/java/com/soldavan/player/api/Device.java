package com.soldavan.player.api;

import java.util.Date;

/**
 * Information about a device.
 */
public interface Device {

    /**
     * Gets the name for this device.
     * 
     * @return the name for this device.
     */
    String getName();

    /**
     * Gets the detailed description for this device.
     * 
     * @return a detailed description for this device.
     */
    String getDescription();

    /**
     * Gets the unique device ID for this device.
     * 
     * @return the unique device ID for this device.
     */
    String getRegistrationKey();

    /**
     * Gets the date and time the device was last serviced.
     * 
     * @return the date and time the device was last serviced.
     */
    Date getLastService();

    /**
     * Gets the date and time the device was entered into service.
     * 
     * @return the date and time the device was entered into service.
     */
    Date getEnteredService();

    /**
     * Gets the date and time the device was last updated.
     * 
     * @return the date and time the device was last updated.
     */
    Date getLastUpdate();

    /**
     * Gets the location for this device.
     * 
     * @return the location for this device.
     */
    Location getLocation();

    /**
     * Gets the time zone identifier for this device.
     * 
     * @return the time zone identifier for this device.
     */
    String getTimeZone();

    /**
     * Gets a list of tags defined for this device.
     * 
     * @return a list of tags defined for this device.
     */
    String[] getTags();

    /**
     * Gets the account type for this device.
     * 
     * @return the account type for this device.
     */
    String getAccountType();

    /**
     * Get the device capabilities.
     * 
     * @return the device capabilities.
     */
    int getDeviceCaps();

    /**
     * Get the device type.
     * 
     * @return the device type.
     */
    String getDeviceType();
}
