/*
 * One playable item in a playlist: name, type and value, an interval, its media as File metadata
 * and as a local java.io.File, start and end dates, conditions and flash variables.
 */
package com.soldavan.player.api;

import java.util.Date;
import java.util.Iterator;

public interface Source {
    String getName();

    String getType();

    String getValue();
    
    int getInterval();

    File getFile();

    java.io.File getMediaFile();

    String getId();

    Date getStartDate();

    Date getEndDate();

    Iterator<? extends Condition> getConditions();

    String getFlashVars();
}
