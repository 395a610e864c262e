/*
 * Callback receiving each error code posted by the facade's handler.
 */
package dalbefen.Lib.service;

public interface OnErrorDetectedListener {
	public void onErrorDetected(int errorCode);
}
