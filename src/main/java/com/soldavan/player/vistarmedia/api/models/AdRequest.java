package com.soldavan.player.vistarmedia.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Vistar ad request API.
 */
public class AdRequest {

  @SerializedName("api_key")
  @Expose
  private String apiKey;

  @Expose
  @SerializedName("device_id")
  private String deviceId;

  /**
   * Elements are serialized by their runtime type, so each entry must be a value the injected Gson
   * can write.
   */
  @SerializedName("device_attribute")
  @Expose
  private List<Object> deviceAttribute;

  @SerializedName("display_area")
  @Expose
  private List<DisplayArea> displayArea;

  @SerializedName("excluded_creative_id")
  @Expose
  private List<String> excludedCreativeId;

  @SerializedName("blocked_category")
  @Expose
  private List<String> blockedCategory;

  /**
   * This is a primitive, so an unset display time is 0 and is still sent. The boxed fields instead
   * stay null, and Gson's default settings omit null fields.
   */
  @SerializedName("display_time")
  @Expose
  private long displayTime;

  @SerializedName("venue_id")
  @Expose
  private String venueId;

  @SerializedName("network_id")
  @Expose
  private String networkId;

  /**
   * This is boxed, so an unset flag stays null rather than false and is left out rather than sent
   * as false.
   */
  @SerializedName("direct_connection")
  @Expose
  private Boolean directConnection;

  /**
   * Boxed like latitude, so an unset coordinate is null, not 0.0.
   */
  @SerializedName("longitude")
  @Expose
  private Double longitude;

  @SerializedName("latitude")
  @Expose
  private Double latitude;

  /**
   * @return The deviceId
   */
  public String getDeviceId() {
    return deviceId;
  }

  /**
   * @param deviceId The device_id
   */
  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  /**
   * Fluent setter.
   *
   * @param deviceId The device_id
   * @return updated object
   */
  public AdRequest withDeviceId(String deviceId) {
    // Fluent setters change this object in place and return it, so calls chain on one request.
    // None of them makes a copy.
    this.deviceId = deviceId;
    return this;
  }

  /**
   * @return The deviceAttribute
   */
  public List<Object> getDeviceAttribute() {
    return deviceAttribute;
  }

  /**
   * @param deviceAttribute The device_attribute
   */
  public void setDeviceAttribute(List<Object> deviceAttribute) {
    // The list itself is kept, not a copy. Later changes the caller makes to it also change this
    // request.
    this.deviceAttribute = deviceAttribute;
  }

  /**
   * Fluent setter.
   *
   * @param deviceAttribute The device_attribute
   * @return updated object
   */
  public AdRequest withDeviceAttribute(List<Object> deviceAttribute) {
    this.deviceAttribute = deviceAttribute;
    return this;
  }

  /**
   * @return The displayArea
   */
  public List<DisplayArea> getDisplayArea() {
    return displayArea;
  }

  /**
   * @param displayArea The display_area
   */
  public void setDisplayArea(List<DisplayArea> displayArea) {
    this.displayArea = displayArea;
  }

  /**
   * Fluent setter.
   *
   * @param displayArea The display_area
   * @return updated object
   */
  public AdRequest withDisplayArea(List<DisplayArea> displayArea) {
    this.displayArea = displayArea;
    return this;
  }

  /**
   * @return The displayTime
   */
  public long getDisplayTime() {
    return displayTime;
  }

  /**
   * @param displayTime The display_time
   */
  public void setDisplayTime(long displayTime) {
    this.displayTime = displayTime;
  }

  /**
   * Fluent setter.
   *
   * @param displayTime The display_time
   * @return updated object
   */
  public AdRequest withDisplayTime(long displayTime) {
    // The value is stored as given, with no range check. A negative value is kept and sent.
    this.displayTime = displayTime;
    return this;
  }

  /**
   * @return The venueId
   */
  public String getVenueId() {
    return venueId;
  }

  /**
   * @param venueId The venue_id
   */
  public void setVenueId(String venueId) {
    this.venueId = venueId;
  }

  /**
   * Fluent setter.
   *
   * @param venueId The venue_id
   * @return updated object
   */
  public AdRequest withVenueId(String venueId) {
    this.venueId = venueId;
    return this;
  }

  /**
   * @return The networkId
   */
  public String getNetworkId() {
    return networkId;
  }

  /**
   * @param networkId The network_id
   */
  public void setNetworkId(String networkId) {
    this.networkId = networkId;
  }

  /**
   * Fluent setter.
   *
   * @param networkId The network_id
   * @return updated object
   */
  public AdRequest withNetworkId(String networkId) {
    this.networkId = networkId;
    return this;
  }

  /**
   * @return The directConnection
   */
  public Boolean getDirectConnection() {
    return directConnection;
  }

  /**
   * @param directConnection The direct_connection
   */
  public void setDirectConnection(Boolean directConnection) {
    this.directConnection = directConnection;
  }

  /**
   * Fluent setter.
   *
   * @param directConnection The direct_connection
   * @return updated object
   */
  public AdRequest withDirectConnection(Boolean directConnection) {
    this.directConnection = directConnection;
    return this;
  }

  /**
   * @return The longitude
   */
  public Double getLongitude() {
    return longitude;
  }

  /**
   * @param longitude The longitude
   */
  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }

  /**
   * Fluent setter.
   *
   * @param longitude The longitude
   * @return updated object
   */
  public AdRequest withLongitude(Double longitude) {
    this.longitude = longitude;
    return this;
  }

  /**
   * @return The latitude
   */
  public Double getLatitude() {
    return latitude;
  }

  /**
   * @param latitude The latitude
   */
  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }

  /**
   * Fluent setter.
   *
   * @param latitude The latitude
   * @return updated object
   */
  public AdRequest withLatitude(Double latitude) {
    this.latitude = latitude;
    return this;
  }

  /**
   * Get the API key.
   *
   * @return api key
   */
  public String getApiKey() {
    return apiKey;
  }

  /**
   * Set the API Key.
   *
   * @param apiKey api key
   */
  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  /**
   * Fluent setter.
   *
   * @param apiKey api key
   * @return updated object
   */
  public AdRequest withApiKey(String apiKey) {
    this.apiKey = apiKey;
    return this;
  }

  /**
   * Get the excluded creative IDs.
   *
   * @return The excluded creative IDs
   */
  public List<String> getExcludedCreativeId() {
    return excludedCreativeId;
  }

  /**
   * Set the excluded creative IDs.
   *
   * @param excludedCreativeId Excluded creative ID list
   */
  public void setExcludedCreativeId(List<String> excludedCreativeId) {
    // The list is kept by reference, not copied. A null leaves the key out under default Gson
    // settings.
    this.excludedCreativeId = excludedCreativeId;
  }

  /**
   * Fluent setter.
   *
   * @param excludedCreativeId Excluded creative ID list
   * @return updated object
   */
  public AdRequest withExcludedCreativeId(List<String> excludedCreativeId) {
    this.excludedCreativeId = excludedCreativeId;
    return this;
  }

  /**
   * Get the blocked category list.
   *
   * @return blocked category list
   */
  public List<String> getBlockedCategory() {
    return blockedCategory;
  }

  /**
   * Set the blocked category list.
   *
   * @param blockedCategory Blocked category list
   */
  public void setBlockedCategory(List<String> blockedCategory) {
    this.blockedCategory = blockedCategory;
  }

  /**
   * Fluent setter.
   *
   * @param blockedCategory Blocked category list
   * @return updated object
   */
  public AdRequest withBlockedCategory(List<String> blockedCategory) {
    this.blockedCategory = blockedCategory;
    return this;
  }

}
