package nwk.baseStation.smartrek.customUIViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A text label drawn as an icon: its text (a symbol or a short word from the material_icon_*
 * strings) in bold, centered.
 */
public class MaterialDesignIconsTextView extends TextView {
	public final static String TAG = "MaterialDesignIconsTextView";

	public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
	}
}
