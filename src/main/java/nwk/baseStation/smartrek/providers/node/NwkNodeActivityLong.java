package nwk.baseStation.smartrek.providers.node;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import java.util.ArrayList;

import nwk.baseStation.smartrek.NwkConfigActivity;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.OnlineSharedFolderDBRC;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.bluetoothLink.BluetoothTaskState_LongNode;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.programmer.NodeProgrammerFrontEnd;
import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Base of the long range node screens: the maintenance menu (reset the node, check its firmware,
 * refresh its online log files) and the zero calibration steps the screens share.
 */
public class NwkNodeActivityLong extends NwkNodeActivity {
	public final static String TAG = "NwkNodeActivityLong";

	/**
	 * Maintenance menu: reset the node, check for firmware updates and, while the online folder
	 * can be refreshed and a network is up, refresh this node's log files.
	 */
	public void genericMaintenanceMenuDialog() {
		final ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.menu_nwknodeactivitylong_generic_resetnode));
		items.add(getString(R.string.menu_nwknodeactivitylong_generic_selectfirmware));
		if (NwkConfigActivity.refreshFolderEnabled && NwkGlobals.isNetworkOrWifiAvailable(getApplicationContext()))
			items.add(getString(R.string.menu_nwknodeactivitylong_generic_updatelogfiles));
		new Builder(this).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final int macInt = NwkSensor.Constants.Mac.getMACInteger(mMac);
				if (which == 0) {
					NodeProgrammerFrontEnd.setResetNodeIntent(getApplicationContext(), mTypeID, macInt);
				} else if (which == 1) {
					NwkDialog.Dlg_StdYesNo(NwkNodeActivityLong.this, R.drawable.null_drawable,
							R.string.dlg_nodeprogrammer_checkfirmwareupdates_title,
							getString(R.string.dlg_nodeprogrammer_checkfirmwareupdates), new Runnable() {
								@Override
								public void run() {
									if (NwkSensor.Constants.Mac.isMACIntValid(macInt))
										NodeProgrammerFrontEnd.sendReadPropertiesIntent(getApplicationContext(), mTypeID, macInt);
								}
							}, null);
				} else if (which == 2) {
					NwkGlobals.OnlineFolder.getConfig().setMustRefreshLogFolderNow(true);
					NwkGlobals.OnlineFolder.getConfig().setLogFolderMacInt(macInt);
					getApplicationContext().sendBroadcast(new Intent(OnlineSharedFolderDBRC.ACTION_REFRESHLOGFOLDERNOW_DESABLED));
				}
			}
		}).create().show();
	}

	/**
	 * A zero calibration needs a node that answers: its row holds no error status and its link is
	 * normal. Otherwise it says so, unless needSilence.
	 */
	boolean calibAvailable(Cursor c, NwkNode node, Context context, boolean needSilence) {
		boolean ok = node != null && node.getSpecialStatus() == 0;
		if (ok && (c.isBeforeFirst() || c.isAfterLast())) ok = c.moveToFirst();
		if (ok) {
			String status = c.getString(c.getColumnIndexOrThrow("status"));
			ok = status == null || NwkSensor.Constants.Status.fetchStatus(status) != 2;
		}
		if (!ok && !needSilence)
			Toast.makeText(context, R.string.dlg_calib_notavailable, Toast.LENGTH_LONG).show();
		return ok;
	}

	/** Menu "set zero": when the node can be calibrated, zeroes it on its current reading. */
	public void prepareConfigCalibZero() {
		if (mCursor != null && calibAvailable(mCursor, mNode, this, false)) setConfigCalibZero(true, 0);
	}

	/**
	 * Zeroes the node: on its current reading when ask (confirming a large offset first), else on
	 * defaultRaw. Each screen does it for its own node type.
	 */
	void setConfigCalibZero(boolean ask, double defaultRaw) {
	}

	/**
	 * Asks the radio link for fast polling, as a person working at a node screen does, so a
	 * node in a guided step (calibration) is heard from often.
	 */
	void sendEmulateUserInteractionIntent(Context context) {
		context.sendBroadcast(new Intent(BluetoothTaskState_LongNode.ACTION_SETFASTPOLLINGMODE).setPackage(context.getPackageName()));
	}
}
