package com.soldavan.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * The player's side of {@link MotionService}: binds it, starts its camera preview once the
 * service reports the camera ready, and hands on motion and decoded barcodes (on the main
 * thread). Unbinding stops the camera first.
 */
class MotionServiceConnection implements ServiceConnection {

    private static final String TAG = "MotionServiceConnection";

    /** pref_camera_mode value that leaves the camera unused. */
    static final String CAMERA_MODE_NONE = "0";

    interface Listener {
        void onMotion();

        void onDecode(String code);
    }

    private final Context context;
    private final Listener listener;
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
    private Messenger service;
    private boolean bound;

    MotionServiceConnection(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Whether the camera settings ask for the service: a camera mode is set, and it is neither
     * none nor audience measurement (which AudienceService runs). MotionService decodes barcodes
     * in mode "3" and detects motion in any other.
     */
    static boolean isEnabled(SharedPreferences prefs) {
        String mode = prefs.getString(Constants.PREF_CAMERA_MODE, null);
        return mode != null && !CAMERA_MODE_NONE.equals(mode) && !AudienceService.CAMERA_MODE_AUDIENCE.equals(mode);
    }

    void bind() {
        if (!bound) {
            bound = context.bindService(new Intent(context, MotionService.class), this, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Log.w(TAG, "MotionService could not be bound");
            }
        }
    }

    /** Stops the camera, leaves the service's clients and unbinds. */
    void unbind() {
        if (service != null) {
            send(Message.obtain(null, MotionService.MSG_STOP));
            Message unregister = Message.obtain(null, MotionService.MSG_UNREGISTER_CLIENT);
            unregister.replyTo = replyTo;
            send(unregister);
            service = null;
        }
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder == null) {
            return;
        }
        service = new Messenger(binder);
        Message register = Message.obtain(null, MotionService.MSG_REGISTER_CLIENT);
        register.replyTo = replyTo;
        send(register);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MotionService.MSG_INIT_DONE:
                // The camera is open: start its preview, and with it the frames.
                send(Message.obtain(null, MotionService.MSG_READY));
                return true;
            case MotionService.MSG_MOTION_DETECTED:
                listener.onMotion();
                return true;
            case MotionService.MSG_DECODED:
                String code = msg.getData().getString("code");
                if (code != null) {
                    listener.onDecode(code);
                }
                return true;
            default:
                return false;
        }
    }

    private void send(Message msg) {
        Messenger target = service;
        if (target == null) {
            return;
        }
        try {
            target.send(msg);
        } catch (RemoteException e) {
            Log.w(TAG, "MotionService is gone", e);
            service = null;
        }
    }
}
