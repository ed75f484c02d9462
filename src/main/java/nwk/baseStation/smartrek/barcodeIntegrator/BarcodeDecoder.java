/*
 * Parses a label's key=value text into node fields, checks each one, and turns the first failure
 * into a localized message. Decode resets every field, runs decodeFields, which returns 0 or a
 * string resource id, then checks the two required keys. After a failure, fields parsed before the
 * bad one keep their values, so check Decode's result before reading the getters.
 */
package nwk.baseStation.smartrek.barcodeIntegrator;

import android.content.res.Resources;

import nwk.baseStation.smartrek.R;

/**
 * Decodes the text of a node's label barcode: "key=value" fields joined by ';', with the keys
 * type (node type id), mac (a.b.c.d), sn (serial number), bt (Bluetooth MAC XX:XX:XX:XX:XX:XX),
 * url, user and pass. type and mac are required. Example: "type=3;mac=10.0.0.7;sn=AB-123".
 */
public class BarcodeDecoder {
	public final static String TAG = "BarcodeDecoder";

	private int mType;
	private String mMac, mSerial, mBtMac, mUrl, mUser, mPass, mError;

	public BarcodeDecoder() {
		clear();
	}

	private void clear() {
		// -1 marks the type as absent, since a valid type is 0 to 9999. Empty strings mark the
		// text fields as absent.
		mType = -1;
		mMac = mSerial = mBtMac = mUrl = mUser = mPass = mError = "";
	}

	/** False on a bad code, with the reason in getErrorMessage(). */
	public boolean Decode(String code, Resources res) {
		clear();
		int err = decodeFields(code == null ? "" : code.trim());
		// Missing type or mac is reported only when every field parsed, so a format error takes
		// precedence.
		if (err == 0 && (mType < 0 || mMac.length() == 0))
			err = R.string.barcodedecode_err_missing;
		if (err != 0) {
			mError = res.getString(err);
			return false;
		}
		return true;
	}

	private int decodeFields(String code) {
		if (code.length() == 0)
			return R.string.barcodedecode_err_empty;
		for (String field : code.split(";")) {
			int eq = field.indexOf('=');
			// eq <= 0 rejects both a field without '=' and one with an empty key, such as "=5".
			if (eq <= 0)
				return R.string.barcodedecode_err_format;
			// Keys are trimmed and case-insensitive. A repeated key overwrites the earlier value.
			String key = field.substring(0, eq).trim().toLowerCase();
			String val = field.substring(eq + 1).trim();
			if (key.equals("type")) {
				if (!val.matches("\\d{1,4}"))
					return R.string.barcodedecode_err_type;
				// At most four digits, so parseInt cannot overflow.
				mType = Integer.parseInt(val);
			} else if (key.equals("mac")) {
				if (!val.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
					return R.string.barcodedecode_err_mac;
				for (String octet : val.split("\\."))
					if (Integer.parseInt(octet) > 255)
						return R.string.barcodedecode_err_mac;
				mMac = val;
			} else if (key.equals("bt")) {
				if (!val.matches("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}"))
					return R.string.barcodedecode_err_btmac;
				mBtMac = val.toUpperCase();
			} else if (key.equals("sn")) {
				mSerial = val;
			} else if (key.equals("url")) {
				mUrl = val;
			} else if (key.equals("user")) {
				mUser = val;
			} else if (key.equals("pass")) {
				mPass = val;
			} else {
				return R.string.barcodedecode_err_format;
			}
		}
		return 0;
	}

	public int getNodeType() {
		return mType;
	}

	public String getMacAddress() {
		return mMac;
	}

	public String getSerialNumber() {
		return mSerial;
	}

	public String getBtMacAddress() {
		return mBtMac;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getUsername() {
		return mUser;
	}

	public String getPassword() {
		return mPass;
	}

	public String getErrorMessage() {
		return mError;
	}
}
