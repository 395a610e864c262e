/*
 * Turns a held right-arm pose into a tap. An ML Kit pose detector runs on camera frames, and each
 * result moves a hand icon by the wrist's offset from the right shoulder, recording the icon's
 * per-frame movement in a five-entry deque. When the average movement stays under 25 pixels on
 * both axes, a one-second circle animation starts near the icon. Unless a moving frame cancels it,
 * the animation's end sends a synthetic down/up touch to the hosting Activity. The frame listener
 * and the animation callback share handPoints, isAnimating and wasCancelled. initialize() builds
 * the camera and opens it under auto-start; otherwise start() opens it.
 */
package com.soldavan.player.view.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.images.Size;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;
import com.soldavan.player.R;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Module;
import com.soldavan.player.mlkit.common.CameraSource;
import com.soldavan.player.mlkit.common.CameraSourcePreview;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.mlkit.posedetection.CircleAngleAnimation;
import com.soldavan.player.mlkit.posedetection.CircleView;
import com.soldavan.player.mlkit.posedetection.PoseDetectorProcessor;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class TouchlessOverlayView extends RelativeLayout implements RevelControl,
        Camera.ErrorCallback, CameraSource.PreviewSizeChosenCallback {
    private static final String TAG = "TouchlessOverlayView";
    private final Module module;
    private final Context context;
    private final SharedPreferences prefs;
    AudioManager audioManager;
    SoundPool soundPool;
    int beepId;
    CameraSourcePreview preview;
    GraphicOverlay poseOverlay;
    CircleView circleView;
    ImageView handIcon;
    /**
     * True from the moment a dwell animation starts until movement cancels it or it completes;
     * while true, further still frames do not restart the circle.
     */
    boolean isAnimating = false;
    /**
     * Set when movement interrupts the dwell animation. The end callback reads it to decide
     * whether to click, and it is reset each time a new animation starts.
     */
    boolean wasCancelled = false;
    private boolean isAutoStart = true;
    private CameraSource mCameraSource = null;
    /**
     * Most recent icon displacements (previous margin minus new margin), newest at the head. It is
     * trimmed to five entries once a sixth is pushed and cleared after a click.
     */
    private final Deque<Point> handPoints;
    /**
     * Bound to the looper of the thread that builds the view; any message it receives recreates
     * the camera source, provided the preview was found in the layout.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (preview != null)
                createCameraSource();
        }
    };

    PoseDetectorProcessor poseDetectorProcessor;

    CircleAngleAnimation circleAngleAnimation;
    private long lastTimestamp;

    public TouchlessOverlayView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        this.module = (Module) module;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        // Loads the beep clip into a pool that plays at most one stream at a time; beepId is the
        // handle for that clip.
        beepId = soundPool.load(context, R.raw.zxing_beep, 1);
        handPoints = new ArrayDeque<>();
        LayoutInflater inflater = (LayoutInflater)this.getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Attaches the inflated children directly to this layout, so the findViewById calls below
        // resolve inside it. The casts to FrameLayout.LayoutParams elsewhere rely on the icon and
        // circle sitting in a FrameLayout parent.
        inflater.inflate(R.layout.pose_detection_mlkit_view, this,
                true);
        preview = findViewById(R.id.sourcePreview);
        poseOverlay = findViewById(R.id.poseOverlay);
        handIcon = findViewById(R.id.handIcon);
        circleView = findViewById(R.id.circle);
        // Base pose detector with streaming frames
        PoseDetectorOptions options =
                new PoseDetectorOptions.Builder()
                        .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                        .build();


        poseDetectorProcessor =
                new PoseDetectorProcessor(
                        context,
                        options,
                        true,
                        true,
                        true,
                        false,
                        true);
        circleAngleAnimation = new CircleAngleAnimation(circleView, 360);
        // One second of stillness is needed: the circle animation lasts 1000 ms, and any moving
        // frame during that time cancels it.
        circleAngleAnimation.setDuration(1000);

        circleAngleAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hand stayed still for the whole animation: click under the circle
                if (!wasCancelled) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                            circleView.getLayoutParams();
                    // The click position is the circle's margins plus 150 on each axis. Since the
                    // circle is placed 60 pixels up and left of the icon, the tap lands 90 pixels
                    // right of and below the icon's margin corner.
                    simulateClick(params.leftMargin + 150,
                            params.topMargin + 150);
                    // Clearing the history means six new frames must arrive before stillness is
                    // checked again, so one continuous hold cannot click on back-to-back frames.
                    handPoints.clear();
                    isAnimating = false;
                    Log.d(TAG, "CLICK IT!!!!!!!!!!!!!!");
                }
            }
        });
    }

    private void createCameraSource() {
        // Camera facing comes from the pref_camera preference as a numeric string, "0" by default;
        // a non-numeric value makes parseInt throw NumberFormatException.
        int facing = Integer.parseInt(prefs.getString("pref_camera",
                "0"));
        mCameraSource = new CameraSource(context, poseOverlay);
        mCameraSource.setFacing(facing);

        mCameraSource.setErrorCallback(this);
        // The listener is attached before the processor is handed to the camera, so the first
        // processed frame already reaches the hand-tracking callback.
        poseDetectorProcessor.setPoseDetectionResultListener(getPoseDetectionResultListener());


        mCameraSource.setMachineLearningFrameProcessor(poseDetectorProcessor);
        // With auto-start off, the source is built but is only opened when start() is called.
        if (isAutoStart)
            startCameraSource();


    }

    private void startCameraSource() {
        if (mCameraSource != null && preview != null && poseOverlay != null) {
            try {
                Log.d(TAG, "startCameraSource: ");
                preview.start(mCameraSource, poseOverlay);
            } catch (IOException e) {
                Log.d(TAG, "Unable to start camera source.", e);
                // On failure the source is released and dropped, so later start() or onError calls
                // only log until createCameraSource builds a new one.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
        else {
            Log.d(TAG, "startCameraSource: not started");
        }
    }

    /**
     * Averages the stored displacements with integer division, which truncates toward zero; e.g. x
     * deltas 10, 20, -5, 0, 5 sum to 30 and give 6. An empty deque would divide by zero, and the
     * listener only calls this with five entries.
     */
    public Point centroid() {
        int x = 0;
        int y = 0;
        for(Point p : handPoints) {
            x += p.x;
            y += p.y;
        }
        return new Point(x / handPoints.size(), y / handPoints.size());
    }

    public PoseDetectorProcessor.PoseDetectionResultListener getPoseDetectionResultListener() {
        return new PoseDetectorProcessor.PoseDetectionResultListener() {
            @Override
            public void onSuccess(
                    Bitmap originalCameraImage,
                    PoseDetectorProcessor.PoseWithClassification poseWithClassification,
                    GraphicOverlay graphicOverlay) {
                // Indices 12 and 16 are ML Kit's right shoulder and right wrist landmarks. A frame
                // lacking either is ignored and leaves the icon and the history untouched.
                PoseLandmark rightShoulder = poseWithClassification.getPose().getPoseLandmark(12);
                PoseLandmark rightWrist = poseWithClassification.getPose().getPoseLandmark(16);
                if (rightWrist == null || rightShoulder == null)
                    return;
                Size size = preview.getPreviewSize();
                // Rescales landmark coordinates to a 640x480 frame whatever the preview size; with
                // a 1280x960 preview both factors are 0.5.
                double scaleX = 640.0 / size.getWidth();
                double scaleY = 480.0 / size.getHeight();
                int viewCenterX = TouchlessOverlayView.this.getWidth() / 2;
                int viewCenterY = TouchlessOverlayView.this.getHeight() / 2;
                // Offsets are shoulder minus wrist, so a wrist with a smaller image x than the
                // shoulder gives a positive x offset.
                int offsetX = (int)((rightShoulder.getPosition().x - rightWrist.getPosition().x) *
                        scaleX);
                int offsetY = (int)((rightShoulder.getPosition().y - rightWrist.getPosition().y) *
                        scaleY);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                        handIcon.getLayoutParams();
                // The old margins are copied into ints first, because the params object is then
                // changed in place and would no longer hold them.
                int oldX = params.leftMargin;
                int oldY = params.topMargin;
                params = (FrameLayout.LayoutParams)
                        handIcon.getLayoutParams();
                // The offset is amplified sevenfold. x is measured from the left edge, and y from
                // the vertical center with up as positive. For example, a scaled offset of (50,
                // 50) puts the icon at left 350 and top centerY - 350.
                params.leftMargin = offsetX * 7;
                params.topMargin = viewCenterY - offsetY * 7;


                params.rightMargin = 0;
                params.bottomMargin = 0;
                handIcon.setLayoutParams(params);
                // Stores how far the icon moved this frame, old minus new, so a stationary hand
                // contributes (0, 0).
                Point point = new Point(oldX - params.leftMargin, oldY - params.topMargin);
                handPoints.push(point);
                // The stillness check runs only once a sixth entry arrives. The deque is then
                // trimmed back to the five newest entries before averaging.
                if (handPoints.size() > 5) {
                    handPoints.removeLast();
                    Point center = centroid();
                    // Still means the mean movement over the last five frames is under 25 pixels
                    // on each axis; opposite jitters cancel out in the average.
                    if (Math.abs(center.x) < 25 && Math.abs(center.y) < 25) {
                        long now = System.currentTimeMillis();

                        if (!isAnimating) {
                            // start circle timer
                            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams)
                                    circleView.getLayoutParams();
                            // Places the dwell circle 60 pixels up and left of the icon's margin
                            // corner. onAnimationEnd derives the click position from these
                            // margins.
                            params2.leftMargin = params.leftMargin - 60;
                            params2.topMargin = params.topMargin - 60;
                            params2.rightMargin = 0;
                            params2.bottomMargin = 0;
                            // Reset before starting, so an earlier cancellation cannot suppress
                            // this animation's click.
                            wasCancelled = false;
                            circleView.setLayoutParams(params2);
                            circleView.startAnimation(circleAngleAnimation);
                            isAnimating = true;

                        }
                    }
                        else {
                        // Any moving frame ends the dwell. wasCancelled is set before
                        // clearAnimation so the end callback, whenever it runs, skips the click.
                        // This branch runs even when no animation is active.
                        isAnimating = false;
                        lastTimestamp = System.currentTimeMillis();
                        wasCancelled = true;
                        circleView.clearAnimation();
                        }
                    }
                }

            @Override
            public void onFailure(Exception e) {

            }

        };
    }

    /**
     * Builds a single finger pointer at (x, y) with full pressure and sends a down event, then an
     * up event, through the Activity, so the tap goes through the window's normal touch dispatch.
     * Both events share one timestamp, giving a zero-length tap.
     */
    private void simulateClick(float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();

        final MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[1];
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();

        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
        pointerProperties[0] = pp;

        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[1];
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.pressure = 1;
        pc.size = 1;
        pointerCoords[0] = pc;

        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, device id 0, edge flags 0, source 0 and flags 0.
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                1,
                pointerProperties,
                pointerCoords,
                0,
                0,
                1,
                1,
                0,
                0,
                0,
                0);
        getActivity().dispatchTouchEvent(motionEvent);

        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                1,
                pointerProperties,
                pointerCoords,
                0,
                0,
                1,
                1,
                0,
                0,
                0,
                0);
        getActivity().dispatchTouchEvent(motionEvent);
    }

    /**
     * Walks the ContextWrapper chain until it finds an Activity. It returns null if the chain ends
     * without one, so clicks need the view to be created with an Activity-based context.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
    @Override
    public String getName() {
        return module.name;
    }

    @Override
    public int getZIndex() {
        return module.sequence;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public Playlist getPlaylist() {
        return module.playlist;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.options.iterator();
    }

    private void sendCommand(String code) {
    }

    @Override
    public void initialize(com.soldavan.player.api.Module moduleInstance) {
        if (preview != null) {
            createCameraSource();
        }

    }

    @Override
    public void start() {
        startCameraSource();
    }

    @Override
    public void stop() {
        if (preview != null)
            preview.stop();
    }

    @Override
    public void dispose() {
        if (preview != null) {
            preview.release();
        }
        // After the pool is released, beepId no longer refers to a loaded sound.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @Override
    public boolean isAutoStart() {
        return isAutoStart;
    }

    @Override
    public boolean isStarted() {
        // Reports started regardless of the camera's state.
        return true;
    }

    @Override
    public void setAutoStart(boolean isAutoStart) {
        this.isAutoStart = isAutoStart;
    }

    @Override
    public void onError(int error, Camera camera) {
        if (preview != null)
            preview.stop();
        startCameraSource();
    }

    @Override
    public void onPreviewSizeChosen(Size previewSize, int rotation) {
        // Only logs the chosen size; the frame listener reads the size from the preview on each
        // frame.
        Log.d(TAG, previewSize.toString());
    }
}
