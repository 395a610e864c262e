/*
 * Carries one ad request as a Gson-serializable object built through its Builder. The builder
 * converts the api-layer Device and Condition interfaces into their plain JSON counterparts field
 * by field, so the request holds only data objects that Gson can write. build then moves the
 * collected values into final fields. Three fields are written under snake_case keys.
 */
package com.soldavan.player.codelation;

import com.google.gson.annotations.SerializedName;
import com.soldavan.player.json.Condition;
import com.soldavan.player.json.Device;
import com.soldavan.player.json.Location;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
  @SerializedName("network_id")
  private final String networkId;

  @SerializedName("display_time")
  private final long displayTime;

  @SerializedName("display_area")
  private final DisplayArea displayArea;
  
  private final Device device;
  private final List<Condition> conditions;

  /**
   * Copies references, not contents: the conditions list held here is the list the builder
   * created. A later call to the builder's conditions method makes a new list, so it does not
   * touch a request already built.
   */
  private AdRequest(Builder builder) {
    this.networkId = builder.networkId;
    this.displayTime = builder.displayTime;
    this.displayArea = builder.displayArea;
    this.device = builder.device;
    this.conditions = builder.conditions;
  }

  public String getNetworkId() {
    return networkId;
  }

  public long getDisplayTime() {
    return displayTime;
  }

  public DisplayArea getDisplayArea() {
    return displayArea;
  }
  
  public Device getDevice() {
    return device;
  }
  
  public List<Condition> getConditions() {
    return conditions;
  }
  
  public static class Builder {
    private String networkId;
    private long displayTime;
    private DisplayArea displayArea;
    private Device device;
    private List<Condition> conditions;
    
    public Builder networkId(String networkId) {
      this.networkId = networkId;
      return this;
    }

    public Builder displayTime(long displayTime) {
      this.displayTime = displayTime;
      return this;
    }

    public Builder displayArea(DisplayArea displayArea) {
      this.displayArea = displayArea;
      return this;
    }
    
    /**
     * A null device is ignored and leaves any device set earlier in place.
     */
    public Builder device(com.soldavan.player.api.Device device) {
      if (device != null) {
        this.device = new Device();
        this.device.name = device.getName();
        this.device.accountType = device.getAccountType();
        this.device.description = device.getDescription();
        this.device.deviceCaps = device.getDeviceCaps();
        this.device.deviceType = device.getDeviceType();
        this.device.registrationKey = device.getRegistrationKey();
        // A Location is always attached, so the JSON device never lacks one; when the source has
        // no location, its fields keep their default values.
        this.device.location = new Location();
        if (device.getLocation() != null) {
          this.device.location.city = device.getLocation().getCity();
          this.device.location.state = device.getLocation().getState();
          this.device.location.county = device.getLocation().getCounty();
          this.device.location.country = device.getLocation().getCountry();
          this.device.location.address1 = device.getLocation().getAddress1();
          this.device.location.address2 = device.getLocation().getAddress2();
          this.device.location.postalCode = device.getLocation().getPostalCode();
          this.device.location.latitude = device.getLocation().getLatitude();
          this.device.location.longitude = device.getLocation().getLongitude();
        }
      }
      return this;
    }
    
    /**
     * Replaces any earlier conditions with a fresh list in the same order as the input; the
     * argument must not be null, since iterating it would throw NullPointerException.
     */
    public Builder conditions(List<? extends com.soldavan.player.api.Condition> conditions) {
      this.conditions = new ArrayList<>();
      for(com.soldavan.player.api.Condition c : conditions) {
        Condition jsonC = new Condition();
        jsonC.operator = c.getOperator();
        jsonC.sequence = c.getSequence();
        jsonC.type = c.getType();
        jsonC.value1 = c.getValue1();
        jsonC.value2 = c.getValue2();
        jsonC.value3 = c.getValue3();
        jsonC.value4 = c.getValue4();
        this.conditions.add(jsonC);
      }
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}
