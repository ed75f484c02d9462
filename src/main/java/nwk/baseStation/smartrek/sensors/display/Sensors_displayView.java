package nwk.baseStation.smartrek.sensors.display;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.customUIViews.MaterialDesignIconsButton;
import nwk.baseStation.smartrek.sensors.displayV2.ConductivityView;
import nwk.baseStation.smartrek.sensors.displayV2.GaugeView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView;
import nwk.baseStation.smartrek.sensors.displayV2.PressureThermoView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;
import nwk.baseStation.smartrek.units.Custom;
import nwk.baseStation.smartrek.units.NonSICustom;
import nwk.baseStation.smartrek.util.GraphicsMisc;

/**
 * The panel of a node screen: a header (name, MAC, serial, network, status message, battery,
 * signal, and the node log, script and menu buttons), the node type's gauges, and below them the
 * list of settings (ParameterSetView). The screen hands the node's state over as a map
 * (setSensorCfg); each gauge takes its keys from it. displayType is the node type id.
 */
public class Sensors_displayView extends LinearLayout {
	public final static String TAG = "Sensors_displayView";

	/** Gauges; pressureWidget..3 are cast by the screens to their dial class. */
	public View pressureWidget, pressureWidget2, pressureWidget3;
	public GaugeView levelWidget, thermometerWidget, refractometerWidget;
	/** Relay panel (type 3), fourth pressure dial (type 6), sensor battery indicator (type 13). */
	public RelayGaugeView relayWidget;
	public PressureThermoView pressureWidget4;
	public TextView batteryWidget2;

	private final int mDisplayType;
	private final TextView mName, mInfo, mMsg, mBattery, mRssi, mThreshold, mThreshold2;
	private final MaterialDesignIconsButton mLogButton, mScriptButton, mMenuButton;
	private final LinearLayout mGauges, mParams;
	private GaugeView[] mDials = new GaugeView[0];

	public Sensors_displayView(Context context, int displayType) {
		super(context);
		mDisplayType = displayType;
		setOrientation(VERTICAL);
		setBackgroundColor(0xFF0B1219);
		int pad = (int) GraphicsMisc.convertDpToPx(context, 6);
		float scale = GraphicsMisc.getScreenScalingMultiplier(context);

		LinearLayout header = new LinearLayout(context);
		header.setPadding(pad, pad, pad, pad);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		mName = text(context, 18 * scale, 0xFFC2E3FF);
		mInfo = text(context, 12 * scale, 0x80C2E3FF);
		mMsg = text(context, 14 * scale, Color.WHITE);
		texts.addView(mName);
		texts.addView(mInfo);
		texts.addView(mMsg);
		header.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		LinearLayout indicators = new LinearLayout(context);
		indicators.setOrientation(VERTICAL);
		mBattery = text(context, 12 * scale, 0xFFC2E3FF);
		mRssi = text(context, 12 * scale, 0xFFC2E3FF);
		mThreshold = text(context, 12 * scale, 0xFFFF8080);
		mThreshold2 = text(context, 12 * scale, 0xFFFF8080);
		indicators.addView(mBattery);
		batteryWidget2 = text(context, 12 * scale, 0xFFC2E3FF);
		batteryWidget2.setVisibility(GONE);
		indicators.addView(batteryWidget2);
		indicators.addView(mRssi);
		indicators.addView(mThreshold);
		indicators.addView(mThreshold2);
		header.addView(indicators);
		mLogButton = button(context, header, R.string.material_icon_nodelog);
		mScriptButton = button(context, header, R.string.material_icon_script);
		mMenuButton = button(context, header, R.string.material_icon_menu_three_dots_vert);
		mMenuButton.setVisibility(GONE);
		setScriptButtonActive(false);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mGauges = new LinearLayout(context);
		addView(mGauges, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ScrollView scroll = new ScrollView(context);
		mParams = new LinearLayout(context);
		mParams.setOrientation(VERTICAL);
		scroll.addView(mParams);
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		switch (displayType) {
			case 0: // vacuum / pressure, three sensors
				pressureWidget = dial(new PressureThermoView(context), PressureThermoView.INTERNAL_PRESSURE);
				pressureWidget2 = dial(new PressureThermoView(context), PressureThermoView.INTERNAL_PRESSURE);
				pressureWidget3 = dial(new PressureThermoView(context), PressureThermoView.INTERNAL_PRESSURE);
				break;
			case 3: // relay
				relayWidget = new RelayGaugeView(context);
				mGauges.addView(relayWidget, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
				break;
			case 6: // extended pressure, four sensors
				pressureWidget = dial(new GaugeView(context), NonSI.INCH_OF_MERCURY);
				pressureWidget2 = dial(new GaugeView(context), NonSI.INCH_OF_MERCURY);
				pressureWidget3 = dial(new GaugeView(context), NonSI.INCH_OF_MERCURY);
				pressureWidget4 = (PressureThermoView) dial(new PressureThermoView(context), PressureThermoView.INTERNAL_PRESSURE);
				break;
			case 13: // piezometer: water column (or basin level, data6) and barometer
				pressureWidget = dial(new GaugeView(context), NonSICustom.mH2O);
				levelWidget = new GaugeView(context);
				levelWidget.setInternalUnit(NonSICustom.mH2O);
				mGauges.addView(levelWidget, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
				pressureWidget2 = dial(new GaugeView(context), NonSICustom.PSI);
				break;
			case 31: // dissolved oxygen and saturation
				pressureWidget = dial(new ConductivityView(context), null);
				pressureWidget2 = dial(new ConductivityView(context), null);
				break;
			case 1: // level
			case 7: // level hawk
				levelWidget = dial(new GaugeView(context), NonSI.INCH);
				levelWidget.setRange(0, 250);
				break;
			case 2: // thermometer
				thermometerWidget = dial(new GaugeView(context), SI.CELSIUS);
				thermometerWidget.setRange(-40, 100);
				break;
			case 10: // tensiometer, watermark: three suction gauges
				pressureWidget = dial(new GaugeView(context), SI.CENTI(NonSI.BAR));
				pressureWidget2 = dial(new GaugeView(context), SI.CENTI(NonSI.BAR));
				pressureWidget3 = dial(new GaugeView(context), SI.CENTI(NonSI.BAR));
				break;
			case 11: // refractometer
				refractometerWidget = dial(new GaugeView(context), Custom.BRIX);
				refractometerWidget.setRange(0, 80);
				break;
			case 12: // two pressure sensors
				pressureWidget = dial(new GaugeView(context), NonSICustom.PSI);
				pressureWidget2 = dial(new GaugeView(context), NonSICustom.PSI);
				break;
			case 26: // hygrometer
				pressureWidget = dial(new GaugeView(context), NonSI.PERCENT);
				break;
			case 32: // 4-20 mA transmitter
			case 33: // 4-20 mA receiver
			case 37: // CO2
				pressureWidget = dial(new ConductivityView(context), null);
				break;
			default:
				pressureWidget = dial(new GaugeView(context), null);
				break;
		}
	}

	private static TextView text(Context context, float sizeDp, int color) {
		TextView tv = new TextView(context);
		tv.setTextSize(sizeDp);
		tv.setTextColor(color);
		return tv;
	}

	private static MaterialDesignIconsButton button(Context context, ViewGroup parent, int textRes) {
		MaterialDesignIconsButton b = new MaterialDesignIconsButton(context);
		b.setText(textRes);
		parent.addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return b;
	}

	private GaugeView dial(GaugeView gauge, Unit<?> internalUnit) {
		gauge.setInternalUnit(internalUnit);
		mGauges.addView(gauge, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		GaugeView[] dials = new GaugeView[mDials.length + 1];
		System.arraycopy(mDials, 0, dials, 0, mDials.length);
		dials[mDials.length] = gauge;
		mDials = dials;
		return gauge;
	}

	public void setNodeLogButtonCallback(OnClickListener listener) {
		mLogButton.setOnClickListener(listener);
	}

	public void setScriptButtonCallback(OnClickListener listener) {
		mScriptButton.setOnClickListener(listener);
	}

	/** The menu button shows once it has a callback. */
	public void setMenuButtonCallback(OnClickListener listener) {
		mMenuButton.setOnClickListener(listener);
		mMenuButton.setVisibility(listener != null ? VISIBLE : GONE);
	}

	/** Lit (amber) while the node has a script. */
	public void setScriptButtonActive(boolean active) {
		mScriptButton.setSelected(active);
		mScriptButton.setTextColor(active ? 0xFFFFB000 : 0xFF808080);
	}

	public void addParameterSetView(ParameterSetView view) {
		mParams.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Sizes the gauges once the panel is in its parent: side by side, at most 45% of the screen's height. */
	public void SetSensorsDisplayParams() {
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		int size = Math.min(width / Math.max(1, mDials.length), height * 45 / 100);
		mGauges.getLayoutParams().height = size;
		mGauges.requestLayout();
	}

	public void showBattery(boolean show) {
		mBattery.setVisibility(show ? VISIBLE : GONE);
	}

	public void showRSSIIndicator(boolean show) {
		mRssi.setVisibility(show ? VISIBLE : GONE);
	}

	public void showThresholdIndicator(boolean show) {
		mThreshold.setVisibility(show ? VISIBLE : GONE);
	}

	public void showThreshold2Indicator(boolean show) {
		mThreshold2.setVisibility(show ? VISIBLE : GONE);
	}

	public void showTemperatureIndicator(boolean show) {
		for (GaugeView g : mDials) if (g != thermometerWidget) g.showTemperature(show);
	}

	private static float f(HashMap<String, Object> map, String key) {
		Object o = map.get(key);
		return (o instanceof Number) ? ((Number) o).floatValue() : Float.NaN;
	}

	/**
	 * Takes the node's state. Header keys: nameGauge, MACaddress, serialNo, networkId, channelId,
	 * msg, statusFlag (0 ok, 1 warning, 2 error, 3 disabled), batteryLevelPercent,
	 * batteryLevelVolt, rssi (-666: never heard). Gauge keys: data1 (data3 for CO2) on the first
	 * dial with data2 as its temperature (in tempUnit when given, else Celsius; none for dissolved
	 * oxygen, whose data2 is the oxygen), data3 and data4 on the second and third; threshold*,
	 * thresholdlow*, thresholdhigh* (suffix 2, 3 for the second and third dial); enableFlags
	 * (bit n: dial n+1 shown); maxrange/offset and userScaleHigh set the scale of 4-20 mA and
	 * refractometer dials; data2 is the range of level dials.
	 */
	public void setSensorCfg(HashMap<String, Object> map) {
		Object o;
		if ((o = map.get("nameGauge")) != null) mName.setText(o.toString());
		StringBuilder info = new StringBuilder();
		if ((o = map.get("MACaddress")) != null) info.append(getContext().getString(R.string.str_sensors_display_macaddress)).append(' ').append(o).append("  ");
		if ((o = map.get("serialNo")) != null) info.append(getContext().getString(R.string.str_sensors_display_serialno)).append(' ').append(o).append("  ");
		if (map.get("networkId") != null) info.append("Nwk ").append(map.get("networkId")).append(" Ch ").append(map.get("channelId"));
		mInfo.setText(info.toString().trim());
		if ((o = map.get("msg")) != null) mMsg.setText(o.toString());
		if ((o = map.get("statusFlag")) instanceof Integer) {
			int[] colors = { 0xFF60E060, 0xFFFFB000, 0xFFFF4040, 0xFF909090 };
			mMsg.setTextColor(colors[Math.max(0, Math.min(3, (Integer) o))]);
		}
		float pct = f(map, "batteryLevelPercent"), volt = f(map, "batteryLevelVolt");
		if (!Float.isNaN(pct)) mBattery.setText(String.format(Locale.US, "%d%%  %.2f V", Math.round(Math.max(0, Math.min(100, pct))), volt));
		if ((o = map.get("batteryLevelSensorVolt")) instanceof Number) batteryWidget2.setText(String.format(Locale.US, "%.2f V", ((Number) o).floatValue()));
		if (relayWidget != null) relayWidget.setSensorCfg(map);
		if (mDisplayType == 13) levelWidget.setValues(f(map, "data6"), f(map, "data2"));
		if ((o = map.get("rssi")) instanceof Number) {
			int rssi = ((Number) o).intValue();
			mRssi.setText(rssi == -666 ? "RSSI --" : "RSSI " + rssi);
		}
		float th = f(map, Float.isNaN(f(map, "threshold")) ? "thresholdhigh" : "threshold");
		float th2 = f(map, Float.isNaN(f(map, "threshold2")) ? "thresholdlow" : "threshold2");
		mThreshold.setText(Float.isNaN(th) ? "" : "TH1 " + trim(th));
		mThreshold2.setText(Float.isNaN(th2) ? "" : "TH2 " + trim(th2));

		float min = f(map, "offset"), max = f(map, "maxrange");
		boolean multi = mDials.length > 1;
		Object flags = map.get("enableFlags");
		for (int i = 0; i < mDials.length; i++) {
			GaugeView g = mDials[i];
			String sfx = i == 0 ? "" : Integer.toString(i + 1);
			float value = f(map, i == 0 ? (mDisplayType == 37 ? "data3" : "data1") : "data" + (i + 2));
			float temperature = (i == 0 || multi) && g != thermometerWidget && g != levelWidget && mDisplayType != 31 ? f(map, "data2") : Float.NaN;
			if ((o = map.get("tempUnit")) instanceof Unit) temperature = (float) ((Unit) o).getConverterTo(SI.CELSIUS).convert(temperature);
			g.setValues(value, temperature);
			if (multi) g.setThresholds(f(map, "threshold" + sfx), f(map, "thresholdlow" + sfx), f(map, "thresholdhigh" + sfx));
			else g.setThresholds(f(map, "threshold"), f(map, "threshold2"), f(map, "thresholdlow"), f(map, "thresholdhigh"));
			if (multi && flags instanceof Integer && mDisplayType != 13) g.setVisibility((((Integer) flags) & (1 << i)) != 0 ? VISIBLE : GONE);
			if (g == levelWidget && f(map, "data2") > 0) g.setRange(0, f(map, "data2"));
			if (g == refractometerWidget && f(map, "userScaleHigh") > 0) g.setRange(0, f(map, "userScaleHigh"));
			if (mDisplayType == 32 && max > min) g.setRange(min, max);
		}
	}

	private static String trim(float v) {
		return String.format(Locale.US, "%.1f", v);
	}

	/** Drops the callbacks so the finished screen is not kept by its views. */
	public void onDestroy() {
		setNodeLogButtonCallback(null);
		setScriptButtonCallback(null);
		setMenuButtonCallback(null);
	}
}
