package com.dalbefen.facerecognition.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dalbefen.facerecognition.engine.OnDetectionStartListener;
import com.dalbefen.facerecognition.engine.OnDetectionStopListener;
import com.dalbefen.facerecognition.engine.OnErrorDetectedListener;
import com.dalbefen.facerecognition.engine.OnInitDoneListener;
import com.dalbefen.facerecognition.engine.OnStatusChangeDetectedListener;
import com.dalbefen.facerecognition.engine.VDFaceRecognition;
import com.dalbefen.facerecognition.engine.VDFaceRecognitionInterface;

import java.util.ArrayList;

public class VDFaceRecognitionService extends Service implements OnDetectionStartListener, OnDetectionStopListener, OnInitDoneListener, OnStatusChangeDetectedListener, OnErrorDetectedListener
{
    private static final String TAG = "VDEyeService";

    /**
     * Command to the service to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client where callbacks should be sent.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    
    /**
     * Command to the service to unregister a client, 
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client as previously given with MSG_REGISTER_CLIENT.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;
    
    /**
     * Command to the service to start detection
     */
    public static final int MSG_START = 3;
    
    /**
     * Command to query whether initialization is done
     */
    public static final int MSG_QUERY_READY     = 4;
    
    /**
     * Command to the service to stop detection
     */
    public static final int MSG_STOP = 5;
    
    /**
     * Command to the service to set a parameter
     */
    public static final int MSG_SET_PARAM = 6;
    
    
    /**
     * Every callback goes to each Messenger here. Registering one twice makes it receive
     * everything twice, and one unregister removes only one entry.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.
    
    VDFaceRecognitionInterface mVDFaceRecognition;
    
    /**
     * Set only in onInitDone. Until then MSG_QUERY_READY gets no reply.
     */
    boolean initDone = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate()
    {
    	mVDFaceRecognition = VDFaceRecognition.newInstance();
    	mVDFaceRecognition.setOnDetectionStartListener(this);
    	mVDFaceRecognition.setOnDetectionStopListener(this);
    	mVDFaceRecognition.setOnErrorDetectedListener(this);
    	mVDFaceRecognition.setOnStatusChangeDetectedListener(this);
    	// Listeners are attached before init, so a completion reported during init still reaches
    	// this service.
    	mVDFaceRecognition.setOnInitDoneListener(this);
    	
    	mVDFaceRecognition.init(this);
    }

    @Override
    public void onDestroy() {
    	mVDFaceRecognition.release();
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            
        	switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_START:
                	mVDFaceRecognition.start(msg.arg1);
                    break;
                case MSG_STOP:
                	mVDFaceRecognition.stop(msg.arg1);
                	break;
                case MSG_SET_PARAM:
                	mVDFaceRecognition.setParameter(msg.arg1, msg.arg2);
                	break;
                case MSG_QUERY_READY:
                {
                	// Before init completes the query is dropped without a reply. Clients then
                	// learn of readiness from the broadcast in onInitDone.
                	if (initDone)
                	{
                		returnMessage(MSG_QUERY_READY);
                	}
                	break;
                }
                default:
                    // Codes not listed fall through to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }
    
    @Override
    public void onErrorDetected(int errorCode) {
    	// The error code itself becomes msg.what of the broadcast, with no other data attached.
    	returnMessage(errorCode);
    }

    @Override
    public void onStatusChangeDetected(Message statusChange) {
		// A fresh Message is obtained per client because a sent Message cannot be reused.
		for (int i=0; i<mClients.size(); i++)
		{
			try {
				// Create message
				Message msg = Message.obtain();
				msg.what = statusChange.arg1;
				// The same Bundle object is attached to every client's message; arg1 of the status
				// change becomes what.
				msg.setData(statusChange.getData());
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				// A failing client is only logged; the loop goes on and the client stays
				// registered.
				e.printStackTrace();
			}
		}
    }

    @Override
    public void onInitDone(int status) {
    	// The flag is set before broadcasting, so any later MSG_QUERY_READY is answered.
    	initDone = true;
        returnMessage(status);
    }
    
    @Override
    public void onDetectionStop(int requestCode) {
    	returnMessage(requestCode);
    }

    @Override
    public void onDetectionStart(int requestCode) {
    	returnMessage(requestCode);
    }
    
    /**
     * Sends a message carrying only what = messageId to every registered client.
     */
    private void returnMessage(int messageId)
    {
		for (int i=0; i<mClients.size(); i++)
		{
			// Create message
			Message msg = Message.obtain();
			msg.what = messageId;
			try {
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }
}
