/**
 * Camera capture screen of the photo upload. No camera code exists in the program, so this is a
 * plain stand-in with only the two members the other classes use.
 */
public final class CameraCapture {
	/** The capture screen on show, if any; PhotoPickerScreen clears it when it opens */
	public static CameraCapture instance = null;

	/** Called when an upload ends or its alert runs out: the capture screen is dropped */
	public static final void reset() {
		// Only the static reference is cleared. Nothing else is released here.
		instance = null;
	}
}
