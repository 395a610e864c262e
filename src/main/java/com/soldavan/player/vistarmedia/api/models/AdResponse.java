package com.soldavan.player.vistarmedia.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Vistar ad response API. sourceId is not part of the reply: the task sets it to name the
 * playlist source that asked.
 */
public class AdResponse {

  @SerializedName("advertisement")
  @Expose
  private List<Advertisement> advertisement;

  private transient String sourceId;

  public List<Advertisement> getAdvertisement() {
    return advertisement;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

}
