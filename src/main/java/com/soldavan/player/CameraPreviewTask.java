package com.soldavan.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Captures one preview frame from a camera, rotated to match the display. Expects params[0] as the
 * camera id and params[1] as a Surface rotation constant.
 */
public class CameraPreviewTask extends AsyncTask<Integer, Void, Bitmap> {
  
  private static final String TAG = CameraPreviewTask.class
      .getSimpleName();
  
  /**
   * Starts with zero permits, so the background thread waits until the preview callback releases
   * one, or until MainActivity.SNAP_TIMEOUT has passed.
   */
  private final Semaphore semaphore = new Semaphore(0);
  private final Handler handler;
  
  private static final Object LOCK = new Object();
  
  private final OnCompleted listener;
  
  private Bitmap bitmap = null;
  
  public CameraPreviewTask(OnCompleted listener) {
    handler = new Handler(Looper.getMainLooper());
    this.listener = listener;
  }

  @Override
  protected Bitmap doInBackground(Integer... params) {
    
    int displayRotation = params[1];
    
    // Static lock, so only one task across all instances holds a camera at a time.
    synchronized (LOCK) {
      
      Camera mCamera = getCameraInstance(params[0]);
      if (mCamera == null) {
        // Cancelling makes AsyncTask skip onPostExecute, and the listener is never called.
        cancel(true);
        return null;
      }
  
      int rotationDegrees = 0;
      switch (displayRotation) {
          case Surface.ROTATION_0:
              rotationDegrees = 0;
              break;
          case Surface.ROTATION_90:
              rotationDegrees = 90;
              break;
          case Surface.ROTATION_180:
              rotationDegrees = 180;
              break;
          case Surface.ROTATION_270:
              rotationDegrees = 270;
              break;
          // An unknown value is logged and treated as 0 degrees.
          default:
              Log.e(TAG, "Bad rotation value: " + displayRotation);
      }
  
      CameraInfo info = new CameraInfo();
      Camera.getCameraInfo(params[0], info);
      int result;
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          // Front camera with orientation 270 and display at 90 gives (270 + 90) % 360 = 0. Back
          // camera with orientation 90 and display at 270 gives (90 - 270 + 360) % 360 = 180,
          // where the +360 keeps it non-negative.
          result = (info.orientation + rotationDegrees) % 360;
          int mirrored = (360 - result) % 360;
      } else {  // back-facing
          result = (info.orientation - rotationDegrees + 360) % 360;
      }
      
      Log.d(TAG, "Display rotation is: " + String.valueOf(displayRotation));
      Log.d(TAG, "Camera face is: " + String.valueOf(info.facing));
      Log.d(TAG, "Camera rotation is: " + String.valueOf(info.orientation));
      Log.d(TAG, "RotationDegrees is: " + String.valueOf(result));
        
      final int rotation = result;
      
      final Matrix matrix = new Matrix();
      matrix.postRotate(rotation);
      
      mCamera.setOneShotPreviewCallback(new PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
          // Do image capture
          Camera.Size previewSize = camera.getParameters().getPreviewSize();
          
          // Process the raw bytes in the buffer.
          YuvImage yuv = new YuvImage(data, ImageFormat.NV21, previewSize.width,
              previewSize.height, null);
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          
          // Compress the output
          yuv.compressToJpeg(new Rect(0, 0, previewSize.width,
              previewSize.height), 75, out);
          byte[] rawByteArray = out.toByteArray();
          Bitmap image = BitmapFactory.decodeByteArray(rawByteArray, 0,
              rawByteArray.length);
          
          // Update the bitmap, rotated to match the display
          bitmap = image;
          // Swaps in a rotated copy. With 90 or 270 degrees the width and height trade places.
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                  bitmap.getHeight(), matrix, true);
          
          // Finished
          semaphore.release();
        }
      });
  
      // Start the preview (needed to capture an image)
      mCamera.startPreview();
      
      try {
        // Waits until the callback has stored the bitmap, so the camera is stopped and released
        // after the frame is captured. With no frame in time it is released anyway and the
        // listener gets a null bitmap.
        semaphore.tryAcquire(MainActivity.SNAP_TIMEOUT, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) { }
      // Stop camera so it can be used again later
      mCamera.stopPreview();
      mCamera.release();
      
      // Posted while still holding the lock. The listener gets the same bitmap that doInBackground
      // returns.
      complete();
    }
    
    return bitmap;
    
  }
  
  private void complete()
  {
    handler.post(() -> {
      if (listener != null)
        listener.onCameraPreviewCompleted(bitmap);
    });
  }
  
  /**
   * A safe way to get an instance of the Camera object.
   */
  private static Camera getCameraInstance(int cameraId) {
    Camera c = null;
    try {
      c = Camera.open(cameraId); 
    }
    catch (Exception e) {
      Log.w(TAG, "Unable to open camera");
    }
    return c;
  }
  
  // Receives the captured frame on the main thread
  public interface OnCompleted {
    void onCameraPreviewCompleted(Bitmap bitmap);
  }
   

}
