/*
 * Renders one reverse osmosis node from the map passed to setSensorCfg and sends the operator's
 * operation choice to the listener. The constructor builds a header row, one text line per
 * reading, and six operation buttons in rows of three. Each setSensorCfg call rewrites every text
 * and, unless a request is still marked as sent, re-enables the buttons. A press sets
 * mOperationSent and disables all buttons, so the owner must call setOperationSentFlag(false)
 * before a later map can re-enable them.
 */
package nwk.baseStation.smartrek.sensors.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * Display of a reverse osmosis (sap concentrator) node: its status, pressures, flows, recovery,
 * sugar content, pep and current with their thresholds, the running operation and faults, and one
 * button per operation. A pressed operation button is handed to the OnOperationChangeListener,
 * which confirms it; the buttons stay disabled until the request has been sent or refused.
 */
public class SensorsH20_displayView extends LinearLayout {
	public final static String TAG = "SensorsH20_displayView";

	/**
	 * onOperationChange receives the button's index in OP_NAMES order, and this view always passes
	 * true; onEventListener is called from the settings button.
	 */
	public interface OnOperationChangeListener {
		void onOperationChange(int chIdx, boolean chState);
		void onEventListener();
	}

	/** Operation buttons in listener index order: concentrate, desugar, clean, rinse, emergency off, normal off. */
	private static final int[] OP_NAMES = { R.string.ro_op_concentrate, R.string.ro_op_desugar, R.string.ro_op_clean,
			R.string.ro_op_rinse, R.string.ro_op_offemergency, R.string.ro_op_offnormal };
	/** Bit of each operation in the operation flag maps (bit 0 cleaning, 1 concentrate, 2 desugaring, 3 rinse, 4 and 5 off). */
	private static final int[] OP_BITS = { 1, 2, 0, 3, 4, 5 };
	/** Readings data1..data9, their units and threshold keys. */
	private static final int[] VALUE_NAMES = { R.string.ro_pressure_membrane, R.string.ro_pressure_beforefilter,
			R.string.ro_pressure_afterfilter, R.string.ro_flow_concentrate, R.string.ro_flow_permeate, R.string.ro_recovery,
			R.string.ro_sugar_out, R.string.ro_pep, R.string.ro_current };
	private static final String[] VALUE_UNITS = { "psi", "psi", "psi", "GPM", "GPM", "%", "°Brix", "GPM", "A" };
	/**
	 * Index i holds the threshold key for reading data(i+1); a null entry means that reading never
	 * shows a threshold, even when the map has one.
	 */
	private static final String[] VALUE_THRESHOLDS = { "threshold", null, "threshold2", "threshold5", null, "threshold7",
			"threshold8", "threshold10", "threshold9" };
	private static final int PEP_IDX = 7;
	private static final int CURRENT_IDX = 8;
	private static final int SUGAR_IDX = 6;
	private static final int[] FAULT_NAMES = { R.string.ro_fault_temperature, R.string.ro_fault_motor, R.string.ro_fault_lowpressure };
	private static final int TEXT_COLOR = 0xFF212121;
	/**
	 * Indexed by statusFlag & 3 for the status text; index 2 is also the fault color of the
	 * operation line.
	 */
	private static final int[] STATUS_COLORS = { 0xFF2E7D32, 0xFFEF6C00, 0xFFC62828, 0xFF616161 };

	private final TextView mName, mStatus, mInfo, mOperation, mSapIn;
	private final TextView[] mValues = new TextView[VALUE_NAMES.length];
	private final Button[] mOps = new Button[OP_NAMES.length];
	private final Button mLogBtn, mScriptBtn, mEventBtn;
	/**
	 * True from a button press until the owner clears it; while true, operation clicks are ignored
	 * and setSensorCfg leaves the buttons as they are.
	 */
	private boolean mOperationSent = false;
	private OnOperationChangeListener mListener;

	public SensorsH20_displayView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		final LinearLayout header = new LinearLayout(context);
		// A weight of 1 gives the name the header width that the three buttons leave free.
		mName = addText(header, 1f);
		mName.setTextSize(20);
		mLogBtn = addButton(header, R.string.ro_btn_log);
		mScriptBtn = addButton(header, R.string.ro_btn_script);
		mEventBtn = addButton(header, R.string.ro_btn_settings);
		mEventBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onEventListener();
			}
		});
		addView(header);
		mStatus = addText(this, 0f);
		mInfo = addText(this, 0f);
		for (int i = 0; i < mValues.length; i++)
			mValues[i] = addText(this, 0f);
		mSapIn = addText(this, 0f);
		mOperation = addText(this, 0f);
		LinearLayout row = null;
		for (int i = 0; i < mOps.length; i++) {
			// A new row starts at indices 0 and 3, so the six operations form two rows of three.
			if (i % 3 == 0) {
				row = new LinearLayout(context);
				addView(row);
			}
			final int opIdx = i;
			mOps[i] = addButton(row, OP_NAMES[i]);
			mOps[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Blocks a second request while one is outstanding, and does nothing once
					// onDestroy has cleared the listener.
					if (mOperationSent || mListener == null)
						return;
					// The flag is set and the buttons disabled before the listener runs, so a
					// setSensorCfg call made during the callback cannot re-enable them.
					setOperationSentFlag(true);
					for (Button b : mOps)
						b.setEnabled(false);
					mListener.onOperationChange(opIdx, true);
				}
			});
		}
	}

	private TextView addText(LinearLayout parent, float weight) {
		final TextView t = new TextView(getContext());
		t.setTextColor(TEXT_COLOR);
		// A positive weight uses zero width and lets the weight share out the row; otherwise the
		// text spans the full width.
		parent.addView(t, weight > 0 ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight)
				: new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return t;
	}

	private Button addButton(LinearLayout parent, int textRes) {
		final Button b = new Button(getContext());
		b.setText(textRes);
		parent.addView(b);
		return b;
	}

	public void setOnChannelsChangeListener(OnOperationChangeListener listener) {
		mListener = listener;
	}

	public void setNodeLogButtonCallback(View.OnClickListener listener) {
		mLogBtn.setOnClickListener(listener);
	}

	public void setScriptButtonCallback(View.OnClickListener listener) {
		mScriptBtn.setOnClickListener(listener);
	}

	public void setScriptButtonActive(boolean active) {
		mScriptBtn.setTextColor(active ? 0xFF1565C0 : TEXT_COLOR);
	}

	public void setOperationSentFlag(boolean sent) {
		mOperationSent = sent;
	}

	public void enableButtons() {
		// Buttons take the view's own enabled state, so a disabled panel keeps them disabled.
		for (Button b : mOps)
			b.setEnabled(isEnabled());
	}

	/** Lays the display out once its owner has added it: applies the shown-widget preferences. */
	public void SetSensorsDisplayParams() {
		setWidgetVisibility();
	}

	/** Shows or hides the pep and current readings as the screen's check boxes saved them. */
	public void setWidgetVisibility() {
		final SharedPreferences prefs = NwkGlobals.getPrefs(getContext());
		// Both default to true, so the readings show until a preference turns them off.
		mValues[PEP_IDX].setVisibility(prefs.getBoolean("ro_conductivity_flag", true) ? View.VISIBLE : View.GONE);
		mValues[CURRENT_IDX].setVisibility(prefs.getBoolean("ro_current_flag", true) ? View.VISIBLE : View.GONE);
	}

	public void setSensorCfg(HashMap<String, Object> map) {
		final Context ctx = getContext();
		mName.setText(map.containsKey("nameGauge") ? (String) map.get("nameGauge") : "");
		final int status = RelayGaugeView.getInt(map, "statusFlag");
		mStatus.setText(map.containsKey("msg") ? (String) map.get("msg") : "");
		// Masking keeps the index in 0..3; for example, statusFlag 6 gives 6 & 3 = 2.
		mStatus.setTextColor(STATUS_COLORS[status & 3]);
		mInfo.setText(ctx.getString(R.string.ro_info, map.get("MACaddress"), map.get("rssi"), map.get("batteryLevelPercent")));
		for (int i = 0; i < mValues.length; i++) {
			// Reading i comes from key data(i+1); for example, i = 0 reads data1, the membrane
			// pressure.
			final StringBuilder sb = new StringBuilder(ctx.getString(VALUE_NAMES[i])).append(": ")
					.append(format(map.get("data" + (i + 1)))).append(' ').append(VALUE_UNITS[i]);
			if (VALUE_THRESHOLDS[i] != null && map.containsKey(VALUE_THRESHOLDS[i]))
				sb.append("   (").append(ctx.getString(R.string.ro_threshold)).append(' ')
						.append(format(map.get(VALUE_THRESHOLDS[i]))).append(')');
			mValues[i].setText(sb.toString());
		}
		// Bit 0 of enableFlags shows or hides the sugar-out reading and the sap-in line together.
		final boolean sugarShown = (RelayGaugeView.getInt(map, "enableFlags") & 1) != 0;
		mValues[SUGAR_IDX].setVisibility(sugarShown ? View.VISIBLE : View.GONE);
		mSapIn.setVisibility(sugarShown ? View.VISIBLE : View.GONE);
		mSapIn.setText(ctx.getString(R.string.ro_sugar_in) + ": " + format(map.get("input1")) + " °Brix");
		final int running = RelayGaugeView.getInt(map, "operationFlags");
		// Pending holds the requested operations that are not yet acknowledged; for example,
		// requested 0b0110 with acknowledged 0b0010 leaves 0b0100, so only desugar is shown as
		// requested.
		final int pending = RelayGaugeView.getInt(map, "requestedOperationFlags") & ~RelayGaugeView.getInt(map, "requestedOperationAckFlags");
		final StringBuilder op = new StringBuilder(ctx.getString(R.string.ro_operation)).append(':');
		for (int i = 0; i < mOps.length; i++) {
			// OP_BITS maps button order to flag bits; for example, i = 2 (clean) tests bit 0,
			// which is mask 1.
			final int bit = 1 << OP_BITS[i];
			if ((running & bit) != 0)
				op.append(' ').append(ctx.getString(OP_NAMES[i]));
			if ((pending & bit) != 0)
				op.append(' ').append(ctx.getString(OP_NAMES[i])).append(" (").append(ctx.getString(R.string.ro_requested)).append(')');
			mOps[i].setTextColor((running & bit) != 0 ? 0xFF2E7D32 : TEXT_COLOR);
		}
		final int faults = RelayGaugeView.getInt(map, "faultFlags");
		for (int i = 0; i < FAULT_NAMES.length; i++)
			if ((faults & (1 << i)) != 0)
				op.append("  ! ").append(ctx.getString(FAULT_NAMES[i]));
		mOperation.setText(op.toString());
		// The line turns red when any fault bit is set or errorMap is nonzero, even if no fault
		// name was listed.
		mOperation.setTextColor(faults != 0 || RelayGaugeView.getInt(map, "errorMap") != 0 ? STATUS_COLORS[2] : TEXT_COLOR);
		if (!mOperationSent)
			enableButtons();
	}

	public void onDestroy() {
		// Once the listener is cleared, operation and settings clicks do nothing.
		mListener = null;
	}

	private static String format(Object value) {
		// Only Float values are shown, with one decimal in the default locale, so the separator
		// may be a comma; Double, Integer or a missing key all show "--".
		return (value instanceof Float) ? String.format("%.1f", (Float) value) : "--";
	}
}
