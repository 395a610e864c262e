package com.soldavan.player.vistarmedia.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Vistar ad response API.
 */
public class Advertisement {

  /**
   * Boxed and String fields are null when their key is missing from the response. Only leaseExpiry
   * falls back to 0.
   */
  @SerializedName("id")
  @Expose
  private String id;

  @SerializedName("proof_of_play_url")
  @Expose
  private String proofOfPlayUrl;

  @SerializedName("order_id")
  @Expose
  private String orderId;

  /**
   * This is an Integer, while AdRequest uses a long for the same key. A missing display_time stays
   * null.
   */
  @SerializedName("display_time")
  @Expose
  private Integer displayTime;

  /**
   * This is a primitive long, so it is 0 when lease_expiry is absent. Gson fills the field
   * directly, so values beyond the int range can arrive only from JSON.
   */
  @SerializedName("lease_expiry")
  @Expose
  private long leaseExpiry;

  @SerializedName("display_area_id")
  @Expose
  private String displayAreaId;

  @SerializedName("creative_id")
  @Expose
  private String creativeId;

  @SerializedName("asset_id")
  @Expose
  private String assetId;

  @SerializedName("asset_url")
  @Expose
  private String assetUrl;

  /**
   * Integer, so unboxing a missing width or height throws NullPointerException.
   */
  @SerializedName("width")
  @Expose
  private Integer width;

  @SerializedName("height")
  @Expose
  private Integer height;

  @SerializedName("mime_type")
  @Expose
  private String mimeType;

  @SerializedName("length_in_seconds")
  @Expose
  private Integer lengthInSeconds;

  @SerializedName("length_in_milliseconds")
  @Expose
  private Integer lengthInMilliseconds;

  @SerializedName("campaign_id")
  @Expose
  private String campaignId;

  @SerializedName("creative_category")
  @Expose
  private String creativeCategory;

  @SerializedName("advertiser")
  @Expose
  private String advertiser;

  @SerializedName("deal_id")
  @Expose
  private String dealId;

  /**
   * @return The id
   */
  public String getId() {
    return id;
  }

  /**
   * @param id The id
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Fluent setter.
   *
   * @param id The id
   * @return updated object
   */
  public Advertisement withId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @return The proofOfPlayUrl
   */
  public String getProofOfPlayUrl() {
    // Returned exactly as received, and null if the key was missing.
    return proofOfPlayUrl;
  }

  /**
   * @param proofOfPlayUrl The proof_of_play_url
   */
  public void setProofOfPlayUrl(String proofOfPlayUrl) {
    this.proofOfPlayUrl = proofOfPlayUrl;
  }

  /**
   * Fluent setter.
   *
   * @param proofOfPlayUrl The proof_of_play_url
   * @return updated object
   */
  public Advertisement withProofOfPlayUrl(String proofOfPlayUrl) {
    this.proofOfPlayUrl = proofOfPlayUrl;
    return this;
  }

  /**
   * @return The orderId
   */
  public String getOrderId() {
    return orderId;
  }

  /**
   * @param orderId The order_id
   */
  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  /**
   * Fluent setter.
   *
   * @param orderId The order_id
   * @return updated object
   */
  public Advertisement withOrderId(String orderId) {
    this.orderId = orderId;
    return this;
  }

  /**
   * @return The displayTime
   */
  public Integer getDisplayTime() {
    return displayTime;
  }

  /**
   * @param displayTime The display_time
   */
  public void setDisplayTime(Integer displayTime) {
    this.displayTime = displayTime;
  }

  /**
   * Fluent setter.
   *
   * @param displayTime The display_time
   * @return updated object
   */
  public Advertisement withDisplayTime(Integer displayTime) {
    this.displayTime = displayTime;
    return this;
  }

  /**
   * @return The leaseExpiry
   */
  public long getLeaseExpiry() {
    return leaseExpiry;
  }

  /**
   * @param leaseExpiry The lease_expiry
   */
  public void setLeaseExpiry(Integer leaseExpiry) {
    // The argument is unboxed and widened to long, so null throws NullPointerException. Values set
    // here cannot exceed 2147483647.
    this.leaseExpiry = leaseExpiry;
  }

  /**
   * Fluent setter.
   *
   * @param leaseExpiry The lease_expiry
   * @return updated object
   */
  public Advertisement withLeaseExpiry(Integer leaseExpiry) {
    // Same unboxing as setLeaseExpiry: a null argument throws NullPointerException.
    this.leaseExpiry = leaseExpiry;
    return this;
  }

  /**
   * @return The displayAreaId
   */
  public String getDisplayAreaId() {
    return displayAreaId;
  }

  /**
   * @param displayAreaId The display_area_id
   */
  public void setDisplayAreaId(String displayAreaId) {
    this.displayAreaId = displayAreaId;
  }

  /**
   * Fluent setter.
   *
   * @param displayAreaId The display_area_id
   * @return updated object
   */
  public Advertisement withDisplayAreaId(String displayAreaId) {
    this.displayAreaId = displayAreaId;
    return this;
  }

  /**
   * @return The creativeId
   */
  public String getCreativeId() {
    return creativeId;
  }

  /**
   * @param creativeId The creative_id
   */
  public void setCreativeId(String creativeId) {
    this.creativeId = creativeId;
  }

  /**
   * Fluent setter.
   *
   * @param creativeId The creative_id
   * @return updated object
   */
  public Advertisement withCreativeId(String creativeId) {
    this.creativeId = creativeId;
    return this;
  }

  /**
   * @return The assetId
   */
  public String getAssetId() {
    return assetId;
  }

  /**
   * @param assetId The asset_id
   */
  public void setAssetId(String assetId) {
    this.assetId = assetId;
  }

  /**
   * Fluent setter.
   *
   * @param assetId The asset_id
   * @return updated object
   */
  public Advertisement withAssetId(String assetId) {
    this.assetId = assetId;
    return this;
  }

  /**
   * @return The assetUrl
   */
  public String getAssetUrl() {
    return assetUrl;
  }

  /**
   * @param assetUrl The asset_url
   */
  public void setAssetUrl(String assetUrl) {
    this.assetUrl = assetUrl;
  }

  /**
   * Fluent setter.
   *
   * @param assetUrl The asset_url
   * @return updated object
   */
  public Advertisement withAssetUrl(String assetUrl) {
    this.assetUrl = assetUrl;
    return this;
  }

  /**
   * @return The width
   */
  public Integer getWidth() {
    return width;
  }

  /**
   * @param width The width
   */
  public void setWidth(Integer width) {
    this.width = width;
  }

  /**
   * Fluent setter.
   *
   * @param width The width
   * @return updated object
   */
  public Advertisement withWidth(Integer width) {
    this.width = width;
    return this;
  }

  /**
   * @return The height
   */
  public Integer getHeight() {
    return height;
  }

  /**
   * @param height The height
   */
  public void setHeight(Integer height) {
    this.height = height;
  }

  /**
   * Fluent setter.
   *
   * @param height The height
   * @return updated object
   */
  public Advertisement withHeight(Integer height) {
    this.height = height;
    return this;
  }

  /**
   * @return The mimeType
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * @param mimeType The mime_type
   */
  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   * Fluent setter.
   *
   * @param mimeType The mime_type
   * @return updated object
   */
  public Advertisement withMimeType(String mimeType) {
    this.mimeType = mimeType;
    return this;
  }

  /**
   * @return The lengthInSeconds
   */
  public Integer getLengthInSeconds() {
    // Zero counts as absent: a stored 0 or null both read back as null, while 5 reads back as 5.
    // Callers need only a null check, but the field itself still holds 0.
    return lengthInSeconds == null || lengthInSeconds == 0 ? null : lengthInSeconds;
  }

  /**
   * @param lengthInSeconds The length_in_seconds
   */
  public void setLengthInSeconds(Integer lengthInSeconds) {
    // The value is stored as given, including 0. Only the getter turns 0 into null.
    this.lengthInSeconds = lengthInSeconds;
  }

  /**
   * Fluent setter.
   *
   * @param lengthInSeconds The length_in_seconds
   * @return updated object
   */
  public Advertisement withLengthInSeconds(Integer lengthInSeconds) {
    this.lengthInSeconds = lengthInSeconds;
    return this;
  }

  /**
   * @return The lengthInMilliseconds
   */
  public Integer getLengthInMilliseconds() {
    // Same rule as getLengthInSeconds: 0 and null read back as null, while 15000 reads back as
    // 15000.
    return lengthInMilliseconds == null || lengthInMilliseconds == 0 ? null : lengthInMilliseconds;
  }

  /**
   * @param lengthInMilliseconds The length_in_milliseconds
   */
  public void setLengthInMilliseconds(Integer lengthInMilliseconds) {
    this.lengthInMilliseconds = lengthInMilliseconds;
  }

  /**
   * Fluent setter.
   *
   * @param lengthInMilliseconds The length_in_milliseconds
   * @return updated object
   */
  public Advertisement withLengthInMilliseconds(Integer lengthInMilliseconds) {
    this.lengthInMilliseconds = lengthInMilliseconds;
    return this;
  }

  /**
   * @return The campaignId
   */
  public String getCampaignId() {
    return campaignId;
  }

  /**
   * @param campaignId The campaign_id
   */
  public void setCampaignId(String campaignId) {
    this.campaignId = campaignId;
  }

  /**
   * Fluent setter.
   *
   * @param campaignId The campaign_id
   * @return updated object
   */
  public Advertisement withCampaignId(String campaignId) {
    this.campaignId = campaignId;
    return this;
  }

  /**
   * @return The creativeCategory
   */
  public String getCreativeCategory() {
    return creativeCategory;
  }

  /**
   * @param creativeCategory The creative_category
   */
  public void setCreativeCategory(String creativeCategory) {
    this.creativeCategory = creativeCategory;
  }

  /**
   * Fluent setter.
   *
   * @param creativeCategory The creative_category
   * @return updated object
   */
  public Advertisement withCreativeCategory(String creativeCategory) {
    this.creativeCategory = creativeCategory;
    return this;
  }

  /**
   * @return The advertiser
   */
  public String getAdvertiser() {
    return advertiser;
  }

  /**
   * @param advertiser The advertiser
   */
  public void setAdvertiser(String advertiser) {
    this.advertiser = advertiser;
  }

  /**
   * Fluent setter.
   *
   * @param advertiser The advertiser
   * @return updated object
   */
  public Advertisement withAdvertiser(String advertiser) {
    this.advertiser = advertiser;
    return this;
  }

  /**
   * @return The dealId
   */
  public String getDealId() {
    return dealId;
  }

  /**
   * @param dealId The deal_id
   */
  public void setDealId(String dealId) {
    this.dealId = dealId;
  }

  /**
   * Fluent setter.
   *
   * @param dealId The deal_id
   * @return updated object
   */
  public Advertisement withDealId(String dealId) {
    this.dealId = dealId;
    return this;
  }

}
