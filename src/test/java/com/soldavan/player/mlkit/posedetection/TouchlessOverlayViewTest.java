package com.soldavan.player.mlkit.posedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;
import com.soldavan.player.CameraFeed;
import com.soldavan.player.R;
import com.soldavan.player.json.Module;
import com.soldavan.player.mlkit.common.FrameMetadata;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.view.internal.TouchlessOverlayView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The touchless pointer: the hand icon follows the right wrist, and a hand held still taps the
 * screen once the dwell circle has run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.FedCamera.class)
public class TouchlessOverlayViewTest {
    /** Robolectric keeps the cameras added between test classes: leave none behind. */
    @After
    public void forgetTheCamera() {
        CameraFeed.FedCamera.reset();
    }


    /** The activity hosting the module, which records the touches it is given. */
    public static class TouchedActivity extends Activity {
        final List<MotionEvent> touches = new ArrayList<>();

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            touches.add(MotionEvent.obtain(ev));
            return super.dispatchTouchEvent(ev);
        }
    }

    /** A pose as the detector reports one (the detector stand-in finds none): shoulder and wrist. */
    private static PoseDetectorProcessor.PoseWithClassification pose(float wristX, float wristY) {
        List<PoseLandmark> landmarks = Arrays.asList(landmark(400, 200), landmark(wristX, wristY));
        return new PoseDetectorProcessor.PoseWithClassification(new Pose() {
            @Override
            public List<PoseLandmark> getAllPoseLandmarks() {
                return landmarks;
            }

            @Override
            public PoseLandmark getPoseLandmark(int landmarkType) {
                return landmarkType == 12 ? landmarks.get(0) : landmarkType == 16 ? landmarks.get(1) : null;
            }
        }, Collections.emptyList());
    }

    private static PoseLandmark landmark(float x, float y) {
        return new PoseLandmark() {
            @Override
            public PointF getPosition() {
                return new PointF(x, y);
            }

            @Override
            public PointF3D getPosition3D() {
                return PointF3D.from(x, y, 0);
            }

            @Override
            public float getInFrameLikelihood() {
                return 0.99f;
            }
        };
    }

    @Test
    public void thePointerFollowsTheWristAndTapsAfterADwell() throws Exception {
        CameraFeed.addBackCamera();
        TouchedActivity activity = Robolectric.buildActivity(TouchedActivity.class).setup().get();
        Module module = new Module();
        TouchlessOverlayView view = new TouchlessOverlayView(activity, module);
        activity.setContentView(view);
        view.initialize(module);
        shadowOf(Looper.getMainLooper()).idle();
        GraphicOverlay overlay = view.findViewById(R.id.poseOverlay);
        FrameLayout.LayoutParams hand = (FrameLayout.LayoutParams) view.findViewById(R.id.handIcon).getLayoutParams();

        // The module's processor, as it hands the detector's poses on; frames are 640x480.
        PoseDetectorProcessor processor = new PoseDetectorProcessor(activity,
                new PoseDetectorOptions.Builder().setDetectorMode(PoseDetectorOptions.STREAM_MODE).build(),
                true, true, true, false, true);
        processor.setPoseDetectionResultListener(view.getPoseDetectionResultListener());
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        FrameMetadata metadata = new FrameMetadata(640, 480, 0, 0);

        // The wrist 50 px left of and 30 px above the shoulder: the icon goes 7 times that from
        // the left edge and from the vertical centre.
        processor.onSuccess(pose(350, 170), overlay, metadata, frame);
        assertEquals(350, hand.leftMargin);
        assertEquals(view.getHeight() / 2 - 210, hand.topMargin);
        processor.onSuccess(pose(330, 170), overlay, metadata, frame);
        assertEquals(490, hand.leftMargin);

        // Held still for the five frames the dwell needs: the circle runs for a second, then taps.
        for (int i = 0; i < 5; i++) {
            processor.onSuccess(pose(330, 170), overlay, metadata, frame);
        }
        assertTrue(activity.touches.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(2, activity.touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, activity.touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, activity.touches.get(1).getAction());
        // The tap lands 90 px right of and below the icon's corner.
        assertEquals(490 + 90, activity.touches.get(0).getX(), 0.5);
        assertEquals(hand.topMargin + 90, activity.touches.get(0).getY(), 0.5);
        view.dispose();
    }
}
