/*
 * Callback told when engine initialization completes, receiving its status code.
 */
package dalbefen.Lib.service;

public interface OnInitDoneListener {
	public void onInitDone(int status);
}
