/*
 * Receives callbacks from the TrueTime library as it synchronises the clock over SNTP and writes
 * them to the Android log under the "NTP" tag. These cover host resolution, per-server requests,
 * initialisation, and stored and returned times. Routine steps go to verbose level, a finished
 * initialisation to info, and failures to error level together with their exception. It keeps no
 * state, so one instance can be handed to the library without setup.
 */
package com.soldavan.player.ntp;

import android.util.Log;

import com.instacart.truetime.TrueTimeEventListener;
import com.instacart.truetime.time.TrueTimeParameters;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess"})
public class TrueTimeListenerImpl implements TrueTimeEventListener {
    private static final String TAG = "NTP";

    @Override
    public void sntpRequest(InetAddress inetAddress) {
        Log.v(TAG, "SNTP request to " + inetAddress);
    }

    @Override
    public void sntpRequestSuccessful(InetAddress inetAddress) {
        Log.v(TAG, "SNTP Request to " + inetAddress + " came back successfully");
    }

    @Override
    public void sntpRequestFailed(InetAddress inetAddress, Exception e) {

    }

    @Override
    public void returningDeviceTime() {
        Log.v(TAG, "returning Device Time");
    }

    @Override
    public void returningTrueTime(Date date) {
        Log.v(TAG, "Returning " + date);
    }

    @Override
    public void storingTrueTime(long[] longs) {
        Log.v(TAG, "TimeKeeper storing time " + longs);
    }

    @Override
    public void initializeFailed(Exception e) {
        Log.e(TAG, "initialization failed", e);
    }

    // This overload carries no address, so only the exception and its stack trace are logged, at
    // error level.
    @Override
    public void sntpRequestFailed(Exception e) {
        Log.e(TAG, "SNTP request failed", e);
    }

    @Override
    public void initialize(TrueTimeParameters trueTimeParameters) {
        Log.v(TAG, "Initialize performed with " +  trueTimeParameters);
    }

    // Only a success message is logged; the array passed in is not written out.
    @Override
    public void initializeSuccess(long[] longs) {
        Log.i(TAG, "Initialized successfully");
    }

    @Override
    public void lastSntpRequestAttempt(InetAddress inetAddress) {
        Log.v(TAG, "This is the last SNTP request attempt to " + inetAddress);
    }

    @Override
    public void nextInitializeIn(long l) {
        Log.v(TAG, " Next initialization call will be made in " + l + " seconds");
    }

    // Logs the pool host name together with the addresses it resolved to, written in the list's
    // string form.
    @Override
    public void resolvedNtpHostToIPs(String s, List<? extends InetAddress> list) {
        Log.v(TAG, "Resolved NTP pool host address " + s + " to the list of IP addresses " + list);
    }

    @Override
    public void syncDispatcherException(Throwable throwable) {
        // Errors thrown on the library's coroutine dispatcher during a sync call arrive here and
        // are logged with their throwable.
        Log.e(TAG, "CoroutineDispatcher exception from sync call", throwable);
    }
}
