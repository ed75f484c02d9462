/*
 * Models the refractometer node. The field declarations register bit fields of the node's data and
 * configuration frames, and the methods turn the decoded sugar content into a status warning, a
 * graph and a short text. The sugar reading is checked against the configured minimum and maximum,
 * and the graph's top follows the sensor code, not the user scale. The temperature unit is kept in
 * the TEMPUNIT field and copied into UNIT_TEMPERATURE by both setInternalTempUnit and
 * updateProcessedValues, so both must keep the same rule that 1 means Fahrenheit.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.Temperature;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.units.Custom;

/**
 * Refractometer (sugar content, °Brix). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V), sugar
 * content (16-31, 0.01 °Bx), temperature (32-47, signed, 0.1 degree in the node's unit).
 * Configuration: sensor code (0-7; 1: 0-80 °Bx, 2: 0-35 °Bx), temperature unit (8-15; 0 °C,
 * 1 °F), display scale top (16-23, °Bx), maximum and minimum sugar content (24-39, 40-55,
 * 0.01 °Bx).
 */
public class NwkNode_TypeRefractometer extends NwkNode_Battery {
	/** the unit of the temperature the node sends (set from mTempUnit) */
	public Unit<Temperature> UNIT_TEMPERATURE = SI.CELSIUS;
	public final static Unit<Dimensionless> UNIT_SUGAR = Custom.BRIX;

	/**
	 * The raw value times 0.01 gives °Bx, so raw 1234 reads 12.34 °Bx.
	 */
	NwkNodeDat_DoubleSensor mSugarContentRaw = data("SUGAR", new NwkNodeDat_DoubleSensor(UNSIGNED, 16, 16, 0.01, 0.0));
	/**
	 * The value is signed, so raw -200 times 0.1 reads -20.0 in whichever unit TEMPUNIT selects.
	 */
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.1, 0.0));

	NwkNodeDat_Number mSensorCode = config("SENSORCODE", new NwkNodeDat_Number(UNSIGNED, 0, 8));
	NwkNodeDat_Number mTempUnit = config("TEMPUNIT", new NwkNodeDat_Number(UNSIGNED, 8, 8));
	NwkNodeDat_Number mUserScale = config("USERSCALE", new NwkNodeDat_Number(UNSIGNED, 16, 8));
	NwkNodeDat_Number mMaxSugarContent = config("MAXSUGAR", new NwkNodeDat_DoubleSensor(UNSIGNED, 24, 16, 0.01, 0.0));
	NwkNodeDat_Number mMinSugarContent = config("MINSUGAR", new NwkNodeDat_DoubleSensor(UNSIGNED, 40, 16, 0.01, 0.0));

	public NwkNode_TypeRefractometer() {
		setStandardTemplates(0x0B, 6, 7);
		// These defaults match the 0-80 °Bx sensor: sensor code 1, a display top of 80, and an
		// allowed range of 0 to 80 °Bx.
		mSensorCode.fromInt(1);
		mUserScale.fromInt(80);
		mMaxSugarContent.fromDouble(80);
		mMinSugarContent.fromDouble(0);
		addToTableExport(R.string.tableexport_tag_sugar, mSugarContentRaw);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	/** 0: the node sends °C, 1: °F */
	public void setInternalTempUnit(int tempUnit) {
		mTempUnit.fromInt(tempUnit);
		// Any value other than 1 falls back to Celsius, including values above 1.
		UNIT_TEMPERATURE = (tempUnit == 1) ? NonSI.FAHRENHEIT : SI.CELSIUS;
	}

	@Override
	protected void updateProcessedValues() {
		// The null check covers a call made before this class's field initializers have run.
		if (mTempUnit != null) UNIT_TEMPERATURE = (mTempUnit.toInt() == 1) ? NonSI.FAHRENHEIT : SI.CELSIUS;
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeRefractometer_Activity.class; }

	@Override
	public String createStatusString() {
		// There is one warning only, raised when the sugar content leaves the minimum/maximum
		// window.
		return createStatus(new boolean[] { outOfRange(mSugarContentRaw.toDouble(), mMinSugarContent, mMaxSugarContent) },
				new int[] { R.string.status_warning_sugar });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// Sensor code 2 gives a 0-35 axis, and every other code, including 1, gives 0-80.
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mSugarContentRaw }, new int[] { R.string.tableexport_tag_sugar },
				new int[] { Color.BLUE }, 0, (mSensorCode.toInt() == 2) ? 35 : 80, UNIT_SUGAR, "sugarContent"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mSugarContentRaw.toDouble(), UNIT_SUGAR, NwkGlobals.getUnitBundle().sugarContent, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mSugarContentRaw; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }
}
