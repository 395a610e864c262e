/*
 * Gson model for the person linked to a beacon, exposed through the beacon-user interface.
 * Snake-case JSON keys are mapped explicitly onto the date and email fields. Gender arrives as a
 * number and is converted on each read, and a missing category list reads as empty.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;
import com.soldavan.player.api.GenderType;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BeaconUser implements com.soldavan.player.api.BeaconUser {
	public String id;
	public String name;
	public int gender;
	@SerializedName("birth_date")
	public Date birthDate;
	public List<String> categories;
	@SerializedName("email_address")
	public String emailAddress;
	public String phone;
	@SerializedName("created_on")
	public Date createdOn;
	@SerializedName("updated_on")
	public Date updatedOn;
	/**
	 * Deserialized but not exposed by any getter.
	 */
	public Date timestamp;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GenderType getGender() {
        // Converted on every call, so the field keeps whatever number the JSON held.
        return GenderType.fromInteger(gender);
    }

    @Override
    public Date getBirthDate() {
        return birthDate;
    }

    @Override
    public Iterator<String> getCategories() {
        // Null categories yield an empty iterator instead of null, so callers can loop without a
        // check.
        if (null == categories) {
            return Collections.<String>emptyList().iterator();
        }
        return categories.iterator();
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public Date getCreatedOn() {
        return createdOn;
    }

    @Override
    public Date getUpdatedOn() {
        return updatedOn;
    }
}
