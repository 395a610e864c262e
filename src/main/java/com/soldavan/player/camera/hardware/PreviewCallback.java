/*
 * Receives camera preview frames as SourceData, or the failure instead.
 */
package com.soldavan.player.camera.hardware;

import com.soldavan.player.camera.SourceData;

public interface PreviewCallback {

	void onPreview(SourceData data);
	
	void onPreviewError(Exception e);
}
