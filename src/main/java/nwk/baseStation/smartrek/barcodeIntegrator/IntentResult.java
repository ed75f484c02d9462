package nwk.baseStation.smartrek.barcodeIntegrator;

/**
 * What a barcode scanner app handed back: the scanned text, or null when nothing was scanned.
 */
public class IntentResult {
	private final String mContents;

	public IntentResult(String contents) {
		mContents = contents;
	}

	public String getContents() {
		return mContents;
	}
}
