/*
 * Checks provisioning from a USB stick: a temporary folder stands for the stick, the media-mounted
 * broadcast goes to the receivers registered for it, and the services they start are created and
 * run on the test thread. A package named after the device key is unpacked into the content folder
 * and makes the player reload, or start again when it is not shown. A package for another key, an
 * entry reaching outside the content folder, a deployment whose signature does not verify, a
 * cut-short tar and a stick without wifi.cfg are refused. DevicePlayer supplies registered
 * preferences, the started activity, the key and looper idling, and is stopped after each test.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * USB-stick provisioning: a stick is mounted, the manifest's receivers hand it to their services,
 * which apply a content package, a signed deployment or a Wi-Fi configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbProvisioningTest {
    /**
     * A new folder for each test, deleted afterwards, standing for the stick.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private File stick;

    @After
    public void tearDown() {
        // Stops what DevicePlayer started so nothing carries into the next test.
        DevicePlayer.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = DevicePlayer.registeredPrefs();
        stick = folder.newFolder("usb");
    }

    /** The system's media-mounted broadcast, delivered to the receivers the manifest names for it. */
    private void mount() {
        // The intent carries the stick's folder as its data.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick));
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(mounted);
        // The manifest must declare exactly three receivers for this action; each gets its own
        // copy of the intent.
        assertEquals(3, receivers.size());
        for (BroadcastReceiver receiver : receivers) receiver.onReceive(app, new Intent(mounted));
        DevicePlayer.idle();
    }

    private static void zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments alternate entry name and entry text.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /** Lets the service the receiver started handle its intent, as its worker thread would. */
    private void runUsbPackageService() {
        Intent intent = DevicePlayer.startedService(UsbPackageService.class);
        assertNotNull("the receiver starts the package service", intent);
        // The service is created but not started; calling onHandleIntent directly runs its work on
        // the test thread.
        UsbPackageService service = Robolectric.buildService(UsbPackageService.class, intent).create().get();
        service.onHandleIntent(intent);
        DevicePlayer.idle();
    }

    @Test
    public void aPackageNamedAfterTheKeyIsAppliedAndThePlayerReloads() throws Exception {
        MainActivity main = DevicePlayer.start();
        File sub = new File(stick, "player");
        sub.mkdirs();
        // The package sits in a player subfolder, named after the key; the timestamp entry shows
        // that it was unpacked.
        zip(new File(sub, DevicePlayer.KEY + ".zip"),
                "timestamp", "77",
                "soldavan.xml", "<soldavan><schedule name=\"From the stick\"/></soldavan>");

        mount();
        runUsbPackageService();

        // RevelRoot is the content folder the package is unpacked into.
        assertEquals("77", new String(Files.readAllBytes(new File(MainActivity.RevelRoot, "timestamp").toPath()), StandardCharsets.UTF_8));
        assertEquals("From the stick", main.getSchedule().getName());
        // The new schedule name and the reload command both show the player took the package.
        assertEquals("reload", main.getLastCommand().getName());
    }

    @Test
    public void aPackageFoundWhileThePlayerIsNotShownStartsThePlayer() throws Exception {
        DevicePlayer.start();
        // A foreground-service importance for the player's process makes the player count as
        // running but not shown.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.soldavan.player", 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        zip(new File(stick, DevicePlayer.KEY + ".zip"), "timestamp", "78", "soldavan.xml", "<soldavan/>");

        mount();
        runUsbPackageService();

        Intent started;
        // Skips other started activities until one with the RESTART action, or until none is left.
        do started = shadowOf(app).getNextStartedActivity();
        while (started != null && !"com.soldavan.player.RESTART".equals(started.getAction()));
        assertNotNull("the player is started again", started);
    }

    @Test
    public void aTarPackageCutShortDoesNotReloadThePlayer() throws Exception {
        MainActivity main = DevicePlayer.start();
        File tar = new File(stick, DevicePlayer.KEY + ".tar");
        // The 4000 spaces make the entry longer than the part kept below.
        byte[] xml = ("<soldavan><schedule name=\"From the stick\"/>" + new String(new char[4000]).replace('\0', ' ') + "</soldavan>").getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            TarArchiveEntry entry = new TarArchiveEntry("soldavan.xml");
            entry.setSize(xml.length);
            out.putArchiveEntry(entry);
            out.write(xml);
            out.closeArchiveEntry();
        }
        try (RandomAccessFile file = new RandomAccessFile(tar, "rw")) {
            // Keeps the 512-byte header and the first 2048 bytes of data, so the entry ends before
            // its declared size.
            file.setLength(512 + 2048);
        }

        mount();
        runUsbPackageService();

        assertNull("a package cut short does not reload the player", main.getLastCommand());
    }

    @Test
    public void refusedSticks() throws Exception {
        DevicePlayer.start();
        File root = MainActivity.RevelRoot;
        // Named for another key, so the package service must ignore it.
        zip(new File(stick, "DEV-9999.zip"), "timestamp", "1");
        // The signature does not verify; if the settings were applied, pref_enable_ntp would be
        // true.
        Files.write(new File(stick, "deploy.json").toPath(),
                "{\"config\":{\"claimId\":\"c1\",\"settings\":\"{\\\"pref_enable_ntp\\\":true}\"},\"sig\":\"AAAA\"}".getBytes(StandardCharsets.UTF_8));
        mount();

        Intent packageIntent = DevicePlayer.startedService(UsbPackageService.class);
        UsbPackageService packages = Robolectric.buildService(UsbPackageService.class, packageIntent).create().get();
        packages.onHandleIntent(packageIntent);
        assertFalse("another device's package is not applied", new File(root, "timestamp").exists());

        // Replaces the package with one for this key whose only entry uses .. to point above the
        // content folder.
        zip(new File(stick, DevicePlayer.KEY + ".zip"), "../escaped.txt", "x");
        // The same service instance and intent run a second time, now on the new package.
        packages.onHandleIntent(packageIntent);
        assertFalse("an entry outside the content folder is refused", new File(root.getParentFile(), "escaped.txt").exists());

        Intent deployIntent = DevicePlayer.startedService(UsbDeployService.class);
        UsbDeployService deploy = Robolectric.buildService(UsbDeployService.class, deployIntent).create().get();
        deploy.onHandleIntent(deployIntent);
        DevicePlayer.idle();
        assertNull("an unverified deployment is not stored", prefs.getString("deployconfig", null));
        assertFalse("nor are its settings applied", prefs.getBoolean("pref_enable_ntp", false));

        Intent wifiIntent = DevicePlayer.startedService(UsbWifiConfigService.class);
        UsbWifiConfigService wifi = Robolectric.buildService(UsbWifiConfigService.class, wifiIntent).create().get();
        wifi.onHandleIntent(wifiIntent);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The stick has no wifi.cfg, so the Wi-Fi service must suggest no network.
        assertTrue("without wifi.cfg no network is offered", wifiManager.getNetworkSuggestions().isEmpty());
    }

    @Test
    public void aWifiConfigIsOfferedAndConnected() throws Exception {
        // A JSON wifi.cfg with ssid and password; no player is started in this test.
        Files.write(new File(stick, "wifi.cfg").toPath(), "{\"ssid\":\"Lobby\",\"password\":\"secret123\"}".getBytes(StandardCharsets.UTF_8));
        mount();
        Intent intent = DevicePlayer.startedService(UsbWifiConfigService.class);
        assertNotNull(intent);
        UsbWifiConfigService service = Robolectric.buildService(UsbWifiConfigService.class, intent).create().get();
        service.onHandleIntent(intent);

        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> suggestions = wifiManager.getNetworkSuggestions();
        assertEquals(1, suggestions.size());
        // Quotes are removed in case the SSID comes back quoted.
        assertEquals("Lobby", suggestions.get(0).getSsid().replace("\"", ""));
        assertEquals("secret123", suggestions.get(0).getPassphrase());
        // The service is expected to run in the foreground, with a notification, while it applies
        // the network.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
