/*
 * Robolectric tests of the display widgets: a temperature parameter view that shows values in a
 * chosen display unit but keeps and hands back values in its internal unit, the side wheel that
 * turns drag distance into angle changes, and the gauge and sensor panel that convert units and
 * render a node's map of values. Each test builds its views on a fresh Activity and drives them
 * through setters, typed input or synthetic touch events.
 */
package nwk.baseStation.smartrek.sensors.displayV2;

import nwk.baseStation.smartrek.StartTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.measure.Measure;
import javax.measure.converter.ConversionException;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.node.NodeScreensTest;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.units.NonSICustom;

/** The rules the node screens' widgets rest on: units, the wheel, the panel's header. */
@RunWith(RobolectricTestRunner.class)
public class DisplayWidgetsTest {

	@After
	public void stopProgram() {
		// As an @After method this runs after every test, even one whose assertion failed.
		StartTest.stopProgram();
	}

	@Test
	public void settingShowsTheDisplayUnitAndHandsTypedValuesBackInTheInternalUnit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ParameterSetView_Temperature view = new ParameterSetView_Temperature(activity);
		view.setDisplayUnit(NonSI.FAHRENHEIT);
		view.setValue(Measure.valueOf(100f, SI.CELSIUS));
		// 100 °C shown in Fahrenheit is 212.0, while getValue still answers in Celsius.
		assertEquals("212.0 \u00b0F", view.getReadout().getText().toString());
		assertEquals(100f, view.getValue().to(SI.CELSIUS).getValue(), 1e-4);

		final List<Double> got = new ArrayList<Double>();
		// The limits -100 and 100 are in the internal unit, Celsius, while typed text is read in
		// the display unit, so 32 °F reaches the listener as 0 °C.
		view.set7SegDefaultOnClickListener(android.R.string.ok, -100, 100, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double value) {
				got.add(value);
			}
		});
		NodeScreensTest.type(view, "32");
		assertEquals(0, got.get(0), 1e-4);
		NodeScreensTest.type(view, "250"); // 121 C: over the 100 C limit, refused
		assertEquals(1, got.size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Out of range"));
		// Refused input leaves the value at the 0 °C of the last accepted entry; non-numeric text
		// below is dropped without a callback.
		assertEquals(0f, view.getValue().getValue(), 1e-4);
		NodeScreensTest.type(view, "abc");
		assertEquals(1, got.size());

		// Psi can't convert from a temperature, so setDisplayUnit throws and the Fahrenheit unit
		// stays.
		try {
			view.setDisplayUnit(NonSICustom.PSI);
			fail();
		} catch (ConversionException e) {
			assertEquals(NonSI.FAHRENHEIT, view.getDisplayUnit());
		}
		view.setBypassConversion(true); // the number as it is, in the internal unit
		view.setValue(Measure.valueOf(7f, NonSI.FAHRENHEIT));
		// With conversion bypassed the 7 is shown unchanged, padded to width, with the Celsius
		// symbol.
		assertEquals("  7.0 \u2103", view.getReadout().getText().toString());
	}

	@Test
	public void wheelDragTurnsByHalfATurnPerHeightAndStopsOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SideWheelView wheel = new SideWheelView(activity);
		activity.setContentView(wheel);
		// At 100 px high, a drag over the full height is 5000 in angle10000 units, half a turn.
		wheel.layout(0, 0, 40, 100);
		final List<Float> diffs = new ArrayList<Float>();
		final int[] stops = { 0 };
		wheel.setOnChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
				diffs.add(diffAngle10000);
			}

			@Override
			public void onStop(int angle10000) {
				stops[0]++;
			}
		});
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 50, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 20, 75, 0));
		// Moving from y 100 to 50 is half the height upward, +2500; back down 25 px is a quarter
		// height, -1250.
		assertEquals(2500f, diffs.get(0), 1e-3); // up half the height: a quarter turn forward
		assertEquals(-1250f, diffs.get(1), 1e-3);
		wheel.stop(); // as a screen does at its limit
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 20, 0, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 20, 0, 0));
		// After stop(), the rest of the drag up to ACTION_UP gives no onChange, and onStop is
		// counted once in all.
		assertEquals(2, diffs.size());
		assertEquals(1, stops[0]);
		wheel.setEnabled(false);
		// A disabled wheel returns false for touches.
		assertTrue(!wheel.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, 20, 0, 0)));
	}

	@Test
	public void gaugeConvertsToTheDisplayUnitAndPanelHeaderShowsTheNodeState() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GaugeView gauge = new GaugeView(activity);
		gauge.setInternalUnit(NonSICustom.PSI);
		gauge.setDisplayUnits(SI.KILO(SI.PASCAL), null, new UnitScaleProp(0, 0, 0, 0, 0, 0, 0), null);
		gauge.setValues(10f, Float.NaN);
		// 10 psi is 68.95 kPa at about 6.895 kPa per psi, formatted with two decimals.
		assertEquals(68.95f, gauge.getDisplayValue(), 0.01f);
		assertEquals("68.95", gauge.formatValue(gauge.getDisplayValue()));
		gauge.setRange(0, 100); // psi: the scale is set in kPa
		// The range is given in psi: 100 psi is 689.5 kPa, and the scale's last nick is 700.
		assertEquals(0, gauge.mMainScale.firstNick, 0);
		assertEquals(700, gauge.mMainScale.lastNick, 0);

		Sensors_displayView panel = new Sensors_displayView(activity, 10);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("batteryLevelPercent", 125f);
		map.put("batteryLevelVolt", 4.8f);
		map.put("rssi", -666);
		map.put("data1", 12f);
		map.put("data3", 30f);
		map.put("enableFlags", 1 | 2);
		panel.setSensorCfg(map);
		// 125% is capped at 100%, the voltage gets two decimals, and an RSSI of -666 prints as
		// dashes.
		assertTrue(texts(panel).contains("100%  4.80 V"));
		assertTrue(texts(panel).contains("RSSI --"));
		// data3 feeds the second pressure widget; with enableFlags 1 | 2 the third one is hidden.
		assertEquals(30f, ((GaugeView) panel.pressureWidget2).getDisplayValue(), 0);
		assertEquals(View.GONE, panel.pressureWidget3.getVisibility());
	}

	/**
	 * Collects the text of every TextView in the tree, depth first, nested groups included.
	 */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
