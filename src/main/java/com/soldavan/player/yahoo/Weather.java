/*
 * Plain holder of the string values QueryWeatherTask.parseWeather copies from the feed; fields
 * whose block is absent stay null.
 */
package com.soldavan.player.yahoo;

public class Weather {
	
	public String description;
	public String windChill;
	public String windDirection;
	public String windSpeed;
	public String sunrise;
	public String sunset;
	public String city;
	public String region;
	public String country;
	public String conditiontext;
	public String conditiondate;
	public String conditiontemp;
	public String conditioncode;

}
