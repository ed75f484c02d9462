/*
 * Builds two rows, each holding a state label and a request button, and keeps the requested relay
 * states in mExpected. A button tap flips that channel's request, repaints the button and notifies
 * the listener. setSensorCfg later overwrites every request from expChannelsFlags, so a tap not
 * yet confirmed is replaced by whatever the next call reports. Missing or non-Integer flags read
 * as 0, which shows both requests as off and hides both rows.
 */
package nwk.baseStation.smartrek.sensors.display;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import nwk.baseStation.smartrek.R;

/**
 * Relay panel of the relay node display: for each of the two channels its actual state, the
 * current it carries and a button that requests the channel on or off. A request goes to the
 * OnChannelsChangeListener; the node's reply comes back through setSensorCfg.
 */
public class RelayGaugeView extends LinearLayout {
	public final static String TAG = "RelayGaugeView";

	public interface OnChannelsChangeListener {
		void onChannelsChange(int chIdx, boolean chState);
	}

	private static final int CHANNELS = 2;
	private final TextView[] mStateText = new TextView[CHANNELS];
	private final Button[] mRequestBtn = new Button[CHANNELS];
	/**
	 * Holds the requested state for each channel; it starts false, so the buttons first show off.
	 */
	private final boolean[] mExpected = new boolean[CHANNELS];
	private OnChannelsChangeListener mListener;

	public RelayGaugeView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		for (int i = 0; i < CHANNELS; i++) {
			final int chIdx = i;
			final LinearLayout row = new LinearLayout(context);
			mStateText[i] = new TextView(context);
			mStateText[i].setTextColor(Color.WHITE);
			row.addView(mStateText[i], new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			mRequestBtn[i] = new Button(context);
			mRequestBtn[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is toggled first and then repainted, so the listener receives
					// the new state.
					mExpected[chIdx] = !mExpected[chIdx];
					showRequest(chIdx);
					if (mListener != null)
						mListener.onChannelsChange(chIdx, mExpected[chIdx]);
				}
			});
			row.addView(mRequestBtn[i]);
			addView(row);
			// This paints the initial off request before any configuration arrives.
			showRequest(i);
		}
	}

	public void setOnChannelsChangeListener(OnChannelsChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Button b : mRequestBtn)
			b.setEnabled(enabled);
	}

	/** Reads expChannelsFlags, channelsFlags, enableFlags and data1/data2 (amperes). */
	public void setSensorCfg(HashMap<String, Object> map) {
		final int expFlags = getInt(map, "expChannelsFlags");
		final int chFlags = getInt(map, "channelsFlags");
		final int enFlags = getInt(map, "enableFlags");
		// Bit 7 of channelsFlags is the bypass flag, and it is shown on both channels.
		final boolean bypass = (chFlags & 0x80) != 0;
		for (int i = 0; i < CHANNELS; i++) {
			// For example, expFlags 0b10 requests channel 1 off and channel 2 on.
			mExpected[i] = (expFlags & (1 << i)) != 0;
			showRequest(i);
			final StringBuilder sb = new StringBuilder(getContext().getString(R.string.relay_channel, i + 1))
					.append(": ").append(getContext().getString(((chFlags >> i) & 1) != 0 ? R.string.relay_on : R.string.relay_off));
			if (bypass)
				sb.append(" (").append(getContext().getString(R.string.relay_bypass)).append(')');
			final Object current = map.get("data" + (i + 1));
			// Enable bit 2+i controls the current text: with enFlags 0x0F both currents show, and
			// with 0x03 neither does.
			if ((enFlags & (4 << i)) != 0 && current instanceof Float)
				sb.append(String.format("   %.1f A", (Float) current));
			mStateText[i].setText(sb.toString());
			// Enable bit i hides the whole row, button included, because the label's parent is the
			// row.
			final int rowVis = (enFlags & (1 << i)) != 0 ? View.VISIBLE : View.GONE;
			((View) mStateText[i].getParent()).setVisibility(rowVis);
		}
	}

	private void showRequest(int chIdx) {
		mRequestBtn[chIdx].setText(mExpected[chIdx] ? R.string.relay_on : R.string.relay_off);
		mRequestBtn[chIdx].setTextColor(mExpected[chIdx] ? 0xFF1B5E20 : 0xFFB71C1C);
	}

	/** the Integer under key, else 0 */
	static int getInt(HashMap<String, Object> map, String key) {
		final Object o = map.get(key);
		// A missing key gives null, which also fails the instanceof test and yields 0.
		return (o instanceof Integer) ? (Integer) o : 0;
	}
}
