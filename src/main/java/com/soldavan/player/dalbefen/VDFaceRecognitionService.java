/*
 * Bound Android service that exposes a face recognition engine to another component through
 * Messenger messages. Clients send MSG_ codes to the handler, which forwards start, stop and
 * parameter calls to the engine with the message's int arguments. The engine's callbacks return
 * through this class's listener methods and are relayed to the registered client, with the status
 * or error code placed in the reply's what field. The engine is created, wired to the listeners
 * and initialised in onCreate, and released in onDestroy. initDone records whether a ready reply
 * may be sent.
 */
package com.soldavan.player.dalbefen;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import dalbefen.Lib.service.OnDetectionStartListener;
import dalbefen.Lib.service.OnDetectionStopListener;
import dalbefen.Lib.service.OnErrorDetectedListener;
import dalbefen.Lib.service.OnInitDoneListener;
import dalbefen.Lib.service.OnStatusChangeDetectedListener;
import dalbefen.Lib.service.VDFaceRecognition;
import dalbefen.Lib.service.VDFaceRecognitionInterface;

public class VDFaceRecognitionService extends Service implements OnDetectionStartListener, OnDetectionStopListener, OnInitDoneListener, OnStatusChangeDetectedListener, OnErrorDetectedListener  {

    private static final String TAG = VDFaceRecognitionService.class.getSimpleName();

    /**
     * Holds at most one Messenger, because a registration is accepted only while the list is
     * empty.
     */
    ArrayList<Messenger> mClients = new ArrayList<>();

    /**
     * The Handler is built while the service is constructed on the main thread, so client messages
     * are handled there, one at a time and in order.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    VDFaceRecognitionInterface mVDFaceRecognition;

    boolean initDone = false;

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_START = 3;
    public static final int MSG_QUERY_READY = 4;
    public static final int MSG_STOP = 5;
    public static final int MSG_SET_PARAM = 6;

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // While one client is registered, any other client's registration is dropped.
                    // Unregistering the first client frees the slot.
                    if(mClients.size() == 0)
                        mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_PARAM:
                    // arg1 and arg2 are passed through unchanged. Their meaning is defined by the
                    // engine.
                    mVDFaceRecognition.setParameter(msg.arg1, msg.arg2);
                    break;
                case MSG_START:
                    mVDFaceRecognition.start(msg.arg1);
                    break;
                case MSG_STOP:
                    mVDFaceRecognition.stop(msg.arg1);
                    break;

                case MSG_QUERY_READY:
                    // Before init completes no reply is sent, so a client that asks too early must
                    // wait for the status message that onInitDone sends.
                    if(initDone)
                        returnMessage(MSG_QUERY_READY);
                    break;
                default:
                    // If we did not handle the message, let the super-class do
                    super.handleMessage(msg);
            }
        }
    }

    public VDFaceRecognitionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public void onCreate() {
        super.onCreate();
        // Every listener is attached before init(), so callbacks raised during initialisation,
        // including init-done, reach this service.
        mVDFaceRecognition = VDFaceRecognition.newInstance();

        mVDFaceRecognition.setOnDetectionStartListener(VDFaceRecognitionService.this);

        mVDFaceRecognition.setOnDetectionStopListener(VDFaceRecognitionService.this);

        mVDFaceRecognition.setOnErrorDetectedListener(VDFaceRecognitionService.this);

        mVDFaceRecognition.setOnStatusChangeDetectedListener(VDFaceRecognitionService.this);

        mVDFaceRecognition.setOnInitDoneListener(VDFaceRecognitionService.this);

        mVDFaceRecognition.init(VDFaceRecognitionService.this);
    }

    public void onDestroy() {
        super.onDestroy();
        mVDFaceRecognition.release();
    }


    @Override
    public void onErrorDetected(int errorCode) {
        returnMessage(errorCode);
    }

    @Override
    public void onStatusChangeDetected(Message msg) {
        // The engine's status message is re-sent with its arg1 as the what code and its data
        // Bundle copied. A client that has gone away only logs a warning, and the loop continues.
        for(int i=0; i<mClients.size(); i++){
            try {
                Message message = Message.obtain();
                message.what = msg.arg1;
                message.setData(msg.getData());
                mClients.get(i).send(message);
            }
            catch (RemoteException e){
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public void onInitDone(int status) {
        // Set before the reply goes out, so any MSG_QUERY_READY handled from now on gets a ready
        // reply.
        initDone = true;
        returnMessage(status);
    }

    @Override
    public void onDetectionStop(int status) {
        returnMessage(status);
    }

    @Override
    public void onDetectionStart(int status) {
        returnMessage(status);
    }


    /**
     * Each client gets its own Message from the pool. Only what is set, with no arguments or data.
     */
    private void returnMessage(int what) {
        for(int i=0; i<mClients.size(); i++){
            Message message = Message.obtain();
            message.what = what;
            try{
                mClients.get(i).send(message);
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }
    }

}
