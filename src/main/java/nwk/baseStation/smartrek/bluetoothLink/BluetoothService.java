/*
 * Keeps one worker thread per configured link to a sensor node, over Bluetooth or a USB accessory,
 * while running as a foreground service. A handler loop on the main thread runs every 10 seconds.
 * It reads the principal node's Bluetooth MAC from the sensor content provider and syncs it into
 * mBluetoothItemList. Each item's listener starts or quits a BluetoothTask for that MAC. Each task
 * is a HandlerThread whose looper runs a connect/reconnect sequence driven by encoded message
 * codes, while a separate reader thread posts received bytes back for matching against waiting
 * regular expressions and for handling by a task-state object. A soft-shutdown request stops the
 * loop and polls until the shared thread counter and the USB addon threads are idle before
 * stopping the service.
 */
package nwk.baseStation.smartrek.bluetoothLink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.NwkLauncherActivity;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

public class BluetoothService extends Service {
	/**
	 * TAG is also the notification channel id and name on API 26+. The ACTION_ strings are
	 * prefixed with the class name so they cannot collide with other apps' actions.
	 */
	public static final String TAG = "bluetoothService",
	ACTION_MSG_PING = BluetoothService.class.getName() + ".ACTION_MESSAGE_PING",
	ACTION_CHECKCONNECTIVITY = BluetoothService.class.getName() + ".ACTION_CHECKCONNECTIVITY",
	ACTION_SOFTSHUTDOWNREQUEST = BluetoothService.class.getName() + ".ACTION_SOFTSHUTDOWNREQUEST",
	ACTION_ENABLEBLUETOOTH = BluetoothService.class.getName() + ".ACTION_ENABLEBLUETOOTH";
	
	/**
	 * Gates verbose logging. The BluetoothTask constructor branches on it, but both branches set
	 * mIsUsingUSB from the same comparison.
	 */
	public final static boolean DEBUG = true;
	public static final int FOREGROUNDSERVICE_NOTIFICATION_ID = 69766;
	
	/**
	 * Pause between repeated reader failures after a reconnect has already been requested, so the
	 * reader loop does not spin.
	 */
	public static final long RXCRITICALFAILURE_SLEEP_DELAY_MSEC = 100;
	/**
	 * Interval between re-posts of the reconnect message while the OS has not yet reported this
	 * device's ACL link as down.
	 */
	public static final long RECONNECT_WAITINGFORACLDISCONNECTION_RETRY_DELAY_MSEC = 2000;
	public static final long RECONNECT_WAITINGFORACLDISCONNECTION_MAXRETRYCOUNT = 15;/*it'll be a 30 sec wait if no disconnection is detected...*/
	/**
	 * Interval at which softShutdownRequest re-posts itself while task threads or USB addon
	 * threads are still alive.
	 */
	public static final long SOFTSHUTDOWN_POLL_DELAY_MSEC = 500;
	
	/**
	 * Local binder. Clients in the same process cast it to MyBinder and call getService to reach
	 * this instance.
	 */
	private final IBinder mBinder = new MyBinder();
	private USBAddonStub mUSBAddon;

	public class MyBinder extends Binder {
		BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	/**
	 * Handles the ping, check and shutdown actions and bond-state changes. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BluetoothServiceEventReceiver mEventReceiver = new BluetoothServiceEventReceiver();
	
	/**
	 * Created when the service is constructed on the main thread, so checkConnectivity and
	 * softShutdownRequest re-posts run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * MACs currently wanted. Each item's BluetoothOnSyncListener owns at most one BluetoothTask.
	 */
	private MacItemList mBluetoothItemList = new MacItemList(true);
	/**
	 * Incremented when a BluetoothTask thread starts running and decremented when it leaves run.
	 * Shutdown and onDestroy wait for it to reach zero.
	 */
	private AtomicInteger mThreadCount = new AtomicInteger(0);
	/**
	 * Once set, checkConnectivity does nothing, so the periodic loop cannot restart tasks during
	 * shutdown. Nothing in this class sets it back to false.
	 */
	private AtomicBoolean mRequestedSoftShutdown = new AtomicBoolean(false);
	
	/**
	 * Kept as a field so removeCallbacks can find and cancel the pending periodic check.
	 */
	Runnable mCheckConnectivityRunnable = new Runnable() {
		public void run() {
			checkConnectivity();
		}
	};
	
	Runnable mSoftShutdownRunnable = new Runnable() {
		public void run() {
			softShutdownRequest();
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Makes the service foreground with a notification that opens the launcher activity. It then
	 * starts the USB addon, registers mEventReceiver and runs the first connectivity check, which
	 * schedules every later one.
	 */
	@Override
	public void onCreate() {
		/* USING COMPAT */
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(getApplicationContext())
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle("sugarheld")
		        .setContentText(getApplicationContext().getResources().getString(R.string.app_notification_text));
		// Creates an Intent for the Activity
		Intent notifyIntent = NwkLauncherActivity.createLaunchIntent(getApplicationContext());
		// Creates the PendingIntent
		PendingIntent notifyPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notifyIntent, (Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0);
		mBuilder.setContentIntent(notifyPendingIntent);

		Notification notification = mBuilder.build();
		if (Build.VERSION.SDK_INT >= 26) {
			// the compat builder of this era has no channel: recover a platform builder to set one
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
			notification = Notification.Builder.recoverBuilder(this, notification).setChannelId(TAG).build();
		}
		startForeground(FOREGROUNDSERVICE_NOTIFICATION_ID, notification);

		// mUSBAddon must exist before softShutdownRequest or onDestroy run, because both call it
		// without a null check.
		mUSBAddon = new USBAddon(this);
		mUSBAddon.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_MSG_PING);
		filter.addAction(ACTION_CHECKCONNECTIVITY);
		filter.addAction(ACTION_SOFTSHUTDOWNREQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The default category matches the addCategory used on broadcasts such as the ping reply.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mEventReceiver, filter);

		if (DEBUG)
			Log.d(TAG, "Blue Service created.");
		checkConnectivity();
	}

	public class BluetoothServiceEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ping replies by broadcasting to the action named in EXTRA_TEXT, carrying
			// ACTION_MSG_PING as its text, so the caller learns the service is alive. A missing or
			// empty reply action means no reply is sent.
			if (intent.getAction().equals(ACTION_MSG_PING)) {
				String pingbackStr = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (pingbackStr != null && pingbackStr.length() > 0) {
					Intent tmpIntent = new Intent();
					tmpIntent.setAction(pingbackStr);
					tmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
					tmpIntent.putExtra(Intent.EXTRA_TEXT, ACTION_MSG_PING);
					context.sendBroadcast(tmpIntent);
				}
			} else if (intent.getAction().equals(ACTION_CHECKCONNECTIVITY)) {
				checkConnectivity();
			} else if (intent.getAction().equals(ACTION_SOFTSHUTDOWNREQUEST)) {
				softShutdownRequest();
			} else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				// Only the start of bonding is acted on. Transitions to bonded or none are ignored
				// here.
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				
				if (state == BluetoothDevice.BOND_BONDING) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					
					if (device != null) {
						String addr = device.getAddress();
						boolean foundAddrInActiveMacList = false;
						// Only MACs the service currently tracks get the default PIN. Other
						// devices pairing at the same time are left alone.
						for (MacItem item : mBluetoothItemList.getItems()) {
							if (item != null && item.getMac().equals(addr)) {
								foundAddrInActiveMacList = true;
								break;
							}
						}
						if (foundAddrInActiveMacList) {
							byte[] pin = BtConst.getBluetoothDefaultPin();
							if (BtMisc.ManuallyPairBt(device, pin)) {
								Log.d(TAG, addr + ": In receiver for ACTION_PAIRING_REQUEST: executed setPin via reflection.");
							} else {
								Log.e(TAG, addr + ": In receiver for ACTION_PAIRING_REQUEST: failed to execute setPin via reflection.");
							}
						}
					} else {
						Log.e(TAG, "In receiver for ACTION_PAIRING_REQUEST: could not fetch BluetoothDevice");
					}
				}
			}
		}

	};

	/**
	 * Called both from the runnable and from the receiver, all on the main thread. Pending runs
	 * are cleared first so a broadcast-triggered call does not start a second periodic chain. Each
	 * run ends by posting exactly one new run 10000 ms later, even when Bluetooth is off or there
	 * is no adapter.
	 */
	void checkConnectivity() {
		if (!mRequestedSoftShutdown.get()) {
			mHandler.removeCallbacks(mCheckConnectivityRunnable);
			
			if (DEBUG)
				Log.d(TAG, "Check connectivity called...");
			BluetoothAdapter tmpBlueAdapter = BluetoothAdapter.getDefaultAdapter();

			if (tmpBlueAdapter != null) {
				// When the adapter is off, this round syncs nothing. enable() returns before the
				// adapter is on, so the list sync happens in a later round.
				if (!tmpBlueAdapter.isEnabled()) {
					if (DEBUG)
						Log.d(TAG, "Bluetooth disabled. Enabling it right away...");

					if (NwkGlobals.BT.isAutoBluetoothOnEnabled()){
						tmpBlueAdapter.enable();
						if (DEBUG)
							Log.d(TAG, "Bluetooth disabled. Forcing enable without asking for permission...");
					} else {
						if (DEBUG)
							Log.d(TAG, "Bluetooth cannot be forced at the moment (user disabled feature)");
					}
				} else {
					if (DEBUG)
						Log.d(TAG, "Bluetooth already enabled.");

					// Starts empty. In listen mode it stays empty and is still synced, so the
					// tracked list is replaced by an empty one.
					MacItemList tmpItemList = new MacItemList();
					if (!NwkGlobals.isInListenMode()) {
						// Selects only the principal node row, and only if its type is 5 or 7. For
						// a row id of 12 the text is "((_id = 12) AND ((type = 5) OR (type =
						// 7)))".
						String where = new StringBuffer()
								.append("((")
									.append("_id")
									.append(" = ")
									.append(NwkGlobals.getPrincipalNodeRowId())
									.append(") AND ((")
									.append("type")
									.append(" = ")
									.append(5)
									.append(") OR (")
									.append("type")
									.append(" = ")
									.append(7)
								.append(")))")
							.toString();
						Cursor tmpCursor = getContentResolver().query(
								NwkSensor.Sensors.CONTENT_URI,
								NwkSensor.projection, 
								where, 
								null, //no selection arguments here
								null);
						if (tmpCursor != null) {
							if (tmpCursor.moveToFirst()) {
								do {
									String tmpStr = tmpCursor.getString(tmpCursor
											.getColumnIndexOrThrow("btmac"));
									int tmpTypeId = tmpCursor.getInt(tmpCursor
											.getColumnIndexOrThrow("type"));
									// Accepts only six colon-separated hex pairs.
									// "aa:bb:cc:dd:ee:ff" passes and becomes "AA:BB:CC:DD:EE:FF";
									// a dash-separated value is skipped. Upper case is required
									// because BluetoothAdapter.getRemoteDevice rejects lower-case
									// hex.
									if (tmpStr != null && tmpStr.matches("^[0-9a-fA-F]{2,2}\\:[0-9a-fA-F]{2,2}\\:[0-9a-fA-F]{2,2}\\:[0-9a-fA-F]{2,2}\\:[0-9a-fA-F]{2,2}\\:[0-9a-fA-F]{2,2}")) {
										tmpStr = tmpStr.toUpperCase();
										MacItem tmpItem = new MacItem(tmpStr,
												BtQuery.encodeQualifier(tmpTypeId));
										// The listener keeps the MAC so it can create the
										// BluetoothTask named after it when the item is added.
										tmpItem.setOnSyncListener(new BluetoothOnSyncListener(tmpItem.getMac()));
										tmpItemList.addItem(tmpItem);
									}
								} while (tmpCursor.moveToNext());
							}
							tmpCursor.close();
						}
					} else {
						if (DEBUG)
							Log.d(TAG, "Listen mode enabled. Active bluetooth will not be followed through.");
					}
	
					// The listeners attached above start a task in onAdded and quit it in
					// onRemoved, so this sync is what changes the set of running tasks.
					mBluetoothItemList.syncWithNewMacList(tmpItemList);
					if (DEBUG) {
						Log.d(TAG,
								"Synced mBluetoothItemList. Count is :"
										+ String.valueOf(mBluetoothItemList.size()));
						for (MacItem item : mBluetoothItemList.getItems()) {
							Log.d(TAG, "Item: " + item.getMac() + ", qualId: "
									+ String.valueOf(item.getQualifierId()) + ", key: "
									+ item.getMacItemKey());
						}
					}
				}
			} else {
				Log.e(TAG, "No bluetooth adapter!");
			}
			
			mHandler.postDelayed(mCheckConnectivityRunnable, 10000);
		} else if (DEBUG)
			Log.d(TAG, "Check connectivity ignored because service has been requested to shutdown.");
	}

	/**
	 * Stops the USB addon, sets the shutdown flag so no further connectivity checks run, cancels
	 * the pending check and clears the tracked list. It then re-posts itself every 500 ms while
	 * mThreadCount is above zero or the USB addon reports live threads. Only when both are idle
	 * does it call stopSelf.
	 */
	public void softShutdownRequest(){
		if (DEBUG) Log.d(TAG, "Blue Service soft shutdown request called.");

		mUSBAddon.softShutdownRequest();

		mRequestedSoftShutdown.set(true);
		mHandler.removeCallbacks(mCheckConnectivityRunnable);
		mBluetoothItemList.clear();
		
		boolean mustBelayServiceDestroy = false;
		if (mThreadCount.get() > 0) {
			if (DEBUG) Log.d(TAG, "Blue Service detected tasks still running.");
			mustBelayServiceDestroy = true;
		}
		if (mUSBAddon.areThreadsAlive()) {
			if (DEBUG) Log.d(TAG, "USB Addon listener threads are still running.");
			mustBelayServiceDestroy = true;
		}
		
		if (mustBelayServiceDestroy)
			mHandler.postDelayed(mSoftShutdownRunnable, SOFTSHUTDOWN_POLL_DELAY_MSEC);
		else {
			if (DEBUG) Log.d(TAG, "Blue Service no tasks remaining. Stopping self...");
			stopSelf();
		}
	}
			
	@Override
	public void onDestroy() {
		if (DEBUG) Log.d(TAG, "Blue Service onDestroy called.");
		
		stopForeground(true);
		
		mBluetoothItemList.clear();
        while (mThreadCount.get() > 0);
        
		unregisterReceiver(mEventReceiver);
		mHandler.removeCallbacksAndMessages(null);

		mUSBAddon.onDestroy();
		
		if (DEBUG) Log.d(TAG, "Blue Service onDestroy finished.");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (DEBUG) Log.d(TAG, "Blue onStart called.");
	}

	/* MAC TASK CLASSES */

	public class BluetoothTask extends HandlerThread {
		/**
		 * Starts true so the first reconnect does not wait for a disconnect event that never
		 * comes. It becomes false only on ACL_CONNECTED for this device. It returns to true on a
		 * disconnect or bond loss for this device, on any adapter state change, or when the
		 * reconnect wait times out.
		 */
		AtomicBoolean mAclDisconnectedFlag = new AtomicBoolean(true);
		boolean mIsSocketConnected = false;
	    BluetoothAdapter mBluetoothAdapter = null;
	    final boolean mIsUsingUSB;
	    BluetoothDevice mDevice = null;
	    BluetoothSocket mSocket = null;
		InputStream mInputStream = null;
		OutputStream mOutputStream = null;
		/**
		 * A 65536-byte buffer used by the reader thread. It is cleared only before a reader starts
		 * and after it has ended.
		 */
		final BluetoothRx.Buffer mRxBuffer = new BluetoothRx.Buffer(65536); // for thread
		/**
		 * Pending waiters. Each pairs a pattern with a destination message and an optional timeout
		 * message. They are read and changed on this task's thread: in handler messages, in
		 * processRxRawMessage, and in run after the looper quits.
		 */
		ArrayList<BluetoothRx.RegExpMatcher> mRxRawMatchList = new ArrayList<BluetoothRx.RegExpMatcher>();
		private Handler mInternalTaskHandler = null;
		private Handler mInternalGlobalHandler = null;
		private Handler mInternalGeneralReceiverHandler = null;
		/**
		 * The qualifier id from the MacItem. It is -1 until onAdded stores it, which happens
		 * before the thread starts.
		 */
		private AtomicLong mQualId = new AtomicLong(-1);
		
		private AtomicBoolean mRxThreadOpenedFlag = new AtomicBoolean(false);
		Thread mRxThread = null;
		private AtomicBoolean mRxThreadCriticalErrorFlag = new AtomicBoolean(false);
		/**
		 * Counts re-posts of the reconnect message while waiting for the ACL disconnect. It is
		 * reset to zero once the wait ends either way.
		 */
		private AtomicInteger mReconnectWaitForACLRetryCount = new AtomicInteger(0);

		/**
		 * Protocol object built on each successful connection and destroyed in
		 * attemptToCloseSocket. It is null between connections, so every handler path checks it.
		 */
		private BluetoothTaskState mTaskState = null;

		final BluetoothTaskEventReceiver mInternalGeneralReceiver = new BluetoothTaskEventReceiver();
		/**
		 * Runs on this task's thread because it is registered with
		 * mInternalGeneralReceiverHandler. Adapter state changes apply to every task. Device
		 * events apply only when the device address equals this thread's name.
		 */
		private class BluetoothTaskEventReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					Log.d(TAG, BluetoothTask.this.getName() + ": Received ACTION_STATE_CHANGED from BluetoothAdapter.");
					BluetoothTask.this.mAclDisconnectedFlag.set(true);
				} else {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device.getAddress().equals(BluetoothTask.this.getName())) {
						boolean disconnected = false;
						if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
							int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
							if (bondstate == BluetoothDevice.BOND_BONDING || bondstate == BluetoothDevice.BOND_NONE) {
								Log.d(TAG, BluetoothTask.this.getName() + ": Received BOND_STATE_CHANGED corresponding to either BOND_BONDING or BOND_NONE, device = " + device.getAddress());								
								disconnected = true;
							}
						} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
							Log.d(TAG, BluetoothTask.this.getName() + ": Received ACTION_ACL_DISCONNECT_REQUESTED, device = " + device.getAddress());
							disconnected = true;
						} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
							Log.d(TAG, BluetoothTask.this.getName() + ": Received ACTION_ACL_DISCONNECTED, device = " + device.getAddress());
							disconnected = true;
						} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
							Log.d(TAG, BluetoothTask.this.getName() + ": Received ACTION_ACL_CONNECTED, device = " + device.getAddress());
							BluetoothTask.this.mAclDisconnectedFlag.set(false);
						}
	
						if (disconnected) {
							// compareAndSet separates a new disconnect from one already recorded,
							// for example by the reconnect timeout. An already-recorded disconnect
							// is only logged.
							if (!BluetoothTask.this.mAclDisconnectedFlag.compareAndSet(false, true)) {
								Log.w(TAG, BluetoothTask.this.getName() + ": Received a device disconnect ACL event, BUT disconnect flag was already set to true (possibly via an internal safety timeout?)");
							}
						}
					}
				}
			}
		}

		/**
		 * The thread name is the MAC address, and getName serves as the device key throughout. A
		 * name equal to the literal address compared here selects the USB accessory path instead
		 * of Bluetooth. Without an adapter, mDevice stays null and run skips the looper entirely.
		 */
		public BluetoothTask(String macAddress) {
			super(macAddress);
			if(DEBUG){
				if (macAddress.equals("00:00:00:00:00:00")) {
					Log.d(TAG,new StringBuffer().append("Task ").append(macAddress).append(" will use USB Accessory mode.").toString());
					mIsUsingUSB = true;
				} else {
					Log.d(TAG,new StringBuffer().append("Task ").append(macAddress).append(" will use Bluetooth mode.").toString());
					mIsUsingUSB = false;
				}
			} else {
				mIsUsingUSB = macAddress.equals("00:00:00:00:00:00");
			}
	        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (mBluetoothAdapter != null) {
		        mDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
		        mSocket = null;
	        }
	    }

		/**
		 * The qualifier is stored before start() so the looper thread's handlers see it.
		 */
		public void onAdded(long qualId) {
			mQualId.set(qualId);
			
			start();
		}
		
		/**
		 * quit() only ends the looper. Closing the socket, unregistering the receiver and clearing
		 * handler messages happen in run after super.run returns.
		 */
		public void onRemoved() {
			quit();
		}
		
		/**
		 * Creates the handlers on this thread's looper and registers the device receiver. It then
		 * queues message 0, the task-constructor id, which starts the connection sequence.
		 */
		@Override
		protected void onLooperPrepared() {
			mInternalTaskHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					final int MSG_MASK_TYPE = 0xE00;// these bits should be set depending on the category
					final int MSG_MASK_SEquence = 0xFF000;// sequence bits
					final int MSG_MASK_ID = 0x1FF;// these bits can be used to further classify specific methods in each category
					final int MSG_CAT_MSG = 0x000;
					final int MSG_CAT_DRTY = 0x200;
					final int MSG_CAT_RXRAW = 0x400;
					final int MSG_CAT_TIMEOUT = 0x600;

					final int MSG_ID_TASKCONSTRUCTOR = 0x000;
					final int MSG_ID_CONNECT = 0x001;
					final int MSG_ID_RECONNECT = 0x002;

					// The message code layout is: bits 9–11 give the category, bits 12–19 the
					// sequence, and bits 0–8 the id. For example, what = 0x3402 gives category
					// 0x400 (raw receive), id 2 and sequence 3.
					int msg_type = msg.what & MSG_MASK_TYPE;
					int msg_id = msg.what & MSG_MASK_ID;
					int msg_seq = (msg.what & MSG_MASK_SEquence) >> 12;
					int retryCount = msg.arg1;
					
					if (msg_type == MSG_CAT_MSG) {
						boolean isReconnectingResetNeeded = false;
						switch (msg_id) {
						case MSG_ID_TASKCONSTRUCTOR: {
							if (DEBUG) Log.d(TAG, "MSG_ID_TASKCONSTRUCTOR " + BluetoothTask.this.getName() + ": safety delay of " + String.valueOf(10000) + " initiated.");
							
							// Delay before the first connection attempt. The constructor message
							// is sent only once per thread, from onLooperPrepared.
							sendMessageDelayed(BtMessage.obtain(this,MSG_ID_CONNECT,0,0), 10000);
							break;
							}
						case MSG_ID_RECONNECT: {
							if (DEBUG) Log.d(TAG, "MSG_ID_RECONNECT " + BluetoothTask.this.getName());

							// Closing first stops the reader and drops the streams and task state.
							// removeCallbacksAndMessages then discards any timeouts or retries
							// queued for the old connection.
							attemptToCloseSocket();

							removeCallbacksAndMessages(null);
							boolean doNotUpdateSpecialStatus = false;
							// Reads the node's current status and writes status 2 only when it
							// differs, so the 2-second retries do not repeat the provider write.
							String tmpStatusStr = BtQuery.getStatusString(getContentResolver(),BluetoothTask.super.getName(),mQualId.get());
							if (tmpStatusStr != null) {
								doNotUpdateSpecialStatus = NwkSensor.Constants.Status.fetchStatus(tmpStatusStr) == 2;
							}
							if (!doNotUpdateSpecialStatus) {
								setNodeSpecialStatus(2);
							}

							// Waits for the OS to report the link down before reconnecting. It
							// re-posts itself every 2000 ms, and after more than 15 tries it
							// forces the flag to true and carries on.
							if (!mAclDisconnectedFlag.get()) {
								int numRetries = mReconnectWaitForACLRetryCount.incrementAndGet();
								if (numRetries <= RECONNECT_WAITINGFORACLDISCONNECTION_MAXRETRYCOUNT) {
									if (DEBUG) Log.d(TAG, "MSG_ID_RECONNECT " + BluetoothTask.this.getName() + " waiting for ACL DISCONNECT confirmation from OS... Retry count: " + String.valueOf(numRetries));
									
									Message altmsg = BtMessage.obtain(this,MSG_ID_RECONNECT,0,0);
									
									sendMessageDelayed(altmsg, RECONNECT_WAITINGFORACLDISCONNECTION_RETRY_DELAY_MSEC);
									break;
								} else {
									Log.w(TAG, "MSG_ID_RECONNECT " + BluetoothTask.this.getName() + " waiting for ACL DISCONNECT confirmation from OS has timed out. Retry count: " + String.valueOf(numRetries));
									mAclDisconnectedFlag.set(true);
								}
							}
							// No break follows, so control falls into MSG_ID_CONNECT and a
							// finished wait connects at once.
							mReconnectWaitForACLRetryCount.set(0);
							// continue with pass-through code:
						}
						case MSG_ID_CONNECT: {
							if (DEBUG) Log.d(TAG, "MSG_ID_CONNECT " + BluetoothTask.this.getName());

							// On success: set status 0, drop stale waiters, start a reader on the
							// new input stream aimed at this handler, then build the task state
							// with the new output stream. On failure: set status 1 and queue a
							// reconnect in 7 s, which repeats the close, wait and connect cycle.
							boolean attemptConnectionSuccess = attemptConnection();
							if (attemptConnectionSuccess) {
								setNodeSpecialStatus(0);
								mRxRawMatchList.clear();// make sure that all old entries are deleted
								createRxThread(mInputStream, this);
								onConnected(isReconnectingResetNeeded, false);
							} else {
								setNodeSpecialStatus(1);

								Message altmsg = BtMessage.obtain(this,MSG_ID_RECONNECT,0,0);
								
								sendMessageDelayed(altmsg, 7000);// retry after 7 seconds
							}
							break;
						}
						default: {
							// Other ids in the message category go to the task state along with
							// their sequence, retry count and payload.
							if (mTaskState != null) {
								mTaskState.fetch(msg_id, msg_seq, retryCount, msg.obj);
							}
							break;
						}
						}		
					} else if (msg_type == MSG_CAT_RXRAW) {
						if (DEBUG) Log.d(TAG, "RXRAW received " + BluetoothTask.this.getName());
						
						// Rebuilds the timestamp from two 16-bit halves. For example, arg1 0x1234
						// and arg2 0x0005 give 0x51234, which is 332340.
						processRxRawMessage((String) msg.obj,((((long) msg.arg1) & 0xFFFFL) + ((((long) msg.arg2) & 0xFFFFL) << 16)));
					} else if (msg_type == MSG_CAT_DRTY) {
						// In the reply category, obj is the RawRxMsg attached by
						// processRxRawMessage before dispatch.
						BluetoothRx.RawRxMsg rawRxMsg = (BluetoothRx.RawRxMsg) msg.obj;
						byte[] byteBufMsg = rawRxMsg.msgBuf;
						long timestamp = rawRxMsg.timestamp;
	
						if (mTaskState != null) {
							mTaskState.reply(msg_id, msg_seq, retryCount, msg.obj, timestamp, byteBufMsg);
						}
					} else if (msg_type == MSG_CAT_TIMEOUT) {
						/*try to match the message with RxRaw waiters and remove them before timing out.
						 */
						for (int i=0;i<mRxRawMatchList.size();i++) {
							// Drops every waiter whose timeout is this message, so a late reply
							// can no longer match. After a removal the later entries shift down
							// one place, and remove(i--) makes the loop check index i again.
							BluetoothRx.RegExpMatcher tmpMatcher = mRxRawMatchList.get(i);
							if (tmpMatcher.message_timeout == msg) {
								mRxRawMatchList.remove(i--);//pay attention to using postfix decrement here!
							}
						}
						if (DEBUG) Log.d("bluetooth_raw", "(timeout) mRxRawMatchList.size() = " + String.valueOf(mRxRawMatchList.size()));
						if (mTaskState != null) {
							mTaskState.timeout(msg_id, msg_seq, retryCount, msg.obj);
						}
					}
				}
			};
			// Both extra handlers share this looper. The global one is passed to the task state,
			// and the other delivers receiver callbacks onto this thread.
			mInternalGlobalHandler = new Handler(getLooper());
			mInternalGeneralReceiverHandler = new Handler(getLooper());
			
			IntentFilter generalFilter = new IntentFilter();
			generalFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			generalFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			generalFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			generalFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			generalFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mInternalGeneralReceiver, generalFilter, null, mInternalGeneralReceiverHandler);
			
			// What 0 decodes as the message category with the task-constructor id.
			mInternalTaskHandler.sendMessage(BtMessage.obtain(mInternalTaskHandler,0,0,0));
		}
		
		/**
		 * Builds mTaskState only when the type decoded from the qualifier is valid. Otherwise the
		 * link stays open with no task state, and request, reply and timeout messages are dropped.
		 */
		void onConnected(boolean forceLongNodeReset, boolean forceShortNodeReset) {
			if (DEBUG) Log.d(TAG, "MSG_ID_ONCONNECTED " + BluetoothTask.this.getName());

			int typeId = BtQuery.decodeQualifierTypeID(mQualId.get());
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				Log.d(TAG, "onConnected called. "+"Type is: "+String.valueOf(typeId));
				ContentValues taskSettings = new ContentValues();
				taskSettings.put("forceDntRestart",forceLongNodeReset);
				taskSettings.put("bypassFirstConnected",false);
				mTaskState = BluetoothTaskStateFactory.createTaskHost(
						taskSettings,
						getName(),
						mQualId.get(),
						BluetoothService.this,
						mInternalTaskHandler,
						mInternalGlobalHandler,
						getContentResolver(),
						mRxRawMatchList,
						mOutputStream);
			} else {
				Log.e(TAG, "ERR: onConnected called. "+"Invalid type!");
			}
		}

		/**
		 * msgBuf is the string form the reader posted, and it is converted back to bytes. The
		 * first waiter whose regexp matches the whole string is removed, gets the RawRxMsg as obj
		 * and is handled at once, and its timeout is cancelled. Input that matches no waiter is
		 * only logged.
		 */
		void processRxRawMessage(String msgBuf, long timestamp) {
			final String TAGLOG_RXRAW = "bluetooth_raw";
			
			byte[] byteBuf = BluetoothRx.fetchByteBufFromString(msgBuf);/* reconstruct into byte buffer */
			BluetoothRx.RawRxMsg rawRxMsg = new BluetoothRx.RawRxMsg(byteBuf, timestamp);
			if (DEBUG) Log.d(TAGLOG_RXRAW, new StringBuffer().append(rawRxMsg.timestamp).append(": ").append(BluetoothRx.sprintByteBuffer(rawRxMsg.msgBuf)).toString());
			
			boolean foundMatches = false;
			for (int i=0;i<mRxRawMatchList.size();i++) {// only the first matching entry consumes the message
				BluetoothRx.RegExpMatcher tmpMatcher = mRxRawMatchList.get(i);
				if (msgBuf.matches(tmpMatcher.regexp)) {
					foundMatches = true;
					if (DEBUG) Log.d(TAGLOG_RXRAW, "RegExp matched RawMatchList item " + String.valueOf(i) + " with what = " + String.valueOf(tmpMatcher.message_dest.what) + ", arg1 = " + String.valueOf(tmpMatcher.message_dest.arg1) + ", arg2 = " + String.valueOf(tmpMatcher.message_dest.arg2));
					mRxRawMatchList.remove(i);
					tmpMatcher.message_dest.obj = rawRxMsg;
					// dispatchMessage calls handleMessage directly instead of queueing, so the
					// reply is processed before the next raw message.
					mInternalTaskHandler.dispatchMessage(tmpMatcher.message_dest);
					if (tmpMatcher.message_timeout != null) {
						// Removing by the timeout's what and obj cancels the queued timeout that
						// matches this waiter.
						mInternalTaskHandler.removeMessages(tmpMatcher.message_timeout.what,tmpMatcher.message_timeout.obj);
					}
					break;
				}
			}
			if (DEBUG) Log.d(TAGLOG_RXRAW, "(processRxRawMessage) mRxRawMatchList.size() = " + String.valueOf(mRxRawMatchList.size()));
		}

		/**
		 * Writes the status through the content provider for this node, keyed by MAC and
		 * qualifier. This class sets 0 after a connection, 1 after a failed attempt, 2 on
		 * reconnect and 3 after a reader critical error.
		 */
		void setNodeSpecialStatus(int status) {
			BtQuery.setNodeSpecialStatus(
				BluetoothService.this.getContentResolver(),
				new BtQuery.NodeInfo(BluetoothTask.super.getName(),mQualId.get()),
				status
			);
		}
		
		@Override
		public void run() {
			int numThreads = mThreadCount.incrementAndGet();
			if (DEBUG) Log.d(TAG, "Inc Thread count = "+String.valueOf(numThreads));
			String mac = getName();
						
			if (mac != null && mDevice != null) {
				if (DEBUG) Log.d(TAG, "Bluetooth task loop starting for MAC = " + mac);
		        super.run();// runs the looper until quit() is called
				// Cleanup runs on this same thread after the looper stops, so no handler message
				// can run at the same time.
				attemptToCloseSocket();
				unregisterReceiver(mInternalGeneralReceiver);
				mInternalTaskHandler.removeCallbacksAndMessages(null);
				mInternalTaskHandler = null;
		        if (DEBUG) Log.d(TAG, "Bluetooth task loop stopping for MAC = " + mac);
			}

			numThreads = mThreadCount.decrementAndGet();
			if (DEBUG) Log.d(TAG, "Dec Thread count = "+String.valueOf(numThreads));
		}

		/**
		 * Starts at most one reader; if one already exists, the call does nothing. The reader
		 * loops until it is interrupted or the opened flag is cleared.
		 */
		public void createRxThread(final InputStream inputStream, final Handler handler) {
			if (inputStream != null && handler != null) {

				if (mRxThread == null) {
					mRxBuffer.clear();
					mRxThreadOpenedFlag.set(true);
					mRxThreadCriticalErrorFlag.set(false);
					mRxThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (!Thread.currentThread().isInterrupted() && mRxThreadOpenedFlag.get()) {
								// Each call reads from the stream into mRxBuffer, with 1024 passed
								// as the read size, and posts results to handler.
								boolean readRxSuccess = BluetoothRx.readRxStream(
									inputStream, 
									handler, 
									mRxBuffer, 
									1024
								);
								if (!readRxSuccess) {
									Log.w(TAG, "in mRxThread-bound thread, device " + BluetoothTask.this.getName() + ": read failed. Maybe socket is closing?");
									
									// Failures after a close request are expected and ignored.
									if (mRxThreadOpenedFlag.get()) {
										// execute critical failure procedures
										if (mRxThreadCriticalErrorFlag.compareAndSet(false, true)) {
											Log.e(TAG, "in mRxThread-bound thread, device " + BluetoothTask.this.getName() + ": read failed (CRITICAL ERROR)!");
											handler.sendMessage(BtMessage.obtain(handler,2,0,0));// reconnect
										} else {
											Log.w(TAG, "in mRxThread-bound thread, device " + BluetoothTask.this.getName() + ": critical error already flagged: sleeping to unhog CPU...");
											// force CPU to sleep to prevent instant looping in this case
											try {
												Thread.sleep(RXCRITICALFAILURE_SLEEP_DELAY_MSEC);
											} catch (InterruptedException e1) {
												Log.w(TAG, "in mRxThread-bound thread, device " + BluetoothTask.this.getName() + ": critical error already flagged: thread sleep failure!");
											}
										}
									}
								}
							}
							if (DEBUG) Log.d(TAG, BluetoothTask.this.getName() + ": Rx thread about to close.");
						}
					});
					mRxThread.start();
					if (DEBUG) Log.d(TAG, "createRxThread completed for " + BluetoothTask.this.getName());
				}
			} else {
				Log.e(TAG, "createRxThread error: null arguments");
			}
		}

		/**
		 * Only clears the opened flag. The reader leaves at its next loop check, which may need a
		 * blocked read to fail first, so callers close the transport after this.
		 */
		public void requestCloseRxThread() {
			if (mRxThread != null) {
				if (mRxThread.isAlive()) {
					mRxThreadOpenedFlag.set(false);
				}
				if (DEBUG) Log.d(TAG, "requestCloseRxThread started for " + BluetoothTask.this.getName());
			}
		}
		
		/**
		 * Blocks until the reader has ended, then drops it and clears its buffer. The break makes
		 * the outer loop run at most once. A critical error recorded by the reader sets status 3.
		 */
		public void waitRxThreadClosed() {
			while (mRxThread != null) {
				Thread tmpThread = mRxThread;
				if (tmpThread != null) {
					while (tmpThread.isAlive()) {
						
					}
				}
				mRxThread = null;
				mRxBuffer.clear();
				if (DEBUG) Log.d(TAG, "waitRxThreadClosed completed for " + BluetoothTask.this.getName());
				if (mRxThreadCriticalErrorFlag.get()) {
					setNodeSpecialStatus(3);
				}
				break;
			}
		}
		
		/**
		 * The order matters. First flag the reader, then close the transport so a blocked read
		 * fails, then wait for the reader. Only after that are the streams, waiters and task state
		 * dropped.
		 */
		public boolean attemptToCloseSocket() {
			requestCloseRxThread();
			boolean retval;
			if (mIsUsingUSB) {
				retval = attemptToCloseSocket_usb();
			} else {
				retval = attemptToCloseSocket_bluetooth();
			}
			waitRxThreadClosed();// blocking operation for stream setting, should follow all other attemptToCloseSocket functions
			mInputStream = null;//wait for thread close, then empty the streams
			mOutputStream = null;
			mRxRawMatchList.clear();
			if (mTaskState != null){
				mTaskState.onDestroy();
				mTaskState=null;
			}
			return retval;
		}

		/**
		 * When both streams are null, this task holds no pipes, so the shared accessory is left
		 * open for other users.
		 */
		private boolean attemptToCloseSocket_usb() {
			if (mInputStream == null && mOutputStream == null) {
				if (DEBUG) Log.d(TAG, "detected no USB addon pipes connected. Assume that pipes are used somewhere else. Do nothing for " + BluetoothTask.this.getName());
			} else {
				BluetoothService.this.mUSBAddon.closePipes();
				if (DEBUG) Log.d(TAG, "detected USB addon comm pipes connected to this task's streams. Closed pipes for " + BluetoothTask.this.getName());
				BluetoothService.this.mUSBAddon.closeAccessory();
				if (DEBUG) Log.d(TAG, "failsafe: close accessory as well.");
			}
			return true;
		}

		// Returns false only if closing the socket failed.
		private boolean attemptToCloseSocket_bluetooth() {
			// Errors while closing the streams are ignored. If closing the socket throws, mSocket
			// is kept, and the next attemptConnection_bluetooth sees it as already connected and
			// fails.
			boolean socketCloseSuccess = true;
			String addr = "NULL";
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
				}
			}
			if (mOutputStream != null) {
				try {
					mOutputStream.close();
				} catch (IOException e) {
				}
			}
			if (mSocket != null) {
				if (mSocket.getRemoteDevice() != null
						&& mSocket.getRemoteDevice().getAddress() != null)
					addr = mSocket.getRemoteDevice().getAddress();
				try {
					mSocket.close();
				} catch (Exception e) {
					Log.e(TAG, "Error closing socket corresponding to device " + addr);
					socketCloseSuccess = false;
				}
				if (socketCloseSuccess) {
					if (DEBUG) Log.d(TAG, "Closed socket for device " + addr);
					mSocket = null;
				}
			}

			return socketCloseSuccess;
		}

		/**
		 * Called on the looper thread from MSG_ID_CONNECT, including after a reconnect falls
		 * through.
		 */
		public boolean attemptConnection() {
			return mIsUsingUSB ? attemptConnection_usb() : attemptConnection_bluetooth();
		}

		private boolean attemptConnection_usb() {
			// Locking on the class runs at most one connection attempt at a time across all tasks.
			// On failure, attemptToCloseSocket resets the streams and task state.
			synchronized (BluetoothTask.class){
				boolean success = true;
				// When the accessory is not open, a scan is started and this attempt fails. The
				// 7-second reconnect tries again.
				if (BluetoothService.this.mUSBAddon.isAccessoryOpen()){
					USBAddonStub.Pipes pipes = BluetoothService.this.mUSBAddon.openPipes();
					if (pipes!=null){
						mInputStream = pipes.input;
						mOutputStream = pipes.output;
					} else {
						success = false;
						Log.e(TAG, "could not connect to USB pipes! " + getName());
					}
					if (mInputStream == null) {
						success = false;
						Log.e(TAG, "null input stream for " + getName());
					}
					if (mOutputStream == null) {
						success = false;
						Log.e(TAG, "null output stream for " + getName());
					}
				} else {
					Log.e(TAG, "usb accessory is not open! Initiating a USB accessory scan for " + getName());
					BluetoothService.this.mUSBAddon.scanAccessories();
					success = false;
				}

				if (success) {
					if (DEBUG) Log.d(TAG, "USB connection success for " + getName());
				} else {
					Log.e(TAG, "USB connection failure for " + getName());
					attemptToCloseSocket();
				}
				return success;
			}
		}
		
		private boolean attemptConnection_bluetooth() {
			synchronized (BluetoothTask.class){
				boolean success = true;
	
				if (mSocket == null) {
					// A non-null socket found here counts as a failure. Otherwise the connection
					// is made with a 30000 ms timeout passed to BtMisc, and both streams must be
					// obtained for success.
					mSocket = BtMisc.attemptConnectionBluetooth(mDevice, getName(), 30000L);
					if (mSocket != null) {
						try {
							mInputStream = mSocket.getInputStream();
							mOutputStream = mSocket.getOutputStream();
						} catch (Exception e) {
							success = false;
							Log.e(TAG, "Could not fetch InputStream/OutputStream from " + getName());
						}
						if (mInputStream == null) {
							success = false;
							Log.e(TAG, "null input stream for " + getName());
						}
						if (mOutputStream == null) {
							success = false;
							Log.e(TAG, "null output stream for " + getName());
						}
					} else {
						success = false;
					}
				} else {
					Log.w(TAG, mDevice.getAddress() + " seems to be already connected!");
					success = false;
				}
				if (success) {
					if (DEBUG) Log.d(TAG, "Socket connection success for " + mDevice.getAddress());
				} else {
					Log.e(TAG, "Socket connection failure for " + mDevice.getAddress());
					attemptToCloseSocket();
				}
				return success;
			}
		}
	}

	/**
	 * Links one BluetoothTask to one MacItem. onAdded starts it once, and onRemoved quits it and
	 * forgets it. A later onAdded then builds a new thread, since a Thread can be started only
	 * once.
	 */
	public class BluetoothOnSyncListener implements MacItem.OnSyncListener {
		final String mMac;
		BluetoothTask mBluetoothTask = null;
		public BluetoothOnSyncListener(String mac) {
			mMac = mac;
		}
		/*
		 * Spawns and starts a BluetoothTask for this MAC if none is running yet.
		 */
		@Override
		public void onAdded(MacItem item) {
			if (mBluetoothTask == null) {
				mBluetoothTask = new BluetoothTask(mMac);
				mBluetoothTask.onAdded(item.getQualifierId());
			}
		}
		@Override
		public void onRemoved(MacItem item) {
			if (mBluetoothTask != null) {
				mBluetoothTask.onRemoved();
				mBluetoothTask = null;
			}
		}
	}
}
