package barcodeengine;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera barcode scanning engine (a device library that is not served). In
 * place of the camera preview it shows a text field: a person types or pastes the code printed
 * under the barcode and presses "Scan", and the engine hands that text to its listener as a
 * decoded scan.
 */
public class BarcodeScanEngine {
	public interface OnScanListener {
		void onScan(String code);
	}

	private final LinearLayout mView;
	private final EditText mCode;
	private boolean mRunning = false;

	public BarcodeScanEngine(Context ctx, final OnScanListener listener) {
		mView = new LinearLayout(ctx);
		mView.setOrientation(LinearLayout.VERTICAL);
		mCode = new EditText(ctx);
		mCode.setHint("Barcode text");
		Button scan = new Button(ctx);
		scan.setText("Scan");
		scan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code = mCode.getText().toString().trim();
				if (mRunning && code.length() > 0)
					listener.onScan(code);
			}
		});
		mView.addView(mCode);
		mView.addView(scan);
	}

	public View getView() {
		return mView;
	}

	public void start() {
		mRunning = true;
	}

	public void stop() {
		mRunning = false;
	}
}
