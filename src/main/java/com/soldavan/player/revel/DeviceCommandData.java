/*
 * Command payload for SendCommandTask: Gson serializes the two arrays, and the transient fields
 * only build the request URL.
 */
package com.soldavan.player.revel;

import com.soldavan.player.json.Command;

public class DeviceCommandData {

	public String[] registrationKeys;
	
	public Command[] commands;
	
	transient public String serviceUrl;
	
	transient public String registrationKey;
	
}
