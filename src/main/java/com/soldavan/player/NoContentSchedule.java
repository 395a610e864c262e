/*
 * Schedule subclass whose only change is the preset name "No Content".
 */
package com.soldavan.player;

import com.soldavan.player.json.Schedule;

public class NoContentSchedule extends Schedule {
	
	public NoContentSchedule() {
		super();
		name = "No Content";
	}

}
