package nwk.baseStation.smartrek.providers.node;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nwk.baseStation.smartrek.CustomAsyncTask;

/**
 * The node log: every reading of a node, as the records its model encodes (encodeDataLog), kept
 * per node in files/nodelog/MAC.log, each record preceded by its length (4 bytes).
 */
public class NwkNodeLog {
	public final static String TAG = "NwkNodeLog";
	public final static String DIR = "nodelog";

	static final ExecutorService sWriter = Executors.newSingleThreadExecutor();

	public static File getLogFile(Context c, int macInt) {
		return new File(new File(c.getFilesDir(), DIR), (macInt & 0xFFFFFFFFL) + ".log");
	}

	/** Appends the node's reading, stamped tstamp (ms), to its log on a writer thread. */
	public static void saveEndNodeLogDiskAsync(Context c, long tstamp, int macInt, NwkNode node) {
		final byte[] record = node.encodeDataLog(tstamp);
		if (record == null) return;
		final File file = getLogFile(c.getApplicationContext(), macInt);
		sWriter.execute(new Runnable() {
			public void run() {
				file.getParentFile().mkdirs();
				try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
					out.writeInt(record.length);
					out.write(record);
				} catch (IOException e) {
					Log.e(TAG, "node log write failed: " + file, e);
				}
			}
		});
	}

	/** the time (ms) a record was stamped with: its first 8 bytes, high byte first */
	public static long getRecordTimestamp(byte[] record) {
		long tstamp = 0;
		for (int i = 0; i < 8; i++) tstamp = (tstamp << 8) | (record[i] & 0xFF);
		return tstamp;
	}

	/** what to read back: the records of one node between two times */
	public static class LoadEndNodeParams {
		public final static int VERSION = 1;

		final int mVersion;
		final int mMacInt;
		final long mTstampStart;
		final long mTstampEnd;
		final int mMaxSize;
		final long mMinTimestampInterval;

		/**
		 * @param version record format (VERSION)
		 * @param maxSize the most record bytes kept (the latest records are kept)
		 * @param minTimestampInterval a record closer than this (ms) to the last one kept is skipped
		 */
		public LoadEndNodeParams(int version, int macInt, long tstampStart, long tstampEnd, int maxSize, long minTimestampInterval) {
			mVersion = version;
			mMacInt = macInt;
			mTstampStart = tstampStart;
			mTstampEnd = tstampEnd;
			mMaxSize = maxSize;
			mMinTimestampInterval = minTimestampInterval;
		}
	}

	/**
	 * The node's records stamped between the two times, oldest first: an empty list when it has
	 * none, null for an unknown format or a read error.
	 */
	public static List<byte[]> loadEndNode(Context c, LoadEndNodeParams p) {
		if (p.mVersion != LoadEndNodeParams.VERSION) return null;
		try {
			sWriter.submit(new Runnable() { public void run() { } }).get();
		} catch (Exception e) {
			return null;
		}
		LinkedList<byte[]> ret = new LinkedList<>();
		File file = getLogFile(c.getApplicationContext(), p.mMacInt);
		if (!file.exists()) return ret;
		long size = 0;
		long lastKept = Long.MIN_VALUE;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			while (in.available() > 0) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				if (record.length < 8) continue;
				long tstamp = getRecordTimestamp(record);
				if (tstamp < p.mTstampStart || tstamp > p.mTstampEnd) continue;
				if (lastKept != Long.MIN_VALUE && tstamp - lastKept < p.mMinTimestampInterval) continue;
				lastKept = tstamp;
				ret.add(record);
				size += record.length;
				while (size > p.mMaxSize && !ret.isEmpty()) size -= ret.removeFirst().length;
			}
		} catch (IOException e) {
			Log.e(TAG, "node log read failed: " + file, e);
			return null;
		}
		return ret;
	}

	/** loads the records in the background and hands them to the listener on the UI thread */
	public static class LoadEndNodeAsyncTask extends CustomAsyncTask<LoadEndNodeParams, Void, List<byte[]>> {
		public interface OnFinishListener {
			void onListUpdate(List<byte[]> list);
		}

		final Context mContext;
		final String mName;
		final OnFinishListener mListener;

		/** name: a label for the log */
		public LoadEndNodeAsyncTask(Context c, String name, OnFinishListener listener) {
			mContext = c.getApplicationContext();
			mName = name;
			mListener = listener;
		}

		@Override
		protected List<byte[]> doInBackground(LoadEndNodeParams... params) {
			Log.d(TAG, "loading node log " + mName);
			return (params.length == 1) ? loadEndNode(mContext, params[0]) : null;
		}

		@Override
		protected void onPostExecute(List<byte[]> list) {
			if (mListener != null) mListener.onListUpdate(list);
		}
	}
}
