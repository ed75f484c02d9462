/*
 * Builds a scrollable screen with one spinner per public field of the graph unit bundle, each
 * offering the named units compatible with that field's current unit. Three member lists, filled
 * together, tie each spinner to its field and its list of units. On OK, every chosen unit is saved
 * in its formatted text form, the preferences are committed and the graph display settings
 * reloaded before the screen finishes.
 */
package nwk.baseStation.smartrek.providers.node;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.units.UnitBundle;
import nwk.baseStation.smartrek.units.UnitMap;

/**
 * Picks the units of the node log graphs: one choice per kind of value, saved as
 * "graphunits_" + field; returns RESULT_OK.
 */
public class ChooseUnitInGraph_Activity extends Activity {
	public final static String TAG = "ChooseUnitInGraph_Activity";

	/**
	 * Parallel lists: index i of each describes the same spinner, so all three must grow together.
	 */
	final List<Field> mFields = new ArrayList<>();
	final List<Spinner> mSpinners = new ArrayList<>();
	final List<List<Unit<?>>> mChoices = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnitBundle current = NwkGlobals.getUnitBundleGraphDisplay();
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		for (Field f : UnitBundle.class.getFields()) {
			try {
				Unit<?> unit = (Unit<?>) f.get(current);
				List<Unit<?>> choices = new ArrayList<>();
				List<String> names = new ArrayList<>();
				for (Unit<?> u : UnitMap.getNamedUnits()) {
					if (u.isCompatible(unit)) {
						choices.add(u);
						names.add(UnitMap.getReadableUnitNameID(getResources(), u, 2));
					}
				}
				// With one or no compatible unit there is nothing to choose, so the field gets no
				// spinner and its preference is left unchanged.
				if (choices.size() < 2) continue;
				TextView title = new TextView(this);
				title.setText(f.getName());
				Spinner spinner = new Spinner(this);
				spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
				// indexOf is -1 when the current unit isn't a named unit; the selection then falls
				// back to the first choice.
				spinner.setSelection(Math.max(0, choices.indexOf(unit)));
				ll.addView(title);
				ll.addView(spinner);
				mFields.add(f);
				mSpinners.add(spinner);
				mChoices.add(choices);
			} catch (IllegalAccessException e) {
			}
		}
		Button ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = NwkGlobals.getPrefs(ChooseUnitInGraph_Activity.this).edit();
				for (int i = 0; i < mFields.size(); i++) {
					// The position indexes choices directly, because names and choices were filled
					// in the same order.
					Unit<?> u = mChoices.get(i).get(mSpinners.get(i).getSelectedItemPosition());
					editor.putString("graphunits_" + mFields.get(i).getName(), UnitFormat.getInstance().format(u));
				}
				editor.commit();
				// Runs after commit so the reload reads the new values.
				NwkGlobals.Units.loadSettingsforGrpahDisplay();
				setResult(RESULT_OK);
				finish();
			}
		});
		ll.addView(ok);
		ScrollView sv = new ScrollView(this);
		sv.addView(ll);
		setContentView(sv);
	}
}
