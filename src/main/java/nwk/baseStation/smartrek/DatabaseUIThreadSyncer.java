package nwk.baseStation.smartrek;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Polls the node store off the UI thread. Each poll marks stale rows for priority polling
 * (NwkNodesPriorityScannerV2), updates the node events report (NwkNodesEventsV3, handed on through
 * NwkNodesEventsListenersV3) and delivers a package of cursors to the listeners on the UI thread.
 * The cursors are closed once every listener had the package.
 */
public class DatabaseUIThreadSyncer {
	public final static String TAG = "DatabaseUIThreadSyncer";
	public final static String ACTION_FASTPOLL = "nwk.baseStation.smartrek.DatabaseUIThreadSyncer.ACTION_FASTPOLL";
	public final static long POLL_PERIOD_MSEC = 2000;
	public final static long POLL_PERIOD_FASTPOLLING_MSEC = 500;

	public interface OnDBPackageReceivedListener {
		void onReceivedDBPackage(DBPackage pk);

		void onDestroy();
	}

	/** Rows of one poll: a cursor per type, one over all rows and the rows as values (taken once). */
	public static class DBPackage {
		public final Map<Integer, Cursor> mTypeToCursorMap = new HashMap<Integer, Cursor>();
		public Cursor mCursorAll = null;
		private List<ContentValues> mContentValuesListCache = null;

		public synchronized List<ContentValues> popContentValuesListCache() {
			List<ContentValues> ret = mContentValuesListCache;
			mContentValuesListCache = null;
			return ret;
		}

		void close() {
			for (Cursor cursor : mTypeToCursorMap.values())
				cursor.close();
			if (mCursorAll != null)
				mCursorAll.close();
		}
	}

	public static class SystemStatus {
		private final String mRawStatus;

		public SystemStatus(String rawStatus) {
			mRawStatus = rawStatus;
		}

		public String getRawStatus() {
			return mRawStatus;
		}
	}

	/** One node row as the events tracker reads it. */
	public static class ContentValueWithGroup {
		public long rowId;
		public String strStatus;
		public int type;
		public List<String> groups;
		public ContentValues values;
	}

	private final List<OnDBPackageReceivedListener> mListeners = new CopyOnWriteArrayList<OnDBPackageReceivedListener>();
	private final NwkNodesEventsListenersV3 mEventsListeners = new NwkNodesEventsListenersV3();
	private Handler mUIHandler = null;
	private Object mOwner = null;
	private Context mContext = null;
	private NwkNodesEventsV3 mEvents = null;
	private HandlerThread mThread = null;
	private DBPackage mDeliveredPackage = null;
	private Handler mWorker = null;
	private long mPeriodMsec = POLL_PERIOD_MSEC;

	private final BroadcastReceiver mFastPollReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			requestPoll();
		}
	};

	private final Runnable mPoll = new Runnable() {
		public void run() {
			mWorker.removeCallbacks(this);
			poll();
			mWorker.postDelayed(this, mPeriodMsec);
		}
	};

	/** Asks the syncer for a poll now, instead of at the end of its period. */
	public static void sendRequestOneTimeFastPollIntent(Context ctx) {
		ctx.sendBroadcast(new Intent(ACTION_FASTPOLL).setPackage(ctx.getPackageName()));
	}

	/** (Re)starts polling for the owner (the main screen); the listeners of an earlier start are dropped. */
	public synchronized void start(Context owner) {
		stop(mOwner);
		mListeners.clear();
		mOwner = owner;
		mContext = owner.getApplicationContext();
		mUIHandler = new Handler(Looper.getMainLooper());
		mEvents = new NwkNodesEventsV3(NwkGlobals.getPageType(), mContext);
		mEventsListeners.swapReport(null);
		mThread = new HandlerThread(TAG);
		mThread.start();
		mWorker = new Handler(mThread.getLooper());
		NwkMisc.registerReceiver(mContext, mFastPollReceiver, new IntentFilter(ACTION_FASTPOLL));
		requestPoll();
	}

	/** Stops polling, unless another owner has started it since. */
	public synchronized void stop(Object owner) {
		if (mThread == null || owner != mOwner)
			return;
		try {
			mContext.unregisterReceiver(mFastPollReceiver);
		} catch (IllegalArgumentException e) {
			// the context of the earlier start is gone, and its receivers with it
		}
		mThread.quit();
		try {
			// a poll under way ends before stop returns: none reads the store afterwards
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mThread = null;
		for (OnDBPackageReceivedListener listener : mListeners)
			listener.onDestroy();
		if (mDeliveredPackage != null)
			mDeliveredPackage.close();
		mDeliveredPackage = null;
	}

	private synchronized void requestPoll() {
		if (mWorker != null && mThread != null)
			mWorker.post(mPoll);
	}

	public void addOnDBPackageReceivedListener(OnDBPackageReceivedListener listener) {
		if (listener != null && !mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeOnDBPackageReceivedListener(OnDBPackageReceivedListener listener) {
		mListeners.remove(listener);
	}

	/** The hub that hands each events report on; its report is the latest one. */
	public NwkNodesEventsListenersV3 getNodesEventsListeners() {
		return mEventsListeners;
	}

	private void poll() {
		final Context ctx = mContext;
		ContentResolver cr = ctx.getContentResolver();
		NwkSensor.Constants.Type.TypePageProp typePageProp = new NwkSensor.Constants.Type.TypePageProp(NwkGlobals.getPageType());
		final DBPackage pk = new DBPackage();
		Cursor[] cursors = new Cursor[typePageProp.getPageCount()];
		for (int i = 0; i < cursors.length; i++) {
			int type = typePageProp.getTypeOfPage(i);
			cursors[i] = cr.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, "type = ?", new String[] { String.valueOf(type) }, null);
			if (cursors[i] != null)
				pk.mTypeToCursorMap.put(type, cursors[i]);
		}
		NwkNodesPriorityScannerV2.ScanReport scanReport = NwkNodesPriorityScannerV2.scan(ctx, cursors, cr, typePageProp);
		mPeriodMsec = scanReport.mUseFastPollingMode ? POLL_PERIOD_FASTPOLLING_MSEC : POLL_PERIOD_MSEC;

		pk.mCursorAll = cr.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, null, null, null);
		List<ContentValues> rows = GroupingStrategy.readRows(pk.mCursorAll);
		List<ContentValueWithGroup> nodeReport = new ArrayList<ContentValueWithGroup>();
		for (ContentValues values : rows) {
			ContentValueWithGroup item = new ContentValueWithGroup();
			item.rowId = values.getAsLong("_id");
			item.strStatus = values.getAsString("status");
			item.type = values.getAsInteger("type");
			item.groups = GroupingStrategy.getNodeGroups(values);
			item.values = values;
			nodeReport.add(item);
		}
		pk.mContentValuesListCache = new ArrayList<ContentValues>(rows);
		final NwkNodesEventsV3.NodesEventsReport report = mEvents.scanCursors(ctx, nodeReport, NwkGlobals.getPrincipalNodeRowId(),
				new SystemStatus(NwkSensor.Constants.Status.constructRawStatus(0, R.string.ok)));

		final Thread pollThread = Thread.currentThread();
		mUIHandler.post(new Runnable() {
			public void run() {
				synchronized (DatabaseUIThreadSyncer.this) {
					if (mThread != pollThread) {
						pk.close();
						return;
					}
					mEventsListeners.swapReport(report);
					for (OnDBPackageReceivedListener listener : mListeners)
						listener.onReceivedDBPackage(pk);
					// listeners may keep the package's cursors (the map copies mCursorAll later): they stay open until
					// the next package replaces them
					if (mDeliveredPackage != null)
						mDeliveredPackage.close();
					mDeliveredPackage = pk;
				}
			}
		});
	}
}
