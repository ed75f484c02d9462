package nwk.baseStation.smartrek.barcodeIntegrator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import barcodeengine.BarcodeScanEngine;

/**
 * The camera barcode scanner screen. It runs the scanning engine and, once a code is read,
 * broadcasts it on the action its caller gave, then closes.
 */
public class ScanditActivity extends Activity {
	public final static String TAG = "ScanditActivity";
	public final static String EXTRA_RESULTACTION = "resultAction";
	public final static String EXTRA_UPC = "upc";

	public interface OnReceiveBarcodeResultListener {
		void onReceive(String upc);
	}

	private BarcodeScanEngine mEngine;

	public static void startActivity(Activity caller, String resultAction) {
		caller.startActivity(new Intent(caller, ScanditActivity.class).putExtra(EXTRA_RESULTACTION, resultAction));
	}

	/** True (and the listener is given the code) when the intent is the scan result for action. */
	public static boolean isReceivingBarcodeResult(Intent intent, String action, OnReceiveBarcodeResultListener listener) {
		if (intent == null || action == null || !action.equals(intent.getAction()))
			return false;
		if (listener != null)
			listener.onReceive(intent.getStringExtra(EXTRA_UPC));
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String resultAction = getIntent().getStringExtra(EXTRA_RESULTACTION);
		mEngine = new BarcodeScanEngine(this, new BarcodeScanEngine.OnScanListener() {
			public void onScan(String code) {
				if (resultAction != null)
					sendBroadcast(new Intent(resultAction).setPackage(getPackageName()).putExtra(EXTRA_UPC, code));
				finish();
			}
		});
		setContentView(mEngine.getView());
		mEngine.start();
	}

	@Override
	protected void onDestroy() {
		mEngine.stop();
		super.onDestroy();
	}
}
