/*
 * Holds one weather observation as a plain record that Gson fills from the "ob" object of a
 * Response, matching each JSON key to the field of exactly the same name. Each field has one
 * getter and one setter, and no method converts, checks or derives anything. Numeric readings are
 * primitive floats, so a key that is missing or null in the JSON leaves 0.0, which reads the same
 * as a real zero. Text readings, and the gust and snow-depth values kept as Strings, stay null
 * instead.
 */
package com.soldavan.player.aeris;

public class Ob {
    /**
     * Two independent copies of the observation time, one numeric and one text; setting one leaves
     * the other as it was.
     */
    private float timestamp;
    private String dateTimeISO;
    /**
     * Each unit variant is a separate field filled from its own key, and nothing converts between
     * them, so code that changes tempC must set tempF too or the two will disagree. The same holds
     * for every other unit pair or triple below, such as dewpoint, pressure, wind, visibility,
     * precipitation and ceiling.
     */
    private float tempC;
    private float tempF;
    private float dewpointC;
    private float dewpointF;
    private float humidity;
    private float pressureMB;
    private float pressureIN;
    private float spressureMB;
    private float spressureIN;
    private float altimeterMB;
    private float altimeterIN;
    /**
     * windKTS/KPH/MPH and windSpeedKTS/KPH/MPH are two distinct groups read from distinct keys;
     * this class sets no relation between them, so choose the group by the key the consumer
     * expects.
     */
    private float windKTS;
    private float windKPH;
    private float windMPH;
    private float windSpeedKTS;
    private float windSpeedKPH;
    private float windSpeedMPH;
    /**
     * windDirDEG is numeric and windDir is text, read independently; either can be present without
     * the other.
     */
    private float windDirDEG;
    private String windDir;
    /**
     * Gusts are Strings that start as null rather than floats, so an absent gust stays null and
     * can be told apart from a zero. Gson reads a numeric JSON value into such a field as its
     * text, so 25 arrives as "25"; callers must check for null and parse before doing arithmetic.
     */
    private String windGustKTS = null;
    private String windGustKPH = null;
    private String windGustMPH = null;
    private String flightRule;
    private float visibilityKM;
    private float visibilityMI;
    /**
     * Five weather text fields, each taken from its own key; the coded forms are stored verbatim
     * and never parsed here.
     */
    private String weather;
    private String weatherShort;
    private String weatherCoded;
    private String weatherPrimary;
    private String weatherPrimaryCoded;
    private String cloudsCoded;
    private String icon;
    private float heatindexC;
    private float heatindexF;
    private float windchillC;
    private float windchillF;
    private float feelslikeC;
    private float feelslikeF;
    /**
     * A boolean defaults to false, so an observation without this key reads as not day.
     */
    private boolean isDay;
    /**
     * sunrise and sunset are numbers with separate ISO text copies, stored independently in the
     * same way as timestamp.
     */
    private float sunrise;
    private String sunriseISO;
    private float sunset;
    private String sunsetISO;
    /**
     * Snow depth follows the gust pattern: null when absent, and numeric JSON arrives as text.
     */
    private String snowDepthCM = null;
    private String snowDepthIN = null;
    private float precipMM;
    private float precipIN;
    private float solradWM2;
    private String solradMethod;
    private float ceilingFT;
    private float ceilingM;
    private float light;
    /**
     * QC and QCcode keep their upper-case names because Gson matches keys exactly; renaming them
     * to camelCase would stop them being filled.
     */
    private String QC;
    private float QCcode;
    private float sky;

    /**
     * Getters return the stored value as it is; for a float that includes the 0.0 left by a
     * missing key.
     */
    public float getTimestamp() {
        return timestamp;
    }

    public String getDateTimeISO() {
        return dateTimeISO;
    }

    public float getTempC() {
        return tempC;
    }

    public float getTempF() {
        return tempF;
    }

    public float getDewpointC() {
        return dewpointC;
    }

    public float getDewpointF() {
        return dewpointF;
    }

    public float getHumidity() {
        return humidity;
    }

    public float getPressureMB() {
        return pressureMB;
    }

    public float getPressureIN() {
        return pressureIN;
    }

    public float getSpressureMB() {
        return spressureMB;
    }

    public float getSpressureIN() {
        return spressureIN;
    }

    public float getAltimeterMB() {
        return altimeterMB;
    }

    public float getAltimeterIN() {
        return altimeterIN;
    }

    public float getWindKTS() {
        return windKTS;
    }

    public float getWindKPH() {
        return windKPH;
    }

    public float getWindMPH() {
        return windMPH;
    }

    public float getWindSpeedKTS() {
        return windSpeedKTS;
    }

    public float getWindSpeedKPH() {
        return windSpeedKPH;
    }

    public float getWindSpeedMPH() {
        return windSpeedMPH;
    }

    public float getWindDirDEG() {
        return windDirDEG;
    }

    public String getWindDir() {
        return windDir;
    }

    /**
     * May return null when the reply had no gust; see the field.
     */
    public String getWindGustKTS() {
        return windGustKTS;
    }

    public String getWindGustKPH() {
        return windGustKPH;
    }

    public String getWindGustMPH() {
        return windGustMPH;
    }

    public String getFlightRule() {
        return flightRule;
    }

    public float getVisibilityKM() {
        return visibilityKM;
    }

    public float getVisibilityMI() {
        return visibilityMI;
    }

    public String getWeather() {
        return weather;
    }

    public String getWeatherShort() {
        return weatherShort;
    }

    public String getWeatherCoded() {
        return weatherCoded;
    }

    public String getWeatherPrimary() {
        return weatherPrimary;
    }

    public String getWeatherPrimaryCoded() {
        return weatherPrimaryCoded;
    }

    public String getCloudsCoded() {
        return cloudsCoded;
    }

    public String getIcon() {
        return icon;
    }

    public float getHeatindexC() {
        return heatindexC;
    }

    public float getHeatindexF() {
        return heatindexF;
    }

    public float getWindchillC() {
        return windchillC;
    }

    public float getWindchillF() {
        return windchillF;
    }

    public float getFeelslikeC() {
        return feelslikeC;
    }

    public float getFeelslikeF() {
        return feelslikeF;
    }

    public boolean getIsDay() {
        return isDay;
    }

    public float getSunrise() {
        return sunrise;
    }

    public String getSunriseISO() {
        return sunriseISO;
    }

    public float getSunset() {
        return sunset;
    }

    public String getSunsetISO() {
        return sunsetISO;
    }

    public String getSnowDepthCM() {
        return snowDepthCM;
    }

    public String getSnowDepthIN() {
        return snowDepthIN;
    }

    public float getPrecipMM() {
        return precipMM;
    }

    public float getPrecipIN() {
        return precipIN;
    }

    public float getSolradWM2() {
        return solradWM2;
    }

    public String getSolradMethod() {
        return solradMethod;
    }

    public float getCeilingFT() {
        return ceilingFT;
    }

    public float getCeilingM() {
        return ceilingM;
    }

    public float getLight() {
        return light;
    }

    public String getQC() {
        return QC;
    }

    public float getQCcode() {
        return QCcode;
    }

    public float getSky() {
        return sky;
    }

    /**
     * Setters only assign, accepting any value including NaN or negatives, and none updates the
     * matching field in another unit.
     */
    public void setTimestamp(float timestamp) {
        this.timestamp = timestamp;
    }

    public void setDateTimeISO(String dateTimeISO) {
        this.dateTimeISO = dateTimeISO;
    }

    public void setTempC(float tempC) {
        this.tempC = tempC;
    }

    public void setTempF(float tempF) {
        this.tempF = tempF;
    }

    public void setDewpointC(float dewpointC) {
        this.dewpointC = dewpointC;
    }

    public void setDewpointF(float dewpointF) {
        this.dewpointF = dewpointF;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setPressureMB(float pressureMB) {
        this.pressureMB = pressureMB;
    }

    public void setPressureIN(float pressureIN) {
        this.pressureIN = pressureIN;
    }

    public void setSpressureMB(float spressureMB) {
        this.spressureMB = spressureMB;
    }

    public void setSpressureIN(float spressureIN) {
        this.spressureIN = spressureIN;
    }

    public void setAltimeterMB(float altimeterMB) {
        this.altimeterMB = altimeterMB;
    }

    public void setAltimeterIN(float altimeterIN) {
        this.altimeterIN = altimeterIN;
    }

    public void setWindKTS(float windKTS) {
        this.windKTS = windKTS;
    }

    public void setWindKPH(float windKPH) {
        this.windKPH = windKPH;
    }

    public void setWindMPH(float windMPH) {
        this.windMPH = windMPH;
    }

    public void setWindSpeedKTS(float windSpeedKTS) {
        this.windSpeedKTS = windSpeedKTS;
    }

    public void setWindSpeedKPH(float windSpeedKPH) {
        this.windSpeedKPH = windSpeedKPH;
    }

    public void setWindSpeedMPH(float windSpeedMPH) {
        this.windSpeedMPH = windSpeedMPH;
    }

    public void setWindDirDEG(float windDirDEG) {
        this.windDirDEG = windDirDEG;
    }

    public void setWindDir(String windDir) {
        this.windDir = windDir;
    }

    /**
     * Null is accepted and marks the gust as absent again.
     */
    public void setWindGustKTS(String windGustKTS) {
        this.windGustKTS = windGustKTS;
    }

    public void setWindGustKPH(String windGustKPH) {
        this.windGustKPH = windGustKPH;
    }

    public void setWindGustMPH(String windGustMPH) {
        this.windGustMPH = windGustMPH;
    }

    public void setFlightRule(String flightRule) {
        this.flightRule = flightRule;
    }

    public void setVisibilityKM(float visibilityKM) {
        this.visibilityKM = visibilityKM;
    }

    public void setVisibilityMI(float visibilityMI) {
        this.visibilityMI = visibilityMI;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public void setWeatherShort(String weatherShort) {
        this.weatherShort = weatherShort;
    }

    public void setWeatherCoded(String weatherCoded) {
        this.weatherCoded = weatherCoded;
    }

    public void setWeatherPrimary(String weatherPrimary) {
        this.weatherPrimary = weatherPrimary;
    }

    public void setWeatherPrimaryCoded(String weatherPrimaryCoded) {
        this.weatherPrimaryCoded = weatherPrimaryCoded;
    }

    public void setCloudsCoded(String cloudsCoded) {
        this.cloudsCoded = cloudsCoded;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setHeatindexC(float heatindexC) {
        this.heatindexC = heatindexC;
    }

    public void setHeatindexF(float heatindexF) {
        this.heatindexF = heatindexF;
    }

    public void setWindchillC(float windchillC) {
        this.windchillC = windchillC;
    }

    public void setWindchillF(float windchillF) {
        this.windchillF = windchillF;
    }

    public void setFeelslikeC(float feelslikeC) {
        this.feelslikeC = feelslikeC;
    }

    public void setFeelslikeF(float feelslikeF) {
        this.feelslikeF = feelslikeF;
    }

    public void setIsDay(boolean isDay) {
        this.isDay = isDay;
    }

    public void setSunrise(float sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunriseISO(String sunriseISO) {
        this.sunriseISO = sunriseISO;
    }

    public void setSunset(float sunset) {
        this.sunset = sunset;
    }

    public void setSunsetISO(String sunsetISO) {
        this.sunsetISO = sunsetISO;
    }

    public void setSnowDepthCM(String snowDepthCM) {
        this.snowDepthCM = snowDepthCM;
    }

    public void setSnowDepthIN(String snowDepthIN) {
        this.snowDepthIN = snowDepthIN;
    }

    public void setPrecipMM(float precipMM) {
        this.precipMM = precipMM;
    }

    public void setPrecipIN(float precipIN) {
        this.precipIN = precipIN;
    }

    public void setSolradWM2(float solradWM2) {
        this.solradWM2 = solradWM2;
    }

    public void setSolradMethod(String solradMethod) {
        this.solradMethod = solradMethod;
    }

    public void setCeilingFT(float ceilingFT) {
        this.ceilingFT = ceilingFT;
    }

    public void setCeilingM(float ceilingM) {
        this.ceilingM = ceilingM;
    }

    public void setLight(float light) {
        this.light = light;
    }

    public void setQC(String QC) {
        this.QC = QC;
    }

    public void setQCcode(float QCcode) {
        this.QCcode = QCcode;
    }

    public void setSky(float sky) {
        this.sky = sky;
    }
}
