/*
 * Stand-in for TrueTime's TrueTimeParameters (not served by Maven Central): the NTP host pool and
 * timing a sync uses.
 */
package com.instacart.truetime.time;

import java.util.Collections;
import java.util.List;

public class TrueTimeParameters {
    public final List<String> ntpHostPool;
    public final int connectionTimeoutInMillis;
    public final long syncIntervalInMillis;

    public TrueTimeParameters(List<String> ntpHostPool, int connectionTimeoutInMillis, long syncIntervalInMillis) {
        this.ntpHostPool = Collections.unmodifiableList(ntpHostPool);
        this.connectionTimeoutInMillis = connectionTimeoutInMillis;
        this.syncIntervalInMillis = syncIntervalInMillis;
    }

    @Override
    public String toString() {
        return "TrueTimeParameters(ntpHostPool=" + ntpHostPool + ", connectionTimeoutInMillis="
                + connectionTimeoutInMillis + ", syncIntervalInMillis=" + syncIntervalInMillis + ")";
    }
}
