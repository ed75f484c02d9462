package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import javax.measure.Measure;
import javax.measure.converter.ConversionException;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.util.GraphicsMisc;

/**
 * One editable setting of a node screen: its title, its value in the display unit (on a
 * seven-segment style readout) and a side wheel to change it. The value is held in the internal
 * unit and shown converted to the display unit, unless conversion is bypassed (both the same).
 * Tapping the readout opens a number dialog; variant 2 adds a push button.
 */
public class ParameterSetView extends LinearLayout {
	public final static String TAG = "ParameterSetView";

	/** Variant with a push button beside the readout. */
	public static final int VARIANT_BUTTON = 2;

	protected Unit mInternalUnit = Unit.ONE;
	protected Unit mDisplayUnit = Unit.ONE;
	private Measure mValue;
	private boolean mBypassConversion = false;
	private int mDigits = 5, mDecimals = 1;
	private boolean mProtected = false;
	private String mProtectedMsg;
	private final TextView mTitle, mReadout;
	private final SideWheelView mWheel;
	private Button mButton;

	public ParameterSetView(Context context) {
		this(context, 0);
	}

	public ParameterSetView(Context context, int variant) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) GraphicsMisc.convertDpToPx(context, 4);
		setPadding(pad, pad, pad, pad);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		mTitle = new TextView(context);
		mTitle.setTextColor(0xFFC2E3FF);
		mReadout = new TextView(context);
		mReadout.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		mReadout.setTextSize(22);
		mReadout.setTextColor(0xFF7CFC7C);
		mReadout.setBackgroundColor(0xFF101010);
		mReadout.setPadding(pad, 0, pad, 0);
		texts.addView(mTitle);
		texts.addView(mReadout);
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		if (variant == VARIANT_BUTTON) {
			mButton = new Button(context);
			addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			setButtonState(false);
		}
		mWheel = new SideWheelView(context);
		addView(mWheel, new LayoutParams((int) GraphicsMisc.convertDpToPx(context, 40),
				(int) GraphicsMisc.convertDpToPx(context, 64)));
		mValue = Measure.valueOf(0f, mInternalUnit);
		refresh();
	}

	public void setTitle(int titleRes) {
		mTitle.setText(titleRes);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/** Digits shown on the readout, of which decimals after the point. */
	public void set7SegProperties(int digits, int decimals) {
		mDigits = digits;
		mDecimals = decimals;
		refresh();
	}

	public void setBypassConversion(boolean bypass) {
		mBypassConversion = bypass;
		refresh();
	}

	public void setInternalUnit(Unit unit) {
		mInternalUnit = unit;
		mValue = Measure.valueOf(((Number) mValue.getValue()).floatValue(), unit);
		refresh();
	}

	/** Throws ConversionException (and keeps its unit) when unit can't show the internal unit. */
	public void setDisplayUnit(Unit unit) {
		if (!mBypassConversion) mInternalUnit.getConverterTo(unit);
		mDisplayUnit = unit;
		refresh();
	}

	/** Switches to another kind of quantity: internal and display unit both become unit. */
	public void setNewInternalUnitType(Unit unit) {
		mDisplayUnit = unit;
		setInternalUnit(unit);
	}

	public Unit getInternalUnit() {
		return mInternalUnit;
	}

	public Unit getDisplayUnit() {
		return mDisplayUnit;
	}

	/** Sets the value; a measure in another unit is converted to the internal unit. */
	public void setValue(Measure value) {
		float v = ((Number) value.getValue()).floatValue();
		if (!mBypassConversion) {
			try {
				v = (float) value.doubleValue(mInternalUnit);
			} catch (ConversionException e) {
				// a unit of another kind: the number is taken as it is
			}
		}
		mValue = Measure.valueOf(v, mInternalUnit);
		refresh();
	}

	/** The value in the internal unit (a Float measure). */
	public Measure getValue() {
		return mValue;
	}

	/** The value as shown: in the display unit. */
	public float getDisplayValue() {
		if (mBypassConversion) return ((Number) mValue.getValue()).floatValue();
		try {
			return (float) mValue.doubleValue(mDisplayUnit);
		} catch (ConversionException e) {
			return ((Number) mValue.getValue()).floatValue();
		}
	}

	private float toInternal(double displayValue) {
		if (mBypassConversion) return (float) displayValue;
		try {
			return (float) Measure.valueOf(displayValue, mDisplayUnit).doubleValue(mInternalUnit);
		} catch (ConversionException e) {
			return (float) displayValue;
		}
	}

	public String formatValue(double value) {
		return String.format(Locale.US, "%" + mDigits + "." + mDecimals + "f", value);
	}

	private void refresh() {
		String symbol = unitSymbol(mBypassConversion ? mInternalUnit : mDisplayUnit);
		mReadout.setText(formatValue(getDisplayValue()) + (symbol.length() > 0 ? " " + symbol : ""));
	}

	/** The unit's symbol, "" for a plain number. */
	public static String unitSymbol(Unit unit) {
		if (unit == null || Unit.ONE.equals(unit)) return "";
		return UnitFormat.getInstance().format(unit);
	}

	/** Asks for confirmation (warningMsg) before each edit while protected. */
	public void setProtected(boolean isProtected, String warningMsg) {
		mProtected = isProtected;
		mProtectedMsg = warningMsg;
	}

	/**
	 * Tapping the readout opens a number dialog titled titleRes, in the display unit. A value
	 * outside min..max (internal unit) is refused with a message; otherwise the view takes it and
	 * the listener gets it in the internal unit.
	 */
	public void set7SegDefaultOnClickListener(final int titleRes, final double min, final double max,
			final NwkDialog.OnNewDoubleInputListener listener) {
		set7SegDefaultOnClickListener(getContext().getString(titleRes), min, max, listener);
	}

	/** As above, the dialog titled with the given text. */
	public void set7SegDefaultOnClickListener(final String title, final double min, final double max,
			final NwkDialog.OnNewDoubleInputListener listener) {
		mReadout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEnabled()) return;
				final Runnable edit = new Runnable() {
					@Override
					public void run() {
						openInputDialog(title, min, max, listener);
					}
				};
				if (mProtected) NwkDialog.Dlg_StdYesNo(getContext(), R.drawable.null_drawable, title, mProtectedMsg, edit, null);
				else edit.run();
			}
		});
	}

	void openInputDialog(String title, final double min, final double max, final NwkDialog.OnNewDoubleInputListener listener) {
		NwkDialog.Dlg_StdDoubleInputOKCancel(getContext(), R.drawable.null_drawable, title,
				formatValue(getDisplayValue()).trim(), new NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double typed) {
						float internal = toInternal(typed);
						if (internal < min || internal > max) {
							Toast.makeText(getContext(), getContext().getString(R.string.paramview_outofrange,
									formatValue(min).trim(), formatValue(max).trim(), unitSymbol(mInternalUnit)),
									Toast.LENGTH_LONG).show();
							return;
						}
						setValue(Measure.valueOf(internal, mInternalUnit));
						if (listener != null) listener.onNewDoubleInput(internal);
					}
				});
	}

	public void setOnWheelChangeListener(SideWheelView.OnChangeListener listener) {
		mWheel.setOnChangeListener(listener);
	}

	public void stopWheel() {
		mWheel.stop();
	}

	public boolean isWheelMoving() {
		return mWheel.isMoving();
	}

	public SideWheelView getWheel() {
		return mWheel;
	}

	public TextView getReadout() {
		return mReadout;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mWheel.setEnabled(enabled);
		mReadout.setEnabled(enabled);
		mReadout.setTextColor(enabled ? 0xFF7CFC7C : 0xFF808080);
		if (mButton != null) mButton.setEnabled(enabled);
		mWheel.invalidate();
	}

	public void setButtonName(String name) {
		if (mButton != null) mButton.setText(name);
	}

	/** Shows the button pressed (true, amber) or released. */
	public void setButtonState(boolean pressed) {
		if (mButton == null) return;
		mButton.setSelected(pressed);
		mButton.setBackgroundColor(pressed ? 0xFFE0A000 : 0xFF3C566F);
		mButton.setTextColor(pressed ? Color.BLACK : Color.WHITE);
	}

	public void setOnButtonClickListener(OnClickListener listener) {
		if (mButton != null) mButton.setOnClickListener(listener);
	}
}
