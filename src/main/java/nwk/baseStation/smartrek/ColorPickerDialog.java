/*
 * Builds in code a vertical layout with a colour swatch, four labelled 0–255 sliders for alpha,
 * red, green and blue, and an optional size slider, then sets it as the alert dialog's view. All
 * four channel sliders share one listener that repaints the swatch from getColor, so the swatch
 * shows what getColor returns. Callers read the chosen colour with getColor and the chosen size
 * with getSeekBar; setAlphaSliderVisible hides alpha and makes the colour opaque.
 */
package nwk.baseStation.smartrek;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks an ARGB colour with one slider per channel (the alpha slider can be hidden) and, when asked, a size in
 * pixels; a swatch shows the colour.
 */
public class ColorPickerDialog extends AlertDialog {
	public final static String TAG = "ColorPickerDialog";
	public final static int SIZE_MAX = 50;

	/**
	 * One slider per channel in A, R, G, B order; getColor reads them by these indices.
	 */
	private final SeekBar[] mChannels = new SeekBar[4];
	/**
	 * The alpha label and slider, kept so setAlphaSliderVisible can hide or show both together.
	 */
	private final View[] mAlphaRow = new View[2];
	private final SeekBar mSizeBar;
	private final View mSwatch;
	private boolean mAlphaVisible = true;

	public ColorPickerDialog(Context ctx, int color, int size) {
		this(ctx, color, size, null, true);
	}

	public ColorPickerDialog(Context ctx, int color, int size, String title, boolean showSizeBar) {
		super(ctx);
		if (title != null) setTitle(title);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(16, 16, 16, 16);
		mSwatch = new View(ctx);
		ll.addView(mSwatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));
		String[] names = { "A", "R", "G", "B" };
		int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
				mSwatch.setBackgroundColor(getColor());
			}
			public void onStartTrackingTouch(SeekBar s) {}
			public void onStopTrackingTouch(SeekBar s) {}
		};
		for (int i = 0; i < 4; i++) {
			TextView label = new TextView(ctx);
			label.setText(names[i]);
			mChannels[i] = new SeekBar(ctx);
			mChannels[i].setMax(255);
			// The progress is set before the listener is attached, so it does not fire here; the
			// swatch is painted once at the end of the constructor.
			mChannels[i].setProgress(values[i]);
			mChannels[i].setOnSeekBarChangeListener(update);
			ll.addView(label);
			ll.addView(mChannels[i]);
			if (i == 0) {
				mAlphaRow[0] = label;
				mAlphaRow[1] = mChannels[i];
			}
		}
		// Created even when the size bar is not shown, so getSeekBar still returns the clamped
		// starting size.
		mSizeBar = new SeekBar(ctx);
		mSizeBar.setMax(SIZE_MAX - 1);
		// The bar holds size minus one, so progress 0..49 stands for sizes 1..50; the size is
		// clamped first, e.g. 0 becomes 1 and 80 becomes 50.
		mSizeBar.setProgress(Math.max(1, Math.min(SIZE_MAX, size)) - 1);
		if (showSizeBar) {
			final TextView sizeLabel = new TextView(ctx);
			sizeLabel.setText(getContext().getString(R.string.colorpicker_size) + " " + getSeekBar());
			mSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
					sizeLabel.setText(getContext().getString(R.string.colorpicker_size) + " " + getSeekBar());
				}
				public void onStartTrackingTouch(SeekBar s) {}
				public void onStopTrackingTouch(SeekBar s) {}
			});
			ll.addView(sizeLabel);
			ll.addView(mSizeBar);
		}
		mSwatch.setBackgroundColor(getColor());
		setView(ll);
	}

	/** A hidden alpha slider gives opaque colours. */
	public void setAlphaSliderVisible(boolean visible) {
		mAlphaVisible = visible;
		mAlphaRow[0].setVisibility(visible ? View.VISIBLE : View.GONE);
		mAlphaRow[1].setVisibility(visible ? View.VISIBLE : View.GONE);
		mSwatch.setBackgroundColor(getColor());
	}

	public int getColor() {
		// With the alpha row hidden, alpha is forced to 255 whatever the slider holds; showing the
		// row again brings back the slider's value.
		return Color.argb(mAlphaVisible ? mChannels[0].getProgress() : 255, mChannels[1].getProgress(),
				mChannels[2].getProgress(), mChannels[3].getProgress());
	}

	public int getSeekBar() {
		return mSizeBar.getProgress() + 1;
	}
}
