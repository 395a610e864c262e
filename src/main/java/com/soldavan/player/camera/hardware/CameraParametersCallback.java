package com.soldavan.player.camera.hardware;

import android.hardware.Camera;

/**
 * Lets a caller adjust camera parameters just before they are written.
 */
public interface CameraParametersCallback {
  /**
   * A callback fired before writing camera parameters, so modifications to those parameters
   * can be made by the caller.
   *
   * @param originalParams the camera parameter from which an update will be built
   * @return a new set of parameters
   */
  Camera.Parameters changeCameraParameters(Camera.Parameters originalParams);
}
