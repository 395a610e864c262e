/*
 * Callback told when detection stops, receiving the stop status code.
 */
package dalbefen.Lib.service;

public interface OnDetectionStopListener {
	public void onDetectionStop(int status);
}
