/*
 * Callback told when detection starts, receiving the start status code.
 */
package dalbefen.Lib.service;

public interface OnDetectionStartListener {
	public void onDetectionStart(int status);
}
