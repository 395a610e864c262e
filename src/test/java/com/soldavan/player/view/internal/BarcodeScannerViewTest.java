/*
 * Runs the barcode scanner module on a camera the test controls. Three cases are covered: a QR
 * frame fed in yields one decode command plus a beep, no camera leaves the view idle, and a
 * preview size set in the preferences is the size the camera runs at. Each test builds a fresh
 * activity and a receiver that collects commands of one message type, and each ends with dispose.
 */
package com.soldavan.player.view.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldavan.player.CameraFeed;
import com.soldavan.player.R;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Option;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The barcode scanner module on a camera fed by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.FedCamera.class)
public class BarcodeScannerViewTest {
    /** Robolectric keeps the cameras added between test classes: leave none behind. */
    @After
    public void forgetTheCamera() {
        CameraFeed.FedCamera.reset();
    }

    private Activity activity;
    private final List<Command> commands = new ArrayList<>();
    private Module module;

    @Before
    public void setUp() {
        // Reset before each test as well as after, so lastOpened starts null and the no-camera
        // test really has no camera.
        CameraFeed.FedCamera.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntentFilter filter = new IntentFilter("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only messages whose "type" extra is 200 are kept; a missing extra reads as 0 and
                // is ignored.
                if (intent.getIntExtra("type", 0) == 200) commands.add(intent.getParcelableExtra("cmd"));
            }
        }, filter);
        module = new Module();
        module.name = "Scanner";
        Option volume = new Option();
        volume.name = "Volume";
        // Option values are held as strings, so the volume is written as text.
        volume.value = "0.5";
        module.options.add(volume);
    }

    @Test
    public void aQrCodeInFrontOfTheScannerBeepsAndSendsADecodeCommand() throws Exception {
        CameraFeed.addBackCamera();
        BarcodeScannerView view = new BarcodeScannerView(activity, module);
        activity.setContentView(view);
        view.initialize(module);

        // The scanner asks for 640x480 frames.
        CameraFeed.feed(CameraFeed.qrFrame("TABLE-7", 640, 480, 300));
        // The assert fails unless await reports that exactly one command arrived.
        assertTrue(CameraFeed.await(() -> commands.size() == 1));
        assertEquals("decode", commands.get(0).name);
        assertEquals("TABLE-7", commands.get(0).arg);
        // The SoundPool shadow records which resources were played, so this shows the beep sounded
        // for the decode.
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.zxing_beep));

        view.dispose();
        // After dispose, the camera opened for the scan must report itself released.
        assertTrue(((ShadowCamera) Shadow.extract(CameraFeed.lastOpened())).isReleased());
    }

    @Test
    public void withoutACameraTheScannerStaysIdle() throws Exception {
        BarcodeScannerView view = new BarcodeScannerView(activity, module);
        activity.setContentView(view);
        view.initialize(module);
        // With no camera added, start opens nothing, and stop and dispose must still run without
        // throwing.
        view.start();
        assertNull(CameraFeed.lastOpened());
        assertNull(view.preview.getPreviewSize());
        view.stop();
        view.dispose();
    }

    @Test
    public void theCameraRunsAtThePreviewSizeChosenInTheSettings() throws Exception {
        CameraFeed.addBackCamera();
        // commit writes synchronously, so the sizes are stored before the view is built and reads
        // them; the picture size is set to match.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_key_rear_camera_preview_size), "320x240")
                .putString(activity.getString(R.string.pref_key_rear_camera_picture_size), "320x240").commit();
        BarcodeScannerView view = new BarcodeScannerView(activity, module);
        activity.setContentView(view);
        view.initialize(module);
        // The preview runs at 320x240 from the settings instead of the 640x480 the scanner
        // otherwise asks for.
        assertEquals(320, view.preview.getPreviewSize().getWidth());
        assertEquals(240, view.preview.getPreviewSize().getHeight());
        view.dispose();
    }
}
