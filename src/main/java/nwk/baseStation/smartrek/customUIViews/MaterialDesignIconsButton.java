package nwk.baseStation.smartrek.customUIViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * A button showing an icon: its text (a symbol or a short word from the material_icon_* strings)
 * in bold, centered, at icon size.
 */
public class MaterialDesignIconsButton extends Button {
	public final static String TAG = "MaterialDesignIconsButton";

	public MaterialDesignIconsButton(Context context) {
		this(context, null);
	}

	public MaterialDesignIconsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setAllCaps(false);
		if (attrs == null) setTextSize(20);
	}
}
