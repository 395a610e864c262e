package com.soldavan.player.wunderground;

/**
 * The "current_observation" object of a conditions answer. No caller reads its fields, so it
 * declares none.
 */
public class CurrentObservation {
}
