/*
 * Displays two strings taken from the launching intent, a block program's generated JavaScript and
 * its XML, each in its own text view of the code_viewer layout.
 */
package nwk.baseBlocks.smartrek;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import nwk.baseStation.smartrek.R;

/** Shows a block program's generated JavaScript and its XML (extras CODEJS, CODEXML). */
public class CodeViewerActivity extends Activity {
	public final static String TAG = "CodeViewerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the two views are looked up below.
		setContentView(R.layout.code_viewer);
		((TextView) findViewById(R.id.code_viewer_js)).setText(getIntent().getStringExtra(NwkBaseBlocksActivity.EXTRA_CODEJS));
		((TextView) findViewById(R.id.code_viewer_xml)).setText(getIntent().getStringExtra(NwkBaseBlocksActivity.EXTRA_CODEXML));
	}
}
