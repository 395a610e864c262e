package com.soldavan.player.camera;

/**
 * One raw preview frame as the camera delivered it (the type {@link
 * com.soldavan.player.camera.hardware.PreviewCallback} names).
 */
public class SourceData {
}
