/*
 * Replaces any typeface set in the layout attributes with condensed sans-serif, because it runs
 * after the superclass has applied them.
 */
package nwk.baseStation.smartrek.customUIViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/* A TextView in the chat's condensed typeface. */
public class TypefaceTextView extends TextView {

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
	}
}
