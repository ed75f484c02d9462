/*
 * Edits a single sensor node record: a new one, or an existing row whose id arrives in the
 * launching intent's extras under "_id". The form fields are filtered as the user types, and every
 * edit, spinner change or GPS refresh re-runs refreshWidgets. That method recolours fields, hides
 * fields the selected type does not use, and reports whether the form is valid. A barcode scan can
 * fill the form through a broadcast that comes back to this activity. On confirm, the form must be
 * valid and must not clash with other rows on MAC, serial or BT MAC. The values are then written
 * through the Sensors content provider, followed by a disk save, a fast poll request and finish().
 */
package nwk.baseStation.smartrek;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mapquest.android.maps.GeoPoint;

import nwk.baseStation.smartrek.barcodeIntegrator.BarcodeDecoder;
import nwk.baseStation.smartrek.barcodeIntegrator.IntentIntegrator;
import nwk.baseStation.smartrek.barcodeIntegrator.IntentResult;
import nwk.baseStation.smartrek.barcodeIntegrator.ScanditActivity;
import nwk.baseStation.smartrek.bluetoothLink.BtMisc;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.NwkSensor.Constants.Mac;
import nwk.baseStation.smartrek.providers.NwkSensor.Constants.Type;
import nwk.baseStation.smartrek.providers.NwkSensor.Constants.Type.TypePageProp;
import nwk.baseStation.smartrek.providers.NwkSensor.Sensors;
import nwk.baseStation.smartrek.providers.NwkSensorMisc;

public class NwkNodesDetailActivityV2 extends Activity {
	private static final String TAG = "NwkNodesDetailActivityV2";

	/**
	 * The same action string is passed to the scanner when it is launched and is used to register
	 * internalBarcodeReceiver, so scan results come back to this activity.
	 */
	private static final String ACTION_BARCODERXINTENT = "nwk.baseStation.smartrek.NwkNodesDetailActivityV2.ACTION_BARCODERXINTENT";
	
	/**
	 * Frame containers around the optional rows; refreshWidgets toggles m_fl6 to m_fl9 together
	 * with the fields inside them.
	 */
	private FrameLayout
		m_fl2,
		m_fl3,
		m_fl4,
		
		m_fl6,
		m_fl7,
		m_fl8,
		m_fl9;
	
	private RelativeLayout
		m_rl2,
		m_rl3,
		m_rl4,
		
		m_rl6,
		m_rl7,
		m_rl8,
		m_rl9;
	
	private LinearLayout 
		m_ll1, // button row
		m_ll2, // name row
		m_ll3, // mac row
		m_ll4, // serial row
		
		m_ll6, // btmac row
		m_ll7, // ip addr row
		m_ll8, // url row
		m_ll9, // user+pass row
		
		m_ll10, // scan button row
		m_ll11; // gps button row

	private LinearLayout mLinearLayout_confirmButton;

	private TextView 
		mTitle_type,
		mTitle_mac,
		mTitle_name,
		mTitle_serial,
		
		mTitle_btmac,
		mTitle_ipaddr,
		mTitle_url,
		mTitle_usrpass,
		
		mTitle_scan,
		
		mGps,
		
		mTitle_windowTitle;
	
	private Spinner
		mType;
	private EditText
		mMac,
		mName,
		mSerial,
		mBtmac,
		mIpaddr,
		mUrl,
		mUsr,
		mPass;
	
	/**
	 * Position saved with the node; it is set before any text watcher can fire, because
	 * refreshWidgets reads it unconditionally.
	 */
	private GeoPoint mGpsGeoPoint;

	/**
	 * Negative means a new node (insert); zero or more is the provider row being edited (update).
	 */
	private long rowID;
	private boolean isEditMode = false;
	
	// -----------------------------------------------

	private WakeLock mWakeLock = null;

	// -----------------------------------------------

	private TypePageProp mTypePageProp;
	/**
	 * Spinner positions and type ids are translated only through mTypePageProp, which is built
	 * from the global page type. getSpinnerPosFromType returns -1 for a type with no page, and
	 * every caller checks for that.
	 */
	int getTypeFromCurrentSpinnerPos() {
		return mTypePageProp.getTypeOfPage(mType.getSelectedItemPosition());
	}
	int getTypeFromSpinnerPos(int spinnerPos) {
		return mTypePageProp.getTypeOfPage(spinnerPos);
	}
	int getSpinnerPosFromType(int typeId) {
		return mTypePageProp.getPageOfType(typeId);
	}
	
	// -----------------------------------------------

	IntentIntegrator barcodeObject = new IntentIntegrator(this);
	/**
	 * Holds the fields of the last successful Decode, which processUPCResult then reads through
	 * its getters.
	 */
	BarcodeDecoder decoder = new BarcodeDecoder();

	// -----------------------------------------------

	private OnItemSelectedListener onSpinnerListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Changing the type changes which rows are shown and validated, so the whole form is
			// refreshed, without toasts.
			refreshWidgets(false);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			refreshWidgets(false);
		}
	};

	private TextWatcher refreshTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Fires after each accepted edit of any watched field, including programmatic setText
		// calls from fillData and processUPCResult.
		public void afterTextChanged(Editable s) {
			refreshWidgets(false);
		}
	};

	// -----------------------------------------------
	
	private boolean refreshWidgets(boolean toastErrorsFlag) {
		// Shows the position to three decimals, e.g. latitude 45.50123 is shown as "Lat: 45.501".
		String gpsMsgStr = "Lat: " + String.format("%.3f", mGpsGeoPoint.getLatitude()) + "\nLng: " + String.format("%.3f", mGpsGeoPoint.getLongitude());
		mGps.setText(gpsMsgStr);
		// --------
		boolean isOK;
		boolean ret = true;
		
		// Verify mac address
		isOK = mMac.getText().toString().matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
		NwkMisc.setTextViewColor(this, mMac, false, isOK);
		NwkMisc.setTextViewColor(this, mTitle_mac, true, isOK);
		if(!isOK) {
			ret = false;
			if(toastErrorsFlag) Toast.makeText(this, getResources().getString(R.string.nodedetail_err_maintainfieldmac), Toast.LENGTH_LONG).show();
		}
		
		// Verify nonempty name
		if(mName.getText().toString().length()>0) isOK = true; else isOK=false;
		NwkMisc.setTextViewColor(this, mName, false, isOK);
		NwkMisc.setTextViewColor(this, mTitle_name, true, isOK);
		if(!isOK) {
			ret = false;
			if(toastErrorsFlag) Toast.makeText(this, getResources().getString(R.string.nodedetail_err_maintainfieldname), Toast.LENGTH_LONG).show();
		}
		
		// Serial has no requirements
		isOK = true;
		NwkMisc.setTextViewColor(this, mSerial, false, isOK);
		NwkMisc.setTextViewColor(this, mTitle_serial, true, isOK);
		if(!isOK) {
			ret = false;
			if(toastErrorsFlag) Toast.makeText(this, getResources().getString(R.string.nodedetail_err_maintainfieldserial), Toast.LENGTH_LONG).show();
		}
		
		// --------
		
		int tmpType = getTypeFromCurrentSpinnerPos();
		
		// Hide the bt mac address field if the type does not use it
		if(Type.useBtmacField(tmpType)) {
			// VISIBLE/INVISIBLE rather than GONE keeps the row's space in the layout, so the form
			// does not shift when the type changes.
			mBtmac.setVisibility(EditText.VISIBLE);
			mTitle_btmac.setVisibility(EditText.VISIBLE);
			m_fl6.setVisibility(EditText.VISIBLE);
			// Requires six colon-separated pairs of hex digits, e.g. "00:1A:7D:DA:71:13"; a hidden
			// BT MAC always counts as valid.
			isOK = mBtmac.getText().toString().matches("^[0-9a-fA-F]{2,2}" + "\\:" + "[0-9a-fA-F]{2,2}" + "\\:" + "[0-9a-fA-F]{2,2}" + "\\:" + "[0-9a-fA-F]{2,2}" + "\\:" + "[0-9a-fA-F]{2,2}" + "\\:" + "[0-9a-fA-F]{2,2}");
		} else {
			mBtmac.setVisibility(EditText.INVISIBLE);
			mTitle_btmac.setVisibility(EditText.INVISIBLE);
			m_fl6.setVisibility(EditText.INVISIBLE);
			isOK=true;
		}
		NwkMisc.setTextViewColor(this, mBtmac, false, isOK);
		NwkMisc.setTextViewColor(this, mTitle_btmac, true, isOK);
		if(!isOK) {
			ret = false;
			if(toastErrorsFlag) Toast.makeText(this, getResources().getString(R.string.nodedetail_err_maintainfieldbtmac), Toast.LENGTH_LONG).show();
		}
		
		// --------
		
		// Hide the ip address field if the type does not use it
		if(Type.useCamField(tmpType)) {
			mIpaddr.setVisibility(EditText.VISIBLE);
			mTitle_ipaddr.setVisibility(EditText.VISIBLE);
			m_fl7.setVisibility(EditText.VISIBLE);
			// The IP address is optional: an empty field passes, and only non-empty text must be a
			// full dotted quad.
			if(mIpaddr.getText().toString().length()==0) isOK=true;
			else isOK = mIpaddr.getText().toString().matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
		} else {
			mIpaddr.setVisibility(EditText.INVISIBLE);
			mTitle_ipaddr.setVisibility(EditText.INVISIBLE);
			m_fl7.setVisibility(EditText.INVISIBLE);
			isOK = true;
		}
		NwkMisc.setTextViewColor(this, mIpaddr, false, isOK);
		NwkMisc.setTextViewColor(this, mTitle_ipaddr, true, isOK);
		if(!isOK) {
			ret = false;
			if(toastErrorsFlag) Toast.makeText(this, getResources().getString(R.string.nodedetail_err_maintainfieldip), Toast.LENGTH_LONG).show();
		}
		
		// --------
		
		// Hide the url field if the type does not use it
		if(Type.useCamField(tmpType)) {
			mUrl.setVisibility(EditText.VISIBLE);
			mTitle_url.setVisibility(EditText.VISIBLE);
			m_fl8.setVisibility(EditText.VISIBLE);
			isOK = true; // No requirements when url field is used
		} else {
			mUrl.setVisibility(EditText.INVISIBLE);
			mTitle_url.setVisibility(EditText.INVISIBLE);
			m_fl8.setVisibility(EditText.INVISIBLE);
			isOK = true;
		}
		NwkMisc.setTextViewColor(this, mUrl, false, isOK);
		NwkMisc.setTextViewColor(this, mTitle_url, true, isOK);
		if(!isOK) {
			ret = false;
			if(toastErrorsFlag) Toast.makeText(this, getResources().getString(R.string.nodedetail_err_maintainfieldurl), Toast.LENGTH_LONG).show();
		}
		
		// --------
		
		// Hide the user+pass fields if the type does not use them
		if(Type.useCamField(tmpType)) {
			mUsr.setVisibility(EditText.VISIBLE);
			mPass.setVisibility(EditText.VISIBLE);
			mTitle_usrpass.setVisibility(EditText.VISIBLE);
			m_fl9.setVisibility(EditText.VISIBLE);
			isOK = true; // No requirements when user+pass fields are enabled
		} else {
			mUsr.setVisibility(EditText.INVISIBLE);
			mPass.setVisibility(EditText.INVISIBLE);
			mTitle_usrpass.setVisibility(EditText.INVISIBLE);
			m_fl9.setVisibility(EditText.INVISIBLE);
			isOK = true;
		}
		NwkMisc.setTextViewColor(this, mUsr, false, isOK);
		NwkMisc.setTextViewColor(this, mPass, false, isOK);
		NwkMisc.setTextViewColor(this, mTitle_usrpass, true, isOK);
		if(!isOK) {
			ret = false;
			if(toastErrorsFlag) Toast.makeText(this, getResources().getString(R.string.nodedetail_err_maintainfieldusrpass), Toast.LENGTH_LONG).show();
		}
		
		// --------
		
		return ret;
	}

	// -----------------------------------------------

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call at the end of onCreate.
		unregisterReceiver(internalBarcodeReceiver);
		super.onDestroy();
		
		// Unregister debug server view
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(
				findViewById(android.R.id.content).getRootView(), 
				getClass().getSimpleName()));
		
		// Releases the screen lock taken in onCreate only if it is still held, so release is never
		// called on a lock that is not held.
		if(mWakeLock.isHeld()) mWakeLock.release();
	}

	// -----------------------------------------------

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Screen wake lock, held while the activity lives
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on (dimmed) while this activity exists; ON_AFTER_RELEASE resets the
		// user-activity timer when the lock is released in onDestroy.
		mWakeLock = pm.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE 
				, TAG
				);
		if(!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		
		// Must exist before the spinner adapter and any refresh, since every spinner-position and
		// type conversion goes through it.
		mTypePageProp = new Type.TypePageProp(NwkGlobals.getPageType());
		
		setContentView(R.layout.nodes_list_edit);

		// Register debug server view
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(
				findViewById(android.R.id.content).getRootView(), 
				getClass().getSimpleName()));
		
		Window window = this.getWindow();
		window.setFormat(PixelFormat.RGBA_8888);

		m_fl2 = (FrameLayout) findViewById(R.id.nodes_list_edit_fl2);
		m_fl3 = (FrameLayout) findViewById(R.id.nodes_list_edit_fl3);
		m_fl4 = (FrameLayout) findViewById(R.id.nodes_list_edit_fl4);
		
		m_fl6 = (FrameLayout) findViewById(R.id.nodes_list_edit_fl6);
		m_fl7 = (FrameLayout) findViewById(R.id.nodes_list_edit_fl7);
		m_fl8 = (FrameLayout) findViewById(R.id.nodes_list_edit_fl8);
		m_fl9 = (FrameLayout) findViewById(R.id.nodes_list_edit_fl9);

		mLinearLayout_confirmButton = (LinearLayout) findViewById(R.id.nodes_list_ll_confirmbutton);
		m_ll1 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll1);
		m_ll2 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll2);
		m_ll3 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll3);
		m_ll4 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll4);
		
		m_ll6 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll6);
		m_ll7 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll7);
		m_ll8 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll8);
		m_ll9 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll9);
		
		m_ll10 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll10);
		m_ll11 = (LinearLayout) findViewById(R.id.nodes_list_edit_ll11);

		m_rl2 = (RelativeLayout) findViewById(R.id.nodes_list_edit_rl2);
		m_rl3 = (RelativeLayout) findViewById(R.id.nodes_list_edit_rl3);
		m_rl4 = (RelativeLayout) findViewById(R.id.nodes_list_edit_rl4);
		
		m_rl6 = (RelativeLayout) findViewById(R.id.nodes_list_edit_rl6);
		m_rl7 = (RelativeLayout) findViewById(R.id.nodes_list_edit_rl7);
		m_rl8 = (RelativeLayout) findViewById(R.id.nodes_list_edit_rl8);
		m_rl9 = (RelativeLayout) findViewById(R.id.nodes_list_edit_rl9);

		mTitle_windowTitle = (TextView) findViewById(R.id.nodes_list_edit_windowtitle);

		mTitle_type = (TextView) findViewById(R.id.nodes_list_edit_title_type);
		mTitle_mac = (TextView) m_rl3.findViewById(R.id.nodes_list_edit_title_mac);
		mTitle_name = (TextView) m_rl2.findViewById(R.id.nodes_list_edit_title_name);
		mTitle_serial = (TextView) m_rl4.findViewById(R.id.nodes_list_edit_title_serial);
		
		mTitle_btmac = (TextView) m_rl6.findViewById(R.id.nodes_list_edit_title_btmac);
		mTitle_ipaddr = (TextView) m_rl7.findViewById(R.id.nodes_list_edit_title_ipaddr);
		mTitle_url = (TextView) m_rl8.findViewById(R.id.nodes_list_edit_title_url);
		mTitle_usrpass = (TextView) m_rl9.findViewById(R.id.nodes_list_edit_title_usrpass);
		
		mTitle_scan = (TextView) m_ll10.findViewById(R.id.nodes_list_edit_title_scan);

		mType = (Spinner) findViewById(R.id.nodes_list_edit_type);
		mMac = (EditText) m_ll3.findViewById(R.id.nodes_list_edit_mac);
		mName = (EditText) m_ll2.findViewById(R.id.nodes_list_edit_name);
		mSerial = (EditText) m_ll4.findViewById(R.id.nodes_list_edit_serial);
		
		mBtmac = (EditText) m_ll6.findViewById(R.id.nodes_list_edit_btmac);
		mIpaddr = (EditText) m_ll7.findViewById(R.id.nodes_list_edit_ipaddr);
		mUrl = (EditText) m_ll8.findViewById(R.id.nodes_list_edit_url);
		mUsr = (EditText) m_ll9.findViewById(R.id.nodes_list_edit_usr);
		mPass = (EditText) m_ll9.findViewById(R.id.nodes_list_edit_pass);
		
		mGps = (TextView) m_ll11.findViewById(R.id.nodes_list_edit_gps);

		Button barcodeButton = (Button) m_ll10.findViewById(R.id.nodes_list_edit_button_barcode);

		Button gpsButton = (Button) m_ll11.findViewById(R.id.nodes_list_edit_gps_button);
		
		Button confirmButton = (Button) m_ll1.findViewById(R.id.nodes_list_edit_confirmButton);

		Bundle extras = getIntent().getExtras();

		// Initialize on new gps position
		mGpsGeoPoint = new GeoPoint(NwkGlobals.MapConfig.getLastMapCursorPosition());
		
		// ----------------

		// Type spinner
		ArrayAdapter<String> mTypeSpinnerArrayAdapter = 
		new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTypePageProp.getPageStringList(getApplicationContext())) {
			// The default text colour is captured once, from the first drop-down row inflated, and
			// a faded variant with alpha 64 is derived from it. For example, opaque black becomes
			// argb(64,0,0,0).
			private boolean isDefaultColorBackup = false;
			int defaultColor = 0;
			int defaultColorInvalid = 0;
			
            @Override
            public boolean isEnabled(int position){
            	// Entries whose type Type.isValid rejects stay listed but cannot be picked.
            	int tmpType = getTypeFromSpinnerPos(position);
            	boolean enabled = Type.isValid(tmpType);
            	return enabled;
            }
            @Override
            public boolean areAllItemsEnabled() {
                return false; // Make some items unable to be selected..
            }
            @Override
            public View getDropDownView(int position, View convertView,ViewGroup parent) 
            {
                // Reuses the recycled row view when one is supplied and inflates the custom
                // icon-plus-text row only when none is given.
                View v = convertView;
                if(v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.nodes_list_edit_spinner, null);
                }
                ImageView img = (ImageView) v.findViewById(R.id.nodes_list_edit_spinner_icon);
                TextView tv = (TextView) v.findViewById(R.id.nodes_list_edit_spinner_text);
            	int tmpType = getTypeFromSpinnerPos(position);
                img.setImageDrawable(getResources().getDrawable(Type.getDrawableID_OK(tmpType)));
                tv.setText(getItem(position));
                if(!isDefaultColorBackup) {
                	isDefaultColorBackup = true;
                	defaultColor = tv.getTextColors().getDefaultColor();
                	defaultColorInvalid = Color.argb(64, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor));
                }
            	
				// Grey out the types that cannot be selected
				if (Type.isValid(tmpType)) {
                    img.setAlpha(255);
                    tv.setTextColor(defaultColor);
            	}else {
            		// Invalid types are drawn at roughly a quarter opacity, icon and text alike,
            		// so they read as greyed out.
            		img.setAlpha(64);
               		tv.setTextColor(defaultColorInvalid);
            	}
                return v;
            }
		};
		mType.setAdapter(mTypeSpinnerArrayAdapter);
		mType.setOnItemSelectedListener(onSpinnerListener);

		// ----------------

		// MAC: Add validator for ip address
		final InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Deletions have no inserted characters (end == start) and always pass, so the
				// user can clear the field.
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart) + 
							source.subSequence(start, end) + 
							destTxt.substring(dend);
					if (!resultingTxt
							.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
						return "";
					} else {
						// split drops the trailing empty group, so "10." yields just "10" and does
						// not reach Integer.valueOf as an empty string.
						String[] splits = resultingTxt.split("\\.");
						for (int i = 0; i < splits.length; i++) {
							if (Integer.valueOf(splits[i]) > 255) {
								return "";
							}
						}
					}
				}
				// Returning null keeps the edit as typed; returning "" discards the whole
				// insertion, including a paste.
				return null;
			}
		};
		
		// BT MAC: Add validator for bluetooth mac address
		final InputFilter[] btFilters = new InputFilter[1];
		// Accepts only prefixes of six colon-separated hex pairs, such as "AB:C". The remaining
		// groups are parsed as base-16 values, e.g. "AB" gives 171 and "C" gives 12, and each is
		// checked against 255.
		btFilters[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart) + 
							source.subSequence(start, end) + 
							destTxt.substring(dend);
					if (!resultingTxt
							.matches("^[0-9a-fA-F]" +
									"([0-9a-fA-F]" +
									"(\\:([0-9a-fA-F]" +
									"([0-9a-fA-F]" +
									"(\\:([0-9a-fA-F]" +
									"([0-9a-fA-F]" +
									"(\\:([0-9a-fA-F]" +
									"([0-9a-fA-F]" +
									"(\\:([0-9a-fA-F]" +
									"([0-9a-fA-F]" +
									"(\\:([0-9a-fA-F]" +
									"([0-9a-fA-F])?)?)?)?)?)?)?)?)?)?)?)?)?)?)?)?")) {
						return "";
					} else {
						String[] splits = resultingTxt.split("\\:");
						for (int i = 0; i < splits.length; i++) {
							if (Integer.valueOf(splits[i], 16) > 255) {
								return "";
							}
						}
					}
				}
				return null;
			}
		};

		// SERIAL
	    InputFilter serialFilter = new InputFilter() {
	        @Override 
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	            for (int i = start; i < end; i++) { 
	                if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != '-') { 
	                    return "";
	                } 
	            }
	            return null;
	        } 
	    };
	    
		// Name (Nickname)
	    InputFilter xmlCompatFilter = new InputFilter() {
	        @Override 
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	            for (int i = start; i < end; i++) { 
	                if (source.charAt(i)=='&' || source.charAt(i)=='>' || source.charAt(i)=='<') { 
	                    return "";
	                } 
	            }
	            return null;
	        } 
	    };
	    
	    mMac.setFilters(filters);
	    mMac.addTextChangedListener(refreshTextWatcher);
	    
	    mName.setFilters(new InputFilter[]{xmlCompatFilter});
	    mName.addTextChangedListener(refreshTextWatcher);
	    
	    mSerial.setFilters(new InputFilter[]{serialFilter});
	    mSerial.addTextChangedListener(refreshTextWatcher);
	    
	    mBtmac.setFilters(btFilters);
	    mBtmac.addTextChangedListener(refreshTextWatcher);

	    mIpaddr.setFilters(filters);
	    mIpaddr.addTextChangedListener(refreshTextWatcher);

	    mUrl.addTextChangedListener(refreshTextWatcher);

	    mUsr.addTextChangedListener(refreshTextWatcher);

	    mPass.addTextChangedListener(refreshTextWatcher);

	    // ----------------

		mTitle_windowTitle.setText(R.string.str_nodes_list_edit_title_newnode);

		// Selects the first entry, then moves to the type of the node list page currently shown,
		// if that type is valid and has a spinner position.
		if (mType.getCount() > 0) {
			mType.setSelection(0);
			
			// Preselect the type of the current node list page, if it is valid
			final int currentPageTypeIdx = NwkGlobals.nodeList_currentTypeIdx;
			if(Type.isValid(currentPageTypeIdx)) {
				int tmpTypeSpinner = getSpinnerPosFromType(currentPageTypeIdx);
				if(tmpTypeSpinner!=-1) mType.setSelection(tmpTypeSpinner);
			}
		}

		// A restored instance gets its row id back from onSaveInstanceState. Intent extras, when
		// present, still take precedence, and only a non-negative id switches to edit mode and
		// loads the row.
		rowID = (bundle == null) ? -1 : bundle.getLong("_id");
		isEditMode = false;
		
		if (extras != null) {
			rowID = extras.getLong("_id");
			if (rowID >= 0) {
				isEditMode = true;
				fillData(rowID);
			}
		}

		// ----
		
		barcodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanner reports back through ACTION_BARCODERXINTENT, which
				// internalBarcodeReceiver listens for.
				ScanditActivity.startActivity(NwkNodesDetailActivityV2.this, ACTION_BARCODERXINTENT);
			}
		});
		
		// ----
		
		gpsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Take the last map cursor position
				mGpsGeoPoint = new GeoPoint(NwkGlobals.MapConfig.getLastMapCursorPosition());
				refreshWidgets(false);
			}

		});
		
		// ----
		
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The conflict query runs only if the form is valid, because && short-circuits;
				// then the result is set before finishing.
				if (refreshWidgets(true) && verifyNoConflicts()) {
					setResult(RESULT_OK);
					saveStateAndFinishAfterDBCopy();
				}
			}

		});
		
		// An initial pass so the colours and row visibility match the starting type and any loaded
		// data.
		refreshWidgets(false);
		
		// Registered last, after the form exists, since a received scan writes straight into the
		// fields.
		registerReceiver(internalBarcodeReceiver, new IntentFilter(ACTION_BARCODERXINTENT));
	}
	
	// Barcode receiver
	BroadcastReceiver internalBarcodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The helper decides whether this intent carries a scan result and, if so, passes the
			// code to the listener.
			if (ScanditActivity.isReceivingBarcodeResult(intent, ACTION_BARCODERXINTENT, new ScanditActivity.OnReceiveBarcodeResultListener() {
				@Override
				public void onReceive(String upc) {
					processUPCResult(upc);
				}
			})) return;
		}
	};
	
	/**
	 * Fills the form from a scanned code. errorFlag clears only when the code decodes, its type is
	 * valid and that type has a spinner position. Otherwise the toast shows a type-specific
	 * message, or the decoder's own message when decoding itself failed, together with the raw
	 * code. A null code is ignored.
	 */
	private void processUPCResult (String upc) {
		if(upc!=null) {
			boolean errorFlag = true;
			String errorMsg = "";
			if(decoder.Decode(upc,getApplicationContext().getResources()))
			{
				if(Type.isValid(decoder.getNodeType())) {
					int tmpType = decoder.getNodeType();
					int tmpTypeSpinner = getSpinnerPosFromType(tmpType);
				    if(tmpTypeSpinner != -1) {
				    	// The type is selected first, so the rows for that type become visible
				    	// when the refresh triggered by the following setText calls runs.
				    	mType.setSelection(tmpTypeSpinner);
					    mMac.setText(decoder.getMacAddress());
					    mSerial.setText(decoder.getSerialNumber());
					    mBtmac.setText(decoder.getBtMacAddress());
					    
					    mUrl.setText(decoder.getUrl());
					    mUsr.setText(decoder.getUsername());
					    mPass.setText(decoder.getPassword());
					    errorFlag = false;
				    } else {
				    	errorMsg = getResources().getString(R.string.barcodedecode_typenonusable);
				    }
			    } else {
			    	errorMsg = getResources().getString(R.string.barcodedecode_typeinvalid);
				}
			}
			
	        if(errorFlag) {
	        	if(errorMsg.length()==0) errorMsg = decoder.getErrorMessage();
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.toast_upcBarcodeError) + 
						"\n" + errorMsg + "\n" + upc,
						Toast.LENGTH_LONG
						).show();
	        }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// Results for this request code are parsed by IntentIntegrator; a result code of 0
			// (cancelled) is ignored.
			case 49374: // barcode scan request
				if(resultCode != 0) {
	
					IntentResult scanResult = 
						IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				    if (scanResult != null) {
				        // handle scan result
				        String upc =  scanResult.getContents();
				        processUPCResult (upc);
					}
				}
				break;
		}
	}

	// -----------------------------------------------

	private void fillData(long rowID) {
		// Reads the row with this id and copies its columns into the form; if no row matches, the
		// form keeps its new-node defaults apart from the title.
		mTitle_windowTitle.setText(R.string.str_nodes_list_edit_title_editnode);
		
		String[] projection= NwkSensor.projection;

		String where = "_id = " + Long.toString(rowID);
		Cursor cursor = getContentResolver().query(Sensors.CONTENT_URI, projection, where, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// fill data
				
				final int lat = cursor.getInt(cursor.getColumnIndexOrThrow("latitude"));
				final int lon = cursor.getInt(cursor.getColumnIndexOrThrow("longitude"));
				// Latitude and longitude are stored as integer microdegrees, which is how
				// saveState writes them through getLatitudeE6 and getLongitudeE6.
				mGpsGeoPoint = new GeoPoint(lat, lon);

				final int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
				// A stored type that is invalid or has no spinner position leaves the current
				// selection unchanged.
				if(Type.isValid(type)) {
					int tmpTypeSpinner = getSpinnerPosFromType(type);
				    if(tmpTypeSpinner != -1) mType.setSelection(tmpTypeSpinner);
				}

				mMac.setText(cursor.getString(cursor.getColumnIndexOrThrow("mac")));

				mName.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
				mSerial.setText(cursor.getString(cursor.getColumnIndexOrThrow("serialNumber")));
				
				mBtmac.setText(cursor.getString(cursor.getColumnIndexOrThrow("btmac")));
				mIpaddr.setText(cursor.getString(cursor.getColumnIndexOrThrow("ipaddr")));
				mUrl.setText(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				mUsr.setText(cursor.getString(cursor.getColumnIndexOrThrow("user")));
				mPass.setText(cursor.getString(cursor.getColumnIndexOrThrow("pass")));
			}
			cursor.close();
		}
	}
	
	// ----------------

	private boolean verifyNoConflicts() {
		boolean success = true;
		
		String[] projection = NwkSensor.projection;

		String where;
		String[] whereArgs;
		// MAC, serial and BT MAC are compared in the form saveState stores them.
		String mac = mMac.getText().toString();
		// Converts the MAC to the same string form saveState writes, so the comparison matches the
		// stored value.
		if (Mac.getMACInteger(mac) != 0) mac = Mac.getMACString(Mac.getMACInteger(mac));
		// With an empty BT MAC that column is left out of the query, so empty BT MACs on other
		// rows never count as conflicts.
		if (mBtmac.getText().toString().length()==0) { //no bt mac
			where = "(" + "mac" + " = ?) OR (" + "serialNumber" + " = ?)";
			whereArgs = new String[] {
					mac,
					mSerial.getText().toString().toUpperCase()
			};
		} else {
			where = "(" + "mac" + " = ?) OR (" + "serialNumber" + " = ?) OR (" + "btmac" + " = ?)";
			whereArgs = new String[] {
					mac,
					mSerial.getText().toString().toUpperCase(),
					mBtmac.getText().toString().toUpperCase()
			};
		}

		Cursor cursor = getContentResolver().query(Sensors.CONTENT_URI, projection, where, whereArgs, null);
		
		if(!isEditMode) {
			// Add type
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Error
					Toast.makeText(getApplicationContext(), "Node already exists!\nPlease verify MAC, S/N and BT MAC again.", Toast.LENGTH_SHORT).show();
					success = false;
				}
			}
		} else {
			// Modify type
			if (cursor != null) {
				if(cursor.getCount() < 1) {
					success = true;
				} else if(cursor.getCount() > 1) {
					// Error
					Toast.makeText(getApplicationContext(), "Multiple conflicts found!", Toast.LENGTH_SHORT).show();
					success = false;
				} else {
					cursor.moveToFirst();
					final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					// When editing, a single match with another _id means the new values would
					// duplicate a different node.
					if(id!=rowID) {
						// Error..
						Toast.makeText(getApplicationContext(), "Node already exists!\nPlease verify MAC, S/N and BT MAC again.", Toast.LENGTH_SHORT).show();
						success = false;
					}
				}
			}
		}
		cursor.close();
		
		return success;
	}
	
	// -----------------------------------------------

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate from the restored bundle, so an edit survives the activity being
		// recreated.
		outState.putLong("_id", rowID);
	}

	// -----------------------------------------------

	@Override
	protected void onPause() {
		super.onPause();
	}

	// -----------------------------------------------
	
	private void saveStateAndFinishAfterDBCopy() {
		saveState();
		NwkBaseStationActivity.requestSaveDBToDisk(getApplicationContext());
		DatabaseUIThreadSyncer.sendRequestOneTimeFastPollIntent(getApplicationContext());
		finish();
	}

	// -----------------------------------------------

	private void saveState() {
		// A negative rowID means no row exists yet, so the values are inserted; otherwise the row
		// with that id is updated.
		boolean isInsertOperationFlag = false; //Default update/modify
		if (rowID < 0) {
			isInsertOperationFlag = true;
		}

		int typespinnerpos = mType.getSelectedItemPosition();
		// Falls back to the first entry when the spinner has no selection, so the type lookup
		// always gets a valid position.
		if(typespinnerpos==-1) typespinnerpos = 0;
		int tmpType = getTypeFromSpinnerPos(typespinnerpos);
		
		// Clear the fields the type does not use
		if(!Type.useBtmacField(tmpType)) mBtmac.setText("");
		if(!Type.useCamField(tmpType)) {
			mIpaddr.setText("");
			mUrl.setText("");
			mUsr.setText("");
			mPass.setText("");
		}
		
		String mac = mMac.getText().toString();
		String name = mName.getText().toString();
		
		// Serial and BT MAC are stored upper-cased, which verifyNoConflicts relies on when it
		// upper-cases its query arguments.
		String serial = mSerial.getText().toString().toUpperCase();
		
		String btmac = mBtmac.getText().toString();
		if(btmac!=null) btmac = btmac.toUpperCase();
		
		String ipaddr = mIpaddr.getText().toString();
		String url = mUrl.getText().toString();
		String usr = mUsr.getText().toString();
		String pass = mPass.getText().toString();

		int lat = mGpsGeoPoint.getLatitudeE6();
		int lon = mGpsGeoPoint.getLongitudeE6();
		
		// Check mac address
		if(mac.length()==0) return;
		int tmpMacInt = Mac.getMACInteger(mac);
		if(tmpMacInt!=0) {
			mac = Mac.getMACString(tmpMacInt);
			if(mac.length()==0) return;
		}

		ContentValues values = new ContentValues();
		
		// -------- -------- -------- -------- -------- --------
		
		NwkSensorMisc.fillDefaultContentValuesForNewNode(values, tmpType, isInsertOperationFlag);

		BtMisc.updateContentValuesToCurrentUptimeTimetag(values);
		
		// -------- -------- -------- -------- -------- --------
		
		values.put("type", tmpType);
		values.put("mac", mac);
		values.put("name", name);
		values.put("serialNumber", serial);
		
		values.put("btmac", btmac);
		
		values.put("latitude", lat);
		values.put("longitude", lon);

		values.put("ipaddr", ipaddr);
		values.put("url", url);
		values.put("user", usr);
		values.put("pass", pass);

		if (isInsertOperationFlag) {
			// The id parsed from the returned URI is kept so the change notification below refers
			// to the new row.
			Uri myRowUri = getContentResolver().insert(Sensors.CONTENT_URI, values);
			NwkNodesActivityV3.ExpandDefaultGroup(tmpType, this);
			if (myRowUri != null)
				rowID = ContentUris.parseId(myRowUri);
		} else {
			String where = "_id" + " = " + Long.toString(rowID);
			getContentResolver().update(Sensors.CONTENT_URI, values, where, null);
		}
		
		// Notify that the node changed
		OnlineSharedFolderDBRC.sendSpecialActionIntent(getApplicationContext(), rowID, 2, values);
	}
}
