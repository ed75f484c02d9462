package nwk.baseStation.smartrek.barcodeIntegrator;

import android.app.Activity;
import android.content.Intent;

/**
 * Talks to an installed barcode scanner app through its scan intent. Its reply arrives in the
 * activity's onActivityResult under REQUEST_CODE and is read with parseActivityResult.
 */
public class IntentIntegrator {
	public final static String TAG = "IntentIntegrator";
	public static final int REQUEST_CODE = 0xC0DE;
	public static final String EXTRA_RESULT = "SCAN_RESULT";

	public IntentIntegrator(Activity activity) {
	}

	/** Null when the result is not a scan reply; a result with null contents when it was cancelled. */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE)
			return null;
		if (resultCode == Activity.RESULT_OK && intent != null)
			return new IntentResult(intent.getStringExtra(EXTRA_RESULT));
		return new IntentResult(null);
	}
}
