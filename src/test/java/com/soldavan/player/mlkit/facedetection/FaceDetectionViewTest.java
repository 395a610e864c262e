/*
 * Drives the face detection module without a real detector: a hand-built face goes into a
 * FaceDetectionProcessor whose result listener is the view's own, and the test then checks both
 * the local broadcast the view sends and the pixels the overlay draws. The order matters: the
 * camera, activity, receiver and view come first. The main looper is idled after initialization
 * and again after the result, so that posted work and broadcasts are done before the asserts read
 * them.
 */
package com.soldavan.player.mlkit.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;
import com.soldavan.player.CameraFeed;
import com.soldavan.player.R;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.Module;
import com.soldavan.player.mlkit.common.FrameMetadata;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.view.internal.FaceDetectionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The face detection module: a face the detector reports is outlined on the camera picture and
 * broadcast as a facedetection command; without the mask model no face counts as masked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraFeed.FedCamera.class)
public class FaceDetectionViewTest {
    /** Robolectric keeps the cameras added between test classes: leave none behind. */
    @After
    public void forgetTheCamera() {
        CameraFeed.FedCamera.reset();
    }


    @Test
    public void aDetectedFaceIsDrawnAndBroadcast() throws Exception {
        // The back camera is added before the view is built, so the module finds a camera when it
        // initializes.
        CameraFeed.addBackCamera();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Command> commands = new ArrayList<>();
        // An IntentFilter matches only when every category on the intent is in the filter, so
        // adding the default category lets intents that carry it through.
        IntentFilter filter = new IntentFilter("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each command arrives as a parcelable under "cmd"; the list grows by one per
                // broadcast received.
                commands.add(intent.getParcelableExtra("cmd"));
            }
        }, filter);
        Module module = new Module();
        FaceDetectionView view = new FaceDetectionView(activity, module);
        activity.setContentView(view);
        view.initialize(module);
        // Runs whatever initialization posted to the main looper, so the overlay and its layout
        // exist before the test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        GraphicOverlay overlay = view.findViewById(R.id.faceOverlay);

        // The module's processor, as it hands the detector's faces on (the mask model is absent).
        FaceDetectionProcessor processor = new FaceDetectionProcessor(activity);
        // This listener is the only link between processor and view here, so results reach the
        // view exactly as they would from a detector.
        processor.setFaceDetectionResultListener(view.getFaceDetectionResultListener());
        // A face as the detector reports one (the detector stand-in finds none).
        Face face = new Face() {
            @Override
            public Rect getBoundingBox() {
                return new Rect(200, 120, 440, 360);
            }

            @Override
            public Integer getTrackingId() {
                return 7;
            }

            @Override
            public FaceLandmark getLandmark(int landmarkType) {
                // Only the left eye gets x 280; every other landmark type, the right eye included,
                // gives x 360, all at y 200. That places the eyes 80 px apart, symmetric about the
                // box's centre x of 320.
                PointF eye = new PointF(landmarkType == FaceLandmark.LEFT_EYE ? 280 : 360, 200);
                return new FaceLandmark() {
                    @Override
                    public PointF getPosition() {
                        return eye;
                    }
                };
            }
        };
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // The metadata is sized like the bitmap (640x480), so the face box lies inside the frame.
        processor.onSuccess(Collections.singletonList(face), overlay, new FrameMetadata(640, 480, 0, 0), frame);
        // LocalBroadcastManager delivers through a main-thread handler, so without this idle the
        // command list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, commands.size());
        assertEquals("facedetection", commands.get(0).name);
        // The argument is a JSON array with one object per face; index 0 is the single face given.
        JSONObject described = new JSONArray(commands.get(0).arg).getJSONObject(0);
        assertEquals(7, described.getInt("id"));
        assertFalse(described.getBoolean("mask"));
        assertFalse(described.getBoolean("centered"));

        // The box is drawn in white where the face is on screen.
        RectF box = new RectF(face.getBoundingBox());
        // Maps the box from frame coordinates into overlay coordinates, so the pixel checks follow
        // whatever scale and offset the overlay applies to the 640x480 frame.
        overlay.getTransformationMatrix().mapRect(box);
        Bitmap screen = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(screen));
        assertTrue(overlay.getGraphics().get(0) instanceof FaceGraphic);
        assertEquals(Color.WHITE, screen.getPixel(Math.round(box.left), Math.round(box.centerY())));
        // A point 50 px below the box's centre, away from the eye points at frame y 200, has alpha
        // 0: the box is drawn as an outline, not filled.
        assertEquals(0, Color.alpha(screen.getPixel(Math.round(box.centerX()), Math.round(box.centerY() + 50))));
        view.dispose();
    }
}
