/*
 * Holds the parameters of one ad request in nullable wrapper fields, each with a getter, a void
 * setter and a with-method that returns this so calls can be chained. TaivAdRequestTask reads it
 * through reflection. Every public no-argument method whose name starts with get becomes a URL
 * query parameter, named by the method name minus that prefix and valued by toString, and getters
 * that return null are skipped. The Gson annotations give each field a JSON name and mark it for
 * Gson's expose-only filtering, but they play no part in the query string.
 */
package com.soldavan.player.taivx;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AdRequest {

    // Must be non-null before the task executes, because the task unboxes it to choose the sandbox
    // or the live endpoint. It is also sent as a parameter itself, as Test=true or Test=false.
    @SerializedName("test")
    @Expose
    private Boolean test;

    // Sent as the query parameter PublisherId, because the name comes from getPublisherId rather
    // than from the serialized name given here.
    @SerializedName("publisherId")
    @Expose
    private String publisherId;

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    // Kept as a string and sent exactly as given, so any number formatting is the caller's choice.
    @SerializedName("lat")
    @Expose
    private String lat;

    @SerializedName("lon")
    @Expose
    private String lon;

    @SerializedName("ip")
    @Expose
    private String ip;

    // Integer values reach the query through toString, so 1920 is sent as Width=1920, and a null
    // width is left out of the URL.
    @SerializedName("width")
    @Expose
    private Integer width;

    @SerializedName("height")
    @Expose
    private Integer height;

    // Booleans are sent as the text true or false, for example AudioEnabled=true.
    @SerializedName("audioEnabled")
    @Expose
    private Boolean audioEnabled;

    @SerializedName("deviceTypeId")
    @Expose
    private Integer deviceTypeId;

    @SerializedName("venueTypeId")
    @Expose
    private Integer venueTypeId;

    @SerializedName("podLength")
    @Expose
    private Integer podLength;

    // Unset fields stay null and are left out of the query, so the server sees only the values a
    // caller chose.
    @SerializedName("minDur")
    @Expose
    private Integer minDur;

    @SerializedName("maxDur")
    @Expose
    private Integer maxDur;

    @SerializedName("maxAds")
    @Expose
    private Integer maxAds;

    @SerializedName("screenMultiplier")
    @Expose
    private Integer screenMultiplier;

    @SerializedName("impressionMultiplier")
    @Expose
    private Integer impressionMultiplier;

    @SerializedName("locationId")
    @Expose
    private String locationId;

    @SerializedName("networkId")
    @Expose
    private String networkId;

    // Strings are added through HttpUrl.Builder.addQueryParameter, which percent-encodes them, so
    // an address containing spaces or ampersands stays a single parameter.
    @SerializedName("address")
    @Expose
    private String address;

    @SerializedName("screenDescription")
    @Expose
    private String screenDescription;

    @SerializedName("screenPhotoUrl")
    @Expose
    private String screenPhotoUrl;

    // Renaming a get method, or adding any new no-argument get method, changes the outgoing
    // request, because the task turns each such method into a query parameter.
    public Boolean getTest() {
        return test;
    }

    // The task never reads the setters, only the values they leave behind for the getters.
    public void setTest(Boolean test) {
        this.test = test;
    }

    // Returns the same instance, so new AdRequest().withTest(false).withWidth(1920) configures one
    // object in a single expression.
    public AdRequest withTest(Boolean test) {
        this.test = test;
        return this;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public AdRequest withPublisherId(String publisherId) {
        this.publisherId = publisherId;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public AdRequest withDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public AdRequest withLat(String lat) {
        this.lat = lat;
        return this;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public AdRequest withLon(String lon) {
        this.lon = lon;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public AdRequest withIp(String ip) {
        this.ip = ip;
        return this;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public AdRequest withWidth(Integer width) {
        this.width = width;
        return this;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public AdRequest withHeight(Integer height) {
        this.height = height;
        return this;
    }

    public Boolean getAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(Boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public AdRequest withAudioEnabled(Boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        return this;
    }

    public Integer getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(Integer deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public AdRequest withDeviceTypeId(Integer deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
        return this;
    }

    public Integer getVenueTypeId() {
        return venueTypeId;
    }

    public void setVenueTypeId(Integer venueTypeId) {
        this.venueTypeId = venueTypeId;
    }

    public AdRequest withVenueTypeId(Integer venueTypeId) {
        this.venueTypeId = venueTypeId;
        return this;
    }

    public Integer getPodLength() {
        return podLength;
    }

    public void setPodLength(Integer podLength) {
        this.podLength = podLength;
    }

    public AdRequest withPodLength(Integer podLength) {
        this.podLength = podLength;
        return this;
    }

    public Integer getMinDur() {
        return minDur;
    }

    public void setMinDur(Integer minDur) {
        this.minDur = minDur;
    }

    public AdRequest withMinDur(Integer minDur) {
        this.minDur = minDur;
        return this;
    }

    public Integer getMaxDur() {
        return maxDur;
    }

    public void setMaxDur(Integer maxDur) {
        this.maxDur = maxDur;
    }

    public AdRequest withMaxDur(Integer maxDur) {
        this.maxDur = maxDur;
        return this;
    }

    public Integer getMaxAds() {
        return maxAds;
    }

    public void setMaxAds(Integer maxAds) {
        this.maxAds = maxAds;
    }

    public AdRequest withMaxAds(Integer maxAds) {
        this.maxAds = maxAds;
        return this;
    }

    public Integer getScreenMultiplier() {
        return screenMultiplier;
    }

    public void setScreenMultiplier(Integer screenMultiplier) {
        this.screenMultiplier = screenMultiplier;
    }

    public AdRequest withScreenMultiplier(Integer screenMultiplier) {
        this.screenMultiplier = screenMultiplier;
        return this;
    }

    public Integer getImpressionMultiplier() {
        return impressionMultiplier;
    }

    public void setImpressionMultiplier(Integer impressionMultiplier) {
        this.impressionMultiplier = impressionMultiplier;
    }

    public AdRequest withImpressionMultiplier(Integer impressionMultiplier) {
        this.impressionMultiplier = impressionMultiplier;
        return this;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public AdRequest withLocationId(String locationId) {
        this.locationId = locationId;
        return this;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public AdRequest withNetworkId(String networkId) {
        this.networkId = networkId;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public AdRequest withAddress(String address) {
        this.address = address;
        return this;
    }

    public String getScreenDescription() {
        return screenDescription;
    }

    public void setScreenDescription(String screenDescription) {
        this.screenDescription = screenDescription;
    }

    public AdRequest withScreenDescription(String screenDescription) {
        this.screenDescription = screenDescription;
        return this;
    }

    // Being declared last does not make this the last parameter in the query. Parameter order
    // follows Class.getMethods, whose order Java leaves unspecified.
    public String getScreenPhotoUrl() {
        return screenPhotoUrl;
    }

    public void setScreenPhotoUrl(String screenPhotoUrl) {
        this.screenPhotoUrl = screenPhotoUrl;
    }

    // Like every with-method, this overwrites any earlier value for the field rather than adding
    // to it.
    public AdRequest withScreenPhotoUrl(String screenPhotoUrl) {
        this.screenPhotoUrl = screenPhotoUrl;
        return this;
    }
}
