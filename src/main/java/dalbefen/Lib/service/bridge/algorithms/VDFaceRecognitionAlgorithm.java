/*
 * Abstract base with public frame fields; each subclass implements frameProcessed, which takes a
 * processing time.
 */
package dalbefen.Lib.service.bridge.algorithms;

public abstract class VDFaceRecognitionAlgorithm {

	public int framesToProcess;
	public long frameTimeDiff;
	public long nextFrameTime = 0;
	
	public abstract boolean frameProcessed(long processingTime);
}
