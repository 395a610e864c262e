package com.soldavan.player.vistarmedia.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Vistar display area API.
 */
public class DisplayArea {
  @SerializedName("height")
  @Expose
  private Integer height;

  @SerializedName("supported_media")
  @Expose
  private List<String> supportedMedia;

  @SerializedName("width")
  @Expose
  private Integer width;

  @SerializedName("id")
  @Expose
  private String id;

  @SerializedName("allow_audio")
  @Expose
  @Nullable
  private Boolean allowAudio;

  @SerializedName("static_duration")
  @Expose
  @Nullable
  private Integer staticDuration;

  @SerializedName("min_duration")
  @Expose
  @Nullable
  private Integer minDuration;

  @SerializedName("max_duration")
  @Expose
  @Nullable
  private Integer maxDuration;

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
  public DisplayArea withHeight(Integer height) {
    this.height = height;
    return this;
  }

  /**
   * @return The supportedMedia
   */
  public List<String> getSupportedMedia() {
    // The stored list itself is returned, not a copy. Changes to it alter this display area.
    return supportedMedia;
  }

  /**
   * @param supportedMedia The supported_media
   */
  public void setSupportedMedia(List<String> supportedMedia) {
    this.supportedMedia = supportedMedia;
  }

  /**
   * Fluent setter.
   *
   * @param supportedMedia The supported_media
   * @return updated object
   */
  public DisplayArea withSupportedMedia(List<String> supportedMedia) {
    this.supportedMedia = supportedMedia;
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
  public DisplayArea withWidth(Integer width) {
    this.width = width;
    return this;
  }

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
  public DisplayArea withId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @return The allowAudio
   */
  public Boolean getAllowAudio() {
    // Null means allow_audio was not given, which is different from false.
    return allowAudio;
  }

  /**
   * @param allowAudio The allow_audio
   */
  public void setAllowAudio(Boolean allowAudio) {
    this.allowAudio = allowAudio;
  }

  /**
   * Fluent setter.
   *
   * @param allowAudio The allow_audio
   * @return updated object
   */
  public DisplayArea withAllowAudio(Boolean allowAudio) {
    this.allowAudio = allowAudio;
    return this;
  }

  /**
   * @return The staticDuration
   */
  public Integer getStaticDuration() {
    // Returns an Integer, so like the min and max durations, an unset static_duration reads back
    // as null.
    return staticDuration;
  }

  /**
   * @param staticDuration The static_duration
   */
  public void setStaticDuration(Integer staticDuration) {
    this.staticDuration = staticDuration;
  }

  /**
   * Fluent setter.
   *
   * @param staticDuration The static_duration
   * @return updated object
   */
  public DisplayArea withStaticDuration(Integer staticDuration) {
    this.staticDuration = staticDuration;
    return this;
  }

  /**
   * @return The minDuration
   */
  public Integer getMinDuration() {
    // Null while min_duration is absent.
    return minDuration;
  }

  /**
   * @param minDuration The min_duration
   */
  public void setMinDuration(Integer minDuration) {
    this.minDuration = minDuration;
  }

  /**
   * Fluent setter.
   *
   * @param minDuration The min_duration
   * @return updated object
   */
  public DisplayArea withMinDuration(Integer minDuration) {
    this.minDuration = minDuration;
    return this;
  }

  /**
   * @return The maxDuration
   */
  public Integer getMaxDuration() {
    // Null while max_duration is absent, like getMinDuration.
    return maxDuration;
  }

  /**
   * @param maxDuration The max_duration
   */
  public void setMaxDuration(Integer maxDuration) {
    this.maxDuration = maxDuration;
  }

  /**
   * Fluent setter.
   *
   * @param maxDuration The max_duration
   * @return updated object
   */
  public DisplayArea withMaxDuration(Integer maxDuration) {
    this.maxDuration = maxDuration;
    return this;
  }
}
