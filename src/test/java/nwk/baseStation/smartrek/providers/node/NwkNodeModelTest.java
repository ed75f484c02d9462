/*
 * Unit tests of the node data model under Robolectric: bit fields packed into byte buffers, scaled
 * and derived values, the status string each node type builds from its thresholds, MAC text
 * parsing, and the round trips a node's values take through the poll command, the binary log
 * record, key=value text and the exported table row. Nodes are built directly or by type index
 * through NwkSensor.Constants.Type.createNode and checked against fixed numbers, so a change to a
 * field's width, position, scale or a status rule shows up here.
 */
package nwk.baseStation.smartrek.providers.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.NwkSensor.Constants.Mac;
import nwk.baseStation.smartrek.providers.NwkSensor.Constants.Status;

@RunWith(RobolectricTestRunner.class)
public class NwkNodeModelTest {

	/**
	 * Expected status for a warning: level 1 with the given message, where these tests use level 0
	 * for ok and level 2 for errors.
	 */
	static String warning(int msg) { return Status.constructRawStatus(1, msg); }

	@Test
	public void bitFieldsSignedUnsignedAndScaling() {
		byte[] buf = new byte[4];
		// Unsigned 12-bit field starting at bit 4: 0xABC shifted left by 4 is 0xABC0, written low
		// byte first as C0 AB into bytes 0 and 1.
		NwkNodeDat_Number u12 = new NwkNodeDat_Number(NwkNodeConst.Conversion.UNSIGNED, 4, 12);
		u12.fromInt(0xABC);
		u12.writeBits(buf, 0);
		assertArrayEquals(new byte[] { (byte) 0xC0, (byte) 0xAB, 0, 0 }, buf);
		// An 8-bit signed field at bit 16 lands wholly in byte 2, and -5 is stored in two's
		// complement as 0xFB.
		NwkNodeDat_Number s8 = new NwkNodeDat_Number(NwkNodeConst.Conversion.SIGNED, 16, 8);
		s8.fromInt(-5);
		s8.writeBits(buf, 0);
		assertEquals((byte) 0xFB, buf[2]);
		NwkNodeDat_Number back = new NwkNodeDat_Number(NwkNodeConst.Conversion.SIGNED, 16, 8);
		assertTrue(back.readBits(buf, 0, false));
		assertEquals(-5, back.toInt());
		// The signed write touched only bits 16-23, so the 12-bit field at bits 4-15 still reads
		// back 0xABC.
		NwkNodeDat_Number backU = new NwkNodeDat_Number(NwkNodeConst.Conversion.UNSIGNED, 4, 12);
		assertTrue(backU.readBits(buf, 0, false));
		assertEquals(0xABC, backU.toInt());
		// a field past the end of the buffer does not read
		assertFalse(new NwkNodeDat_Number(NwkNodeConst.Conversion.UNSIGNED, 24, 16).readBits(buf, 0, false));
		// values clamp to what the field holds
		s8.fromInt(-200);
		// -200 is below the 8-bit signed floor and stores -128; 5000 exceeds 2^12 - 1 and stores
		// 4095.
		assertEquals(-128, s8.toInt());
		u12.fromInt(5000);
		assertEquals(4095, u12.toInt());
		// scaling: 0.05 V steps
		NwkNodeDat_DoubleSensor volts = new NwkNodeDat_DoubleSensor(NwkNodeConst.Conversion.UNSIGNED, 8, 8, 0.05, 0.0);
		// 4.1 V divided by the 0.05 V step gives raw 82.
		volts.fromDouble(4.1);
		assertEquals(82, volts.getRaw());
		// the thermocouple reads its temperature at bits 24-39 in 0.25 °C steps
		NwkNode_TypeThermometer_TCK_2W tck = new NwkNode_TypeThermometer_TCK_2W();
		// The bytes 0x9C 0xFF, read low byte first, are -100 steps, and -100 × 0.25 = -25 °C; they
		// are reply bytes 4 and 5, which puts bit 0 of the data template at the byte after the
		// leading 0x92.
		assertTrue(tck.decodeUnwrappedReply(new byte[] { (byte) 0x92, (byte) 200, 80, 0, (byte) 0x9C, (byte) 0xFF, 0 }));
		assertEquals(-25.0, tck.mTemperature.toDouble(), 1e-9);
		assertTrue(tck.isTemperatureValid());
		// RSSI is low-pass filtered once it has a value
		NwkNode_TypeCO2 co2 = new NwkNode_TypeCO2();
		// Seeds the stored RSSI with 100 so the reply's 200 is filtered against it: (100 + 200) /
		// 2 = 150.
		co2.decodeDataString("RSSI=100");
		assertTrue(co2.decodeUnwrappedReply(new byte[] { (byte) 0x9E, (byte) 200, 82, 0, 0 }));
		assertEquals(150, co2.getRSSI());
		// a reply too short for the data template fails
		assertFalse(co2.decodeUnwrappedReply(new byte[] { (byte) 0x9E, 1, 2 }));
	}

	/**
	 * Every type: bit fields that share no bits, fit the templates (the log record keeps them all),
	 * a poll command short enough for one radio frame, and text that reads back the same.
	 */
	@Test
	public void everyTypeKeepsItsFieldsThroughLogRecordAndText() {
		// Types whose node is not an NwkNode_Long are skipped, since the maps and encoders checked
		// here belong to that class.
		for (int type = 0; type < NwkSensor.Constants.Type.getCount(); type++) {
			NwkNode node = NwkSensor.Constants.Type.createNode(type);
			if (!(node instanceof NwkNode_Long)) continue;
			NwkNode_Long src = (NwkNode_Long) node;
			// Each type gets its own fixed seed, so runs repeat exactly while different types get
			// different values.
			long seed = 0x5DEECE66DL * (type + 1);
			for (java.util.Map<String, NwkNodeDat_ArithNumber> map : Arrays.asList(src.mDataMap, src.mConfigMap)) {
				for (NwkNodeDat_ArithNumber v : map.values()) {
					if (!(v instanceof NwkNodeDat_Number)) continue;
					NwkNodeDat_Number n = (NwkNodeDat_Number) v;
					// One 64-bit linear congruential step; the shift by 11 below drops the low
					// bits, which repeat with short periods in such a generator, and floorMod maps
					// the rest into the field's inclusive raw range.
					seed = seed * 6364136223846793005L + 1442695040888963407L;
					n.setRaw(n.getMinRaw() + Math.floorMod(seed >>> 11, n.getMaxRaw() - n.getMinRaw() + 1));
				}
			}
			NwkNode_Long fromLog = (NwkNode_Long) NwkSensor.Constants.Type.createNode(type);
			// decodeDataLog hands back the timestamp the record was encoded with.
			assertEquals(1234L, fromLog.decodeDataLog(src.encodeDataLog(1234L)));
			NwkNode_Long fromText = (NwkNode_Long) NwkSensor.Constants.Type.createNode(type);
			// Data and config travel as separate strings, so both are encoded and decoded to
			// restore the node.
			fromText.decodeDataString(src.encodeDataString());
			fromText.decodeConfigString(src.encodeConfigString());
			for (String key : src.mDataMap.keySet()) {
				if (src.mDataMap.get(key) instanceof NwkNodeDat_Number) {
					// Plain bit fields must come back from the log with the same raw value; every
					// entry, derived or not, is compared by its double value on the text path
					// below.
					assertEquals(type + " " + key, ((NwkNodeDat_Number) src.mDataMap.get(key)).getRaw(), ((NwkNodeDat_Number) fromLog.mDataMap.get(key)).getRaw());
				}
				assertEquals(type + " " + key, src.mDataMap.get(key).toDouble(), fromText.mDataMap.get(key).toDouble(), 1e-9);
			}
			for (String key : src.mConfigMap.keySet()) {
				if (src.mConfigMap.get(key) instanceof NwkNodeDat_Number) {
					assertEquals(type + " " + key, ((NwkNodeDat_Number) src.mConfigMap.get(key)).getRaw(), ((NwkNodeDat_Number) fromLog.mConfigMap.get(key)).getRaw());
				}
				assertEquals(type + " " + key, src.mConfigMap.get(key).toDouble(), fromText.mConfigMap.get(key).toDouble(), 1e-9);
			}
			byte[] cmd = src.createUnwrappedCommand();
			// A null command passes, for types that build none.
			assertTrue(type + " command too long", cmd == null || cmd.length <= 17);
		}
	}

	@Test
	public void derivedValues() {
		NwkNode_TypeCO2 co2 = new NwkNode_TypeCO2();
		// A fresh CO2 node reports power 100; with its voltage set to 3.3 V the derived power
		// falls to 0.
		assertEquals(100, co2.mPower.toInt());
		co2.mVoltage.fromDouble(3.3);
		assertEquals(0, co2.mPower.toInt());
		NwkNode_TypeThermometer_RTD rtd = new NwkNode_TypeThermometer_RTD();
		rtd.decodeDataString("TEMPERATURE=215;VOLTAGE=80;RSSI=90");
		rtd.decodeConfigString("CALIBZERO=-150");
		// getData1Shortcut gives the reading after the CALIBZERO calibration, not the raw
		// TEMPERATURE value.
		assertEquals(20.0, rtd.getData1Shortcut().toDouble(), 1e-9);
		NwkNode_TypeLevel level = new NwkNode_TypeLevel();
		level.mProcessedAbsoluteLevel.fromDouble(30);
		level.mEmptyLevel.fromDouble(-10);
		assertEquals(20, level.mProcessedRelativeLevel.toDouble(), 1e-9);
		NwkNode_TypeLevelHawk hawk = new NwkNode_TypeLevelHawk();
		hawk.decodeDataString("LEVEL=254");
		// The level in millimetres is also given in inches: 254 mm / 25.4 = 10 in.
		assertEquals(10, hawk.mLevelConversion_type_mm_to_inch.toDouble(), 1e-9);
		NwkNode_Type4_20mAR receiver = new NwkNode_Type4_20mAR();
		receiver.decodeConfigString("OFFSET=0;MAXRANGE=200;SCALING=0");
		receiver.mLoopCurrent.fromDouble(12);
		// 12 mA is (12 - 4) / 16 = half the 4-20 mA span, and half of MAXRANGE 200 with zero
		// offset is 100.
		assertEquals(100, receiver.getData1Shortcut().toDouble(), 1e-9);
		NwkNode_Type4_20mAT transmitter = new NwkNode_Type4_20mAT();
		transmitter.mRaw.fromDouble(75);
		// Raw 75 maps to 4 + 0.75 × 16 = 16 mA; specialExec returns true on the call that sets it
		// and false when called again with nothing changed.
		assertTrue(transmitter.specialExec());
		assertEquals(16, transmitter.mCurrent.toDouble(), 1e-9);
		assertFalse(transmitter.specialExec());
	}

	@Test
	public void statusRulesThresholdsAndPrecedence() {
		NwkNode_TypeCO2 co2 = new NwkNode_TypeCO2();
		// no reading yet (0 ppm is not valid): no CO2 warning
		assertEquals(Status.constructRawStatus(0, R.string.ok), co2.createStatusString());
		co2.decodeConfigString("CO2LOWTHRESHOLD=800;CO2HITHRESHOLD=1500");
		// 700 ppm is under the 800 low threshold, while RSSI 200 and voltage 82 raise nothing, so
		// the CO2 check decides.
		co2.decodeDataString("CO2=700;RSSI=200;VOLTAGE=82");
		assertEquals(warning(R.string.status_warning_lowCO2), co2.createStatusString());
		co2.decodeDataString("CO2=1500");
		// Each decodeDataString sets only the keys it names, so RSSI and voltage keep their
		// values; 1500 equals the high threshold and is not above it.
		assertEquals(Status.constructRawStatus(0, R.string.ok), co2.createStatusString());
		co2.decodeDataString("CO2=1501");
		assertEquals(warning(R.string.status_warning_hiCO2), co2.createStatusString());
		// above the valid range: ignored
		co2.decodeDataString("CO2=6000");
		assertEquals(Status.constructRawStatus(0, R.string.ok), co2.createStatusString());
		// later checks win: voltage over CO2, RSSI over voltage
		co2.decodeDataString("CO2=1501;VOLTAGE=67");
		assertEquals(warning(R.string.status_warning_lowVoltage), co2.createStatusString());
		co2.decodeDataString("RSSI=29");
		assertEquals(warning(R.string.status_warning_lowRSSI), co2.createStatusString());
		// a node that didn't answer is an error, whatever its values
		co2.setSpecialStatus(1);
		// Special status 1 gives level 2 whatever the values, and createTTSString returns null for
		// the node in that state.
		assertEquals(Status.constructRawStatus(2, R.string.status_error_noreply), co2.createStatusString());
		assertNull(co2.createTTSString(RuntimeEnvironment.getApplication(), "n", true));

		// level: above the error level is an error even with a low battery
		NwkNode_TypeLevel level = new NwkNode_TypeLevel();
		level.decodeConfigString("LEVELRANGE=1000;THRESHOLD=800;THRESHOLDLOW=100");
		level.decodeDataString("LEVEL=900;VOLTAGE=60");
		// 900 exceeds THRESHOLD 800, yet the low voltage of 60 is what is reported.
		assertEquals(warning(R.string.status_warning_lowVoltage), level.createStatusString());
		level.decodeDataString("LEVEL=1001");
		// 1001 is above LEVELRANGE 1000, so a level-2 error replaces the low-voltage warning,
		// which still holds.
		assertEquals(Status.constructRawStatus(2, R.string.status_error_hiLevel), level.createStatusString());
		level.decodeDataString("LEVEL=50;VOLTAGE=90");
		// 50 is under THRESHOLDLOW 100 and voltage 90 raises nothing, so the low-level warning
		// shows.
		assertEquals(warning(R.string.status_warning_lowLevel), level.createStatusString());

		// vacuum: an absent sensor never warns, a present one below its minimum does
		NwkNode_TypePressure pressure = new NwkNode_TypePressure();
		pressure.decodeConfigString("MINPRESSURE1=1500;MINPRESSURE2=1500;MINPRESSURE3=1500");
		pressure.decodeDataString("PRESSURE1=2000;PRESSURE2=32000;PRESSURE3=32000;TEMPERATURE=200");
		assertEquals(Status.constructRawStatus(0, R.string.ok), pressure.createStatusString());
		pressure.decodeDataString("PRESSURE2=1000");
		// Only PRESSURE2 changes, to 1000, under its 1500 minimum.
		assertEquals(warning(R.string.status_warning_lowPressure), pressure.createStatusString());

		// unreadable status texts
		assertEquals(0, Status.fetchStatus(null));
		assertEquals(0, Status.fetchStatus("x:y"));
		assertEquals(R.string.ok, Status.fetchMessageID("2"));
		assertEquals(2, Status.fetchStatus(co2.createStatusString()));
	}

	@Test
	public void macParseAndFormat() {
		assertEquals(0x0A000007, Mac.getMACInteger("10.0.0.7"));
		assertEquals("10.0.0.7", Mac.getMACString(0x0A000007));
		assertEquals("255.255.255.255", Mac.getMACString(Mac.getMACInteger("255.255.255.255")));
		// All ones parses and formats but is not valid, and neither is 0, which is what every
		// malformed text returns.
		assertFalse(Mac.isMACIntValid(Mac.getMACInteger("255.255.255.255")));
		for (String bad : new String[] { null, "", "1.2.3", "1.2.3.4.5", "256.1.1.1", "a.b.c.d", "1..2.3", "-1.2.3.4" }) {
			assertEquals(bad, 0, Mac.getMACInteger(bad));
		}
		assertFalse(Mac.isMACIntValid(0));
		// The filter covers the 3 lowest bytes, least significant first: 0x07, 0x00, 0x00 as
		// escaped regex bytes.
		assertEquals("\\x07\\x00\\x00", Mac.getMACPartialRegexFilter(0x0A000007, 3));
	}

	@Test
	public void configurationEncodesBackAndTableExport() {
		Context c = RuntimeEnvironment.getApplication();
		NwkNode_TypeCO2 co2 = (NwkNode_TypeCO2) NwkSensor.Constants.Type.createNode(37);
		co2.mCO2Hi.fromInt(1234);
		NwkNode_TypeCO2 other = new NwkNode_TypeCO2();
		other.decodeConfigString(co2.encodeConfigString());
		assertEquals(1234, other.mCO2Hi.toInt());
		// the poll command carries the thresholds low byte first after opcode and status
		assertArrayEquals(new byte[] { 0x0E, 0, (byte) 0x90, 0x01, (byte) 0xD2, 0x04 }, co2.createUnwrappedCommand());
		other.mCO2Hi.fromInt(0);
		// Decoding the command restores the high threshold cleared to 0 just before.
		other.decodeUnwrappedCommand(co2.createUnwrappedCommand());
		assertEquals(1234, other.mCO2Hi.toInt());
		// a scaled, signed threshold keeps its value
		NwkNode_TypeThermometer_RTD rtd = new NwkNode_TypeThermometer_RTD();
		rtd.mTempThresholdLo.fromDouble(-12.3);
		NwkNode_TypeThermometer_RTD rtd2 = new NwkNode_TypeThermometer_RTD();
		rtd2.decodeConfigString(rtd.encodeConfigString());
		assertEquals(-12.3, rtd2.mTempThresholdLo.toDouble(), 1e-9);

		co2.decodeDataString("CO2=1100;RSSI=200;VOLTAGE=80");
		byte[] record = co2.encodeDataLog(1700000000000L);
		ArrayList<String> header = new ArrayList<>();
		co2.exportToTableLineHeader(c, header);
		// Voltage and RSSI get no column, only time, the CO2 reading and both thresholds.
		assertEquals(Arrays.asList("Time", "CO2", "CO2 low threshold", "CO2 high threshold"), header);
		NwkNode_TypeCO2 reader = new NwkNode_TypeCO2();
		assertEquals(1700000000000L, reader.decodeDataLog(record));
		ArrayList<String> row = new ArrayList<>();
		reader.exportToTableLineData(c, row, record);
		assertEquals(Arrays.asList("1100", "400", "1234"), row.subList(1, 4));
		// Voltage 80 in the record decodes at 0.05 V steps to 4.0 V though it is not exported.
		assertEquals(4.0, reader.mVoltage.toDouble(), 1e-9);
		// a record of another type is refused
		row.clear();
		// -1 marks a record of another type; a 3-byte record adds no cells.
		assertEquals(-1, reader.decodeDataLog(new NwkNode_TypePressure().encodeDataLog(1L)));
		reader.exportToTableLineData(c, row, new byte[3]);
		assertTrue(row.isEmpty());
	}
}
