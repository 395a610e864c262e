/*
 * Callback receiving the whole Message for status changes, including any Bundle.
 */
package dalbefen.Lib.service;

import android.os.Message;

public interface OnStatusChangeDetectedListener {
	public void onStatusChangeDetected(Message status);
}
