/*
 * Profile data for the user that Beacon.getUser returns; its categories come as an iterator, so
 * they are walked once rather than indexed.
 */
package com.soldavan.player.api;

import java.util.Date;
import java.util.Iterator;

public interface BeaconUser {
    String getId();
    String getName();
    String getEmailAddress();
    Date getBirthDate();
    String getPhone();
    GenderType getGender();
    Iterator<String> getCategories();
    Date getCreatedOn();
    Date getUpdatedOn();

}
