/*
 * Checks the face module of the face recognition engine in two ways. The first test builds the
 * view in a plain activity with a back camera, feeds one engine measurement through a
 * VDFaceDetectionProcessor wired to the view's result listener, and then checks both the overlay's
 * graphic and the FaceInfo list the view stores in MainActivity.Globals. The second test draws one
 * VDFaceGraphic onto a canvas that only records rectangles, to check the box of a face in a frame
 * turned by 90 degrees. The main looper is idled after setup and after the result, so that posted
 * work has run before the checks.
 */
package com.soldavan.player.dalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import com.soldavan.player.AudienceService;
import com.soldavan.player.CameraFeed;
import com.soldavan.player.MainActivity;
import com.soldavan.player.R;
import com.soldavan.player.api.FaceInfo;
import com.soldavan.player.api.GenderType;
import com.soldavan.player.json.Module;
import com.soldavan.player.mlkit.common.FrameMetadata;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.view.internal.VDFaceDetectionView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The face module of the face recognition engine: a measured face is drawn on the camera picture
 * and its measurements reach the audience measurement the module was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.FedCamera.class)
public class VDFaceDetectionViewTest {

    @Test
    public void aMeasuredFaceIsDrawnAndReachesTheAudience() throws Exception {
        CameraFeed.addBackCamera();
        // Globals is shared static state, so clearing it stops a "lastFaceInfo" left by an earlier
        // test from passing the checks below.
        MainActivity.Globals.clear();
        // The view gets this service's messenger, which is the path its measurements take to the
        // audience measurement.
        AudienceService audience = Robolectric.buildService(AudienceService.class).create().get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Module module = new Module();
        VDFaceDetectionView view = new VDFaceDetectionView(activity, module, audience.getMessenger());
        activity.setContentView(view);
        view.initialize(module);
        // Runs the work the view posted while starting, before any result is handed to it.
        shadowOf(Looper.getMainLooper()).idle();
        GraphicOverlay overlay = view.findViewById(R.id.faceOverlay);

        // The module's processor, as it hands on the engine's measurement of a man of 40.
        VDFaceDetectionProcessor processor = new VDFaceDetectionProcessor(activity);
        processor.setFaceDetectionResultListener(view.getFaceDetectionResultListener());
        int[] man = {200, 120, 440, 360, 0, 9, 2, 40, 0, 0, 3, 12, 4, 0, 0,
                280, 200, 360, 200, 320, 260, 320, 310, 1, 320, 240};
        // The frame and the bitmap are both 640 by 480.
        processor.onSuccess(Collections.singletonList(new dalbefen.Lib.FaceInfo(man, "")), overlay,
                new FrameMetadata(640, 480, 0, 0), Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        // Runs anything the listener posted to the main thread before the graphic and Globals are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(overlay.getGraphics().get(0) instanceof VDFaceGraphic);
        @SuppressWarnings("unchecked")
        List<FaceInfo> inView = (List<FaceInfo>) MainActivity.Globals.get("lastFaceInfo");
        assertEquals(1, inView.size());
        assertEquals(3, inView.get(0).getTrackingId());
        assertEquals(GenderType.MALE, inView.get(0).getGender());
        assertEquals(40, inView.get(0).getAge());
        view.dispose();
    }

    @Test
    public void aFaceInASidewaysFrameIsBoxedUpright() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 240 wide and 120 high in the frame, which the screen shows turned by 90 degrees
        int[] face = {200, 120, 440, 240, 0, 9, 2, 40, 0, 0, 3, 12, 4, 0, 0,
                280, 160, 360, 160, 320, 190, 320, 220, 1, 320, 180};
        RectF[] box = new RectF[1];
        // This canvas keeps only the last rectangle passed to drawRect, and the checks read that
        // one.
        new VDFaceGraphic(new GraphicOverlay(activity), new dalbefen.Lib.FaceInfo(face, ""), 0, 90).draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                box[0] = new RectF(left, top, right, bottom);
            }
        });
        // The face is 240 wide and 120 high in the frame; after the 90-degree turn the checks
        // expect it drawn 120 wide and 240 high.
        assertEquals(120f, box[0].width(), 0.01f);
        assertEquals(240f, box[0].height(), 0.01f);
    }
}
