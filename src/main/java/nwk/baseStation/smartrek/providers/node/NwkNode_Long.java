package nwk.baseStation.smartrek.providers.node;

import android.content.Context;
import android.util.Pair;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.units.UnitMap;

/**
 * Base of the long range end nodes. A node type names its values in two maps (data: what the
 * node measures, configuration: what the base station sets) and places the bit fields in the
 * lateral transfer templates; this class does the rest:
 * <ul>
 * <li>data / configuration text: "NAME=value;..." with bit fields as raw integers and other
 * values as decimals, plus the special status in the data text;</li>
 * <li>the poll command (configuration fields written from the payload offset) and the reply
 * decode (data fields read from the reply offset);</li>
 * <li>the node log record: 8-byte time (ms), special status, data template, configuration
 * template;</li>
 * <li>table export of the fields added with addToTableExport, after a time column.</li>
 * </ul>
 */
public class NwkNode_Long extends NwkNode {
	public final static String KEY_SPECIALSTATUS = "SPECIALSTATUS";
	/** warning limits of the battery-powered nodes */
	public final static int MIN_RSSI = 30;
	public final static double MIN_VOLTAGE = 3.4;
	final static int LOG_HEADER_LEN = 9;

	protected final Map<String, NwkNodeDat_ArithNumber> mDataMap = new LinkedHashMap<>();
	protected final Map<String, NwkNodeDat_ArithNumber> mConfigMap = new LinkedHashMap<>();
	final List<Pair<Integer, NwkNodeDat_ArithNumber>> mTableExport = new ArrayList<>();

	int mDataTemplateSize = 0;
	int mConfigTemplateSize = 0;
	String mRegexPreamble = null;
	String mRegexFilter = null;
	byte[] mCommandTemplate = null;
	int mCommandPayloadOffset = 0;
	int mReplyOffset = 0;

	public NwkNode_Long() {
	}

	protected void setLateralTransferTemplateSizes(int dataBytes, int configBytes) {
		mDataTemplateSize = dataBytes;
		mConfigTemplateSize = configBytes;
	}

	protected void setUnwrappedRegexFilter(String preamble, String filter) {
		mRegexPreamble = preamble;
		mRegexFilter = filter;
	}

	protected void setUnwrappedCommandTemplate(byte[] cmd, int payloadOffset) {
		mCommandTemplate = cmd.clone();
		mCommandPayloadOffset = payloadOffset;
	}

	protected void setUnwrappedReplyOffset(int offset) {
		mReplyOffset = offset;
	}

	/**
	 * The usual radio layout: command {opcode, status, configuration template}, reply
	 * {0x90 + opcode, data template}.
	 */
	protected void setStandardTemplates(int opcode, int dataBytes, int configBytes) {
		setLateralTransferTemplateSizes(dataBytes, configBytes);
		setUnwrappedRegexFilter(String.format("\\x%02X", (0x90 + opcode) & 0xFF), "[\\x00-\\xFF]{" + dataBytes + "}");
		byte[] cmd = new byte[2 + configBytes];
		cmd[0] = (byte) opcode;
		setUnwrappedCommandTemplate(cmd, 2);
		setUnwrappedReplyOffset(1);
	}

	protected void addToTableExport(int tagStringRes, NwkNodeDat_ArithNumber field) {
		mTableExport.add(new Pair<>(tagStringRes, field));
	}

	/** recomputes the values a type works out from the others; runs after every decode */
	protected void updateProcessedValues() {
	}

	/** read-only derived value: a + b */
	protected static NwkNodeDat_ArithNumber sum(final NwkNodeDat_ArithNumber a, final NwkNodeDat_ArithNumber b) {
		return new NwkNodeDat_ArithNumber() {
			@Override
			public double toDouble() { return a.toDouble() + b.toDouble(); }

			@Override
			public void fromDouble(double val) { }
		};
	}

	/** one bit of an integer field, as a flag */
	protected static NwkNodeDat_ArithNumber bit(final NwkNodeDat_Number src, final int bit) {
		return new NwkNodeDat_ArithNumber() {
			@Override
			public double toDouble() { return (src.getRaw() >> bit) & 1; }

			@Override
			public void fromDouble(double val) {
				src.setRaw(Math.round(val) != 0 ? (src.getRaw() | (1L << bit)) : (src.getRaw() & ~(1L << bit)));
			}
		};
	}

	/** battery percent from the supply voltage: (V - 3.3) * 83.333 */
	protected static NwkNodeDat_ArithNumber_DblMultConstant power(NwkNodeDat_ArithNumber voltage) {
		return new NwkNodeDat_ArithNumber_DblMultConstant(83.333, new NwkNodeDat_ArithNumber_DblAddConstant(-3.3, voltage));
	}

	/** a data field: read from the node's replies and kept in the log */
	protected <T extends NwkNodeDat_Number> T data(String name, T field) {
		mDataMap.put(name, field.enableWriteRaw(false).enableReadRaw(true).enableLateralTransferRaw(true));
		return field;
	}

	/** a configuration field: sent to the node, read from sniffed commands and kept in the log */
	protected <T extends NwkNodeDat_Number> T config(String name, T field) {
		mConfigMap.put(name, field.enableWriteRaw(true).enableReadRaw(true).enableLateralTransferRaw(true));
		return field;
	}

	/**
	 * The base status when it is a warning or an error. Otherwise each true check sets status 1
	 * with its message, so the last true check wins; with none the status is OK.
	 */
	protected String createWarningStatus(boolean[] checks, int[] msgIds) {
		String retval = super.createStatusString();
		if (retval != null) {
			int status = NwkSensor.Constants.Status.fetchStatus(retval);
			if (status == 1 || status == 2) return retval;
		}
		int status = 0;
		int msg = R.string.ok;
		for (int i = 0; i < checks.length; i++) {
			if (checks[i]) {
				status = 1;
				msg = msgIds[i];
			}
		}
		return NwkSensor.Constants.Status.constructRawStatus(status, msg);
	}

	/** a graph of one or more values sharing a unit; the set names are string resources */
	protected static GraphObj graph(Context c, NwkNodeDat_ArithNumber[] srcs, int[] nameIds, int[] colors, double min, double max,
			Unit<?> internalUnit, String unitKey) {
		String[] names = new String[nameIds.length];
		for (int i = 0; i < names.length; i++) names[i] = c.getString(nameIds[i]);
		Field field = NwkGlobals.Units.getUnit(unitKey);
		String unitName = UnitMap.getReadableUnitNameID(c.getResources(), internalUnit, 2);
		return new GraphObj(srcs, names, colors, min, max, unitName, internalUnit, field, UnitFormat.getInstance().format(internalUnit));
	}

	/** a value in the display unit with that many decimals, then the unit's symbol */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static String describe(double val, Unit internalUnit, Unit displayUnit, int decimals) {
		double shown = internalUnit.isCompatible(displayUnit) ? internalUnit.getConverterTo(displayUnit).convert(val) : val;
		Unit unit = internalUnit.isCompatible(displayUnit) ? displayUnit : internalUnit;
		return String.format(Locale.US, "%." + decimals + "f", shown) + UnitFormat.getInstance().format(unit);
	}

	// ---------------------------------------------------------------- text

	static String encodeMap(Map<String, NwkNodeDat_ArithNumber> map, StringBuilder sb) {
		for (Map.Entry<String, NwkNodeDat_ArithNumber> e : map.entrySet()) {
			NwkNodeDat_ArithNumber v = e.getValue();
			sb.append(e.getKey()).append('=');
			if (v instanceof NwkNodeDat_Number) sb.append(((NwkNodeDat_Number) v).getRaw());
			else sb.append(v.toDouble());
			sb.append(';');
		}
		return sb.toString();
	}

	/** the key and value of each "key=value" item of a ';' list, in order (none for null; items without a key skipped) */
	static List<String[]> splitItems(String str) {
		List<String[]> ret = new ArrayList<>();
		if (str == null) return ret;
		for (String item : str.split(";")) {
			int eq = item.indexOf('=');
			if (eq > 0) ret.add(new String[] { item.substring(0, eq), item.substring(eq + 1) });
		}
		return ret;
	}

	/** loads the entries found; unknown names and bad values are skipped */
	static void decodeMap(Map<String, NwkNodeDat_ArithNumber> map, String str, NwkNode_Long node) {
		for (String[] item : splitItems(str)) {
			String key = item[0];
			String val = item[1];
			try {
				if (node != null && KEY_SPECIALSTATUS.equals(key)) {
					node.setSpecialStatus(Integer.parseInt(val));
					continue;
				}
				NwkNodeDat_ArithNumber field = map.get(key);
				if (field instanceof NwkNodeDat_Number) {
					((NwkNodeDat_Number) field).setRaw(Long.parseLong(val));
					((NwkNodeDat_Number) field).mHasValue = true;
				} else if (field != null) {
					field.fromDouble(Double.parseDouble(val));
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	@Override
	public void decodeDataString(String str) {
		decodeMap(mDataMap, str, this);
		updateProcessedValues();
	}

	@Override
	public void decodeConfigString(String str) {
		decodeMap(mConfigMap, str, null);
		updateProcessedValues();
	}

	@Override
	public String encodeDataString() {
		return encodeMap(mDataMap, new StringBuilder()) + KEY_SPECIALSTATUS + "=" + mSpecialStatus;
	}

	@Override
	public String encodeConfigString() {
		String str = encodeMap(mConfigMap, new StringBuilder());
		return str.isEmpty() ? str : str.substring(0, str.length() - 1);
	}

	// ---------------------------------------------------------------- templates

	static boolean readTemplate(Map<String, NwkNodeDat_ArithNumber> map, byte[] buf, int off, boolean lateral, boolean filter) {
		boolean ok = true;
		for (NwkNodeDat_ArithNumber v : map.values()) {
			if (v instanceof NwkNodeDat_Number) {
				NwkNodeDat_Number n = (NwkNodeDat_Number) v;
				if (lateral ? n.mLateralTransferRaw : n.mReadRaw) ok &= n.readBits(buf, off, filter);
			}
		}
		return ok;
	}

	static void writeTemplate(Map<String, NwkNodeDat_ArithNumber> map, byte[] buf, int off, boolean lateral) {
		for (NwkNodeDat_ArithNumber v : map.values()) {
			if (v instanceof NwkNodeDat_Number) {
				NwkNodeDat_Number n = (NwkNodeDat_Number) v;
				if (lateral ? n.mLateralTransferRaw : n.mWriteRaw) n.writeBits(buf, off);
			}
		}
	}

	@Override
	public byte[] createUnwrappedCommand() {
		if (mCommandTemplate == null) return null;
		byte[] cmd = mCommandTemplate.clone();
		writeTemplate(mConfigMap, cmd, mCommandPayloadOffset, false);
		return cmd;
	}

	@Override
	public String getUnwrappedRegexFilterPreamble() { return mRegexPreamble; }

	@Override
	public String getUnwrappedRegexFilter() { return mRegexFilter; }

	@Override
	public boolean decodeUnwrappedReply(byte[] unwrapped) {
		if (unwrapped == null || unwrapped.length < mReplyOffset + mDataTemplateSize) return false;
		boolean ok = readTemplate(mDataMap, unwrapped, mReplyOffset, false, true);
		updateProcessedValues();
		return ok;
	}

	@Override
	public void decodeUnwrappedCommand(byte[] unwrapped) {
		if (unwrapped == null || unwrapped.length < mCommandPayloadOffset + mConfigTemplateSize) return;
		readTemplate(mConfigMap, unwrapped, mCommandPayloadOffset, false, false);
		updateProcessedValues();
	}

	// ---------------------------------------------------------------- node log

	@Override
	public byte[] encodeDataLog(long tstamp) {
		byte[] rec = new byte[LOG_HEADER_LEN + mDataTemplateSize + mConfigTemplateSize];
		for (int i = 0; i < 8; i++) rec[i] = (byte) (tstamp >>> (56 - 8 * i));
		rec[8] = (byte) mSpecialStatus;
		writeTemplate(mDataMap, rec, LOG_HEADER_LEN, true);
		writeTemplate(mConfigMap, rec, LOG_HEADER_LEN + mDataTemplateSize, true);
		return rec;
	}

	@Override
	public long decodeDataLog(byte[] rec) {
		if (rec == null || rec.length != LOG_HEADER_LEN + mDataTemplateSize + mConfigTemplateSize) return -1;
		long tstamp = NwkNodeLog.getRecordTimestamp(rec);
		setSpecialStatus(rec[8]);
		readTemplate(mDataMap, rec, LOG_HEADER_LEN, true, false);
		readTemplate(mConfigMap, rec, LOG_HEADER_LEN + mDataTemplateSize, true, false);
		updateProcessedValues();
		return tstamp;
	}

	// ---------------------------------------------------------------- table export

	@Override
	public boolean isTableExportEmpty() { return mTableExport.isEmpty(); }

	@Override
	public void exportToTableLineHeader(Context c, ArrayList<String> out) {
		out.add(c.getString(R.string.tableexport_tag_time));
		for (Pair<Integer, NwkNodeDat_ArithNumber> p : mTableExport) out.add(c.getString(p.first));
	}

	/** one row: the record's local time, then each exported value; nothing for a bad record */
	@Override
	public void exportToTableLineData(Context c, ArrayList<String> out, byte[] record) {
		long tstamp = decodeDataLog(record);
		if (tstamp < 0) return;
		out.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(tstamp)));
		for (Pair<Integer, NwkNodeDat_ArithNumber> p : mTableExport) out.add(formatValue(p.second.toDouble()));
	}

	/** at most 3 decimals, trailing zeros dropped */
	static String formatValue(double val) {
		String s = String.format(Locale.US, "%.3f", val);
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}
}
