package com.soldavan.player.vistarmedia.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Proof of play response.
 */
public class ProofOfPlayResponse {
  /**
   * Only impressions is a Double, so a value such as 0.5 keeps its fraction. The other counters
   * are Integer, and Gson rejects fractional JSON values for them.
   */
  @SerializedName("impressions")
  @Expose
  private Double impressions;

  /**
   * Every field is boxed, so a key missing from the response reads back as null, not 0. Check for
   * null before unboxing or doing arithmetic.
   */
  @SerializedName("media_cost")
  @Expose
  private Integer mediaCost;

  @SerializedName("spots")
  @Expose
  private Integer spots;

  @SerializedName("expires")
  @Expose
  private Integer expires;

  @SerializedName("errors")
  @Expose
  private Integer errors;

  /**
   * @return The impressions
   */
  public Double getImpressions() {
    return impressions;
  }

  /**
   * Set impressions.
   *
   * @param impressions The impressions
   */
  public void setImpressions(Double impressions) {
    this.impressions = impressions;
  }

  /**
   * Fluent setter.
   *
   * @param impressions The impressions
   * @return updated object
   */
  public ProofOfPlayResponse withImpressions(Double impressions) {
    this.impressions = impressions;
    return this;
  }

  /**
   * @return The mediaCost
   */
  public Integer getMediaCost() {
    return mediaCost;
  }

  /**
   * Set media cost.
   *
   * @param mediaCost The media_cost
   */
  public void setMediaCost(Integer mediaCost) {
    this.mediaCost = mediaCost;
  }

  /**
   * Fluent setter.
   *
   * @param mediaCost The media_cost
   * @return updated object
   */
  public ProofOfPlayResponse withMediaCost(Integer mediaCost) {
    this.mediaCost = mediaCost;
    return this;
  }

  /**
   * @return The spots
   */
  public Integer getSpots() {
    return spots;
  }

  /**
   * Set spots.
   *
   * @param spots The spots
   */
  public void setSpots(Integer spots) {
    this.spots = spots;
  }

  /**
   * Fluent setter.
   *
   * @param spots The spots
   * @return updated object
   */
  public ProofOfPlayResponse withSpots(Integer spots) {
    this.spots = spots;
    return this;
  }

  /**
   * @return The expires
   */
  public Integer getExpires() {
    return expires;
  }

  /**
   * Set expires.
   *
   * @param expires The expires
   */
  public void setExpires(Integer expires) {
    this.expires = expires;
  }

  /**
   * Fluent setter.
   *
   * @param expires The expires
   * @return updated object
   */
  public ProofOfPlayResponse withExpires(Integer expires) {
    this.expires = expires;
    return this;
  }

  /**
   * @return The errors
   */
  public Integer getErrors() {
    return errors;
  }

  /**
   * Set errors.
   *
   * @param errors The errors
   */
  public void setErrors(Integer errors) {
    this.errors = errors;
  }

  /**
   * Fluent setter.
   *
   * @param errors The errors
   * @return updated object
   */
  public ProofOfPlayResponse withErrors(Integer errors) {
    this.errors = errors;
    return this;
  }

}
