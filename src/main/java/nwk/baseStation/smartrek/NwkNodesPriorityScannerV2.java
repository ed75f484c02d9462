/*
 * Finds sensor rows that have gone too long without a refresh and marks them for the gateway by
 * giving them priority 1 and processed 0. scan walks one cursor per expected page, decodes each
 * row into a node to read its refresh delays, and compares the row's timetag with one uptime
 * reading taken before the loop. Matching row ids are gathered, then updated in one statement on a
 * background thread. setWholeDBToCurrentTimestamp writes the BtMisc timetag values to every sensor
 * row at once.
 */
package nwk.baseStation.smartrek;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import nwk.baseStation.smartrek.bluetoothLink.BtMisc;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNode;

/**
 * Class that figures out which sensor node rows
 * need to be processed by gateway first.
 *
 */
public class NwkNodesPriorityScannerV2 {

	public static final boolean DEBUG = true;

	public static final String TAG = "NwkNodesPriorityScanner";

	/**
	 * Holds the result of scan; on any early return the flag keeps its default of false.
	 */
	public static class ScanReport {
		boolean mUseFastPollingMode = false;
	}


	/**
	 * The selection and its arguments are null, so the update applies to every row of the sensors
	 * table.
	 */
	public static void setWholeDBToCurrentTimestamp(ContentResolver contentResolver){
		ContentValues values = new ContentValues();
		BtMisc.updateContentValuesToCurrentUptimeTimetag(values);

		contentResolver.update(
				NwkSensor.Sensors.CONTENT_URI,
				values,
				null,
				null);
	}

	public static ScanReport scan(
			final Context context,
			Cursor todaysCursors[], final ContentResolver contentResolver,
			NwkSensor.Constants.Type.TypePageProp tmpTypePageProp)
	{
		ScanReport ret = new ScanReport();


		if(tmpTypePageProp == null) return ret;

		final int numPagesExpected = tmpTypePageProp.getPageCount();

		if (DEBUG) {
			Log.d(TAG, "in scanCursors: num pages expected: " + numPagesExpected);
		}

		// Each expected page needs a slot in the array; a shorter array ends the scan with the
		// default report, while null slots are only skipped inside the loop.
		if (todaysCursors == null || todaysCursors.length < numPagesExpected) {
			return ret;
		}

		if (contentResolver == null) {
			return ret;
		}

		boolean useFastPollingMode = false;

		// Loop through all nodes, across all pages.
		// The goal of this loop is to determine which sensor nodes require refreshing/polling
		// from the gateway. The gateway will only grab the data from the nodes that are marked with higher priority.
		ArrayList<Long> tmpPrioritizeRowList = new ArrayList<Long>();
		// One reading is shared by every row, so all rows are compared against the same instant.
		long currentTimestamp = SystemClock.uptimeMillis();
		for(
				int pageID = 0;
				pageID < numPagesExpected;
				pageID = pageID + 1) {
			int typeID = tmpTypePageProp.getTypeOfPage(pageID);
			Cursor cursor = todaysCursors[pageID];

			if(cursor != null) {
				if (cursor.moveToFirst()) {
					do {


						int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

						// A mismatch is only logged; the node is still built from the row's own
						// type.
						if(type != typeID)
						{
							if (DEBUG) {
								Log.w(TAG, new StringBuffer().append("typeID mismatch with expected type in pageID = ").append(pageID).toString());
							}
						}




						// Rows whose type gives no node are skipped.
						NwkNode node = NwkSensor.Constants.Type.createNode(type);

						if(node != null){

							node.decodeConfigString(cursor.getString(cursor.getColumnIndexOrThrow("configuration")));
							node.decodeDataString(cursor.getString(cursor.getColumnIndexOrThrow("data")));


							long maxRefreshDelayMsec = node.getMaxRefreshDelayMsec();


							// The report flag is set for any fast-polling node, even one that does
							// not need a refresh.
							if(node.isFastPollingEnabled()){
								useFastPollingMode = true;

								maxRefreshDelayMsec = node.getMaxRefreshDelayMsec_FastPolling();
							}

							long errorRefreshDelayThresholdMsec = node.getErrorRefreshDelayThresholdMsec();

							// A positive error threshold lets a row reach the timetag read, but
							// only the max delay can add it to the list.
							if((maxRefreshDelayMsec > 0) || (errorRefreshDelayThresholdMsec > 0)) {

								long timestamp = BtMisc.getTimetagFromCursor(cursor);

								// Example: current 50000 and timetag 20000 give a diff of 30000,
								// so with a max delay of 10000 the row is due.
								long diffTimestamp = currentTimestamp - timestamp;

								if((maxRefreshDelayMsec > 0) && (diffTimestamp > maxRefreshDelayMsec)) {

									String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));

									if (DEBUG) {
										Log.d(TAG, new StringBuffer().append("mac = ").append(mac).append(";maxRefreshDelayMsec = ")
												.append(maxRefreshDelayMsec).append("; diff = ").append(diffTimestamp).toString());
									}

									if (DEBUG) Log.d(TAG, "Needs refresh... Checking processed flag...");

									int processed;
									int currentPriority;

									processed = cursor.getInt(cursor.getColumnIndexOrThrow("processed"));
									currentPriority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));

									if (DEBUG) Log.d(TAG, new StringBuffer().append("Processed = ").append(processed).toString());

									// 1 = high priority; processed 0 = NONE, 128 = DONE
									if (currentPriority < 1) {
										if ((processed == 0) ||
												(processed == 128)) {

											if (DEBUG)
												Log.d(TAG, "Processed flag == NONE or DONE");

											long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

											tmpPrioritizeRowList.add(rowId);
										} else {
											if (DEBUG)
												Log.d(TAG, "Processed flag indicates nodes is already starting to be processed by gtw.");
										}
									} else {
										if (DEBUG) Log.d(TAG, "Priority already high enough. Skipping...");
									}
								}
							}
					  }
					} while (cursor.moveToNext());
				}
			}
		}


		// Raise the priority of the database rows that need refreshing.
		if(tmpPrioritizeRowList.size() > 0){


			// Reset the processed flag and set high priority for those rows.
			final ContentValues values = new ContentValues();

			values.put("processed", 0);
			values.put("priority", 1);


			// One clause covers every collected id, so all rows change in a single update.
			final String where = BtMisc.getQueryIdClause(tmpPrioritizeRowList);

			if(DEBUG){
				Log.d(TAG, new StringBuffer().append("Prioritizing nodes with where clause: ").append(where).toString());
			}

			// The update runs on its own thread, so scan can return its report before the rows are
			// written.
			Thread helperThread = new Thread(new Runnable() {
				@Override
				public void run() {
					contentResolver.update(
							NwkSensor.Sensors.CONTENT_URI,
							values,
							where,
							null);
				}
			});

			helperThread.start();


		}else{
			if(DEBUG){

				Log.d(TAG, "No prioritization needed.");

			}
		}

		// Copies the flag into the report only after every page has been scanned.
		ret.mUseFastPollingMode = useFastPollingMode;

		return ret;
	}



}
