/*
 * Runs a gateway's long polling task as a state machine keyed by message sequence: fetch_main
 * writes a command and registers regex matchers on rxRawMatchList, reply_main routes each matched
 * frame to the next step, and timeout_main reconnects. The normal cycle settles dyn values at 0,
 * resets row processed flags at 1, then alternates 2 and 3, packing up to mPhaseInCount compatible
 * sensor rows into one burst per gateway broadcast. From 2 or 3 it can branch into camera/router
 * (10-12), node programming (16-18) or mesh-pipe (32-34) modes, and each of these returns to 1.
 * The nested State owns the shared helpers and listens for polling-control broadcasts.
 */
package nwk.baseStation.smartrek.bluetoothLink;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.NwkNodesRowFlagger;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.camLink.RouterBundle;
import nwk.baseStation.smartrek.camLink.RouterItem;
import nwk.baseStation.smartrek.programmer.NodeProgrammer;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNode;
import nwk.baseStation.smartrek.providers.node.NwkNodeDat_Dyn;
import nwk.baseStation.smartrek.providers.node.NwkNodeLog;
import nwk.baseStation.smartrek.providers.node.NwkNode_Router;
import nwk.baseStation.smartrek.snifferComm.MeshPipeAndroidShared;

public class BluetoothTaskState_LongNode extends BluetoothTaskState_Long
{
    /**
     * Gates most debug logs; several logs below are written regardless because their condition is
     * true || DEBUG.
     */
    public static final boolean DEBUG = true;
    public static final String TAG = "bluetooth_long";
    /**
     * Handled by State's receiver: resets one row's processed flag to 0 and sets its priority,
     * optionally also speeding up the duty cycle.
     */
    public static final String ACTION_SETNODEPRIORITY = "nwk.baseStation.smartrek.bluetoothLink.BluetoothTaskState_LongNode.ACTION_SETNODEPRIORITY";
    /**
     * Handled by State's receiver, which applies the alternate bypassed dyn only if it is faster
     * than the current one.
     */
    public static final String ACTION_SETFASTPOLLINGMODE = "nwk.baseStation.smartrek.bluetoothLink.BluetoothTaskState_LongNode.ACTION_SETFASTPOLLINGMODE";
    /**
     * Carries EXTRA_QUERYCLAUSE; the receiver applies divisor 2 and confines polling in sequences
     * 2 and 3 to rows matching that clause.
     */
    public static final String ACTION_SETROUTERPOLLINGMODE = "nwk.baseStation.smartrek.bluetoothLink.BluetoothTaskState_LongNode.ACTION_SETROUTERPOLLINGMODE";
    /**
     * Sent by the clear-dyn-bypassed listener; it is not in mReceiver's filter, so this class's
     * receiver never handles it.
     */
    public static final String ACTION_RESETNORMALPOLLINGMODE = "nwk.baseStation.smartrek.bluetoothLink.BluetoothTaskState_LongNode.ACTION_RESETNORMALPOLLINGMODE";
    /**
     * The receiver reads these extras with defaults 0, -1, -1 and false, and ignores the priority
     * intent when the MAC is 0 or the priority is -1.
     */
    public static final String EXTRA_MACINT = "macint";
    public static final String EXTRA_PRIORITYLEVEL = "priorLvl";
    public static final String EXTRA_DUTYCYCLEDIV = "dutyCycleDiv";
    public static final String EXTRA_LEAVEDUTYCYCLEALONE = "leaveDutyCycleAlone";
    /**
     * The clause is later used verbatim inside provider selections, so it must be a valid where
     * fragment against the sensors table.
     */
    public static final String EXTRA_QUERYCLAUSE = "queryclause";
    /**
     * Per-connection state that adds the router bundle, node programmer and processed-flag backup
     * to the generic long state; the constructor creates each helper and registers the receiver,
     * and onDestroy tears them down in turn.
     */
    public static class State extends BluetoothGenericLongState {
        /**
         * Built for this gateway's MAC; keeps router entries with a cull list and supplies both
         * camera-mode commands and per-router payloads for the polling burst.
         */
        final RouterBundle mRouterBundle;
        final NodeProgrammer mNodeProgrammer;
        /**
         * Holds ids of rows flagged 128 when mesh-pipe mode closes, so that the next sequence-1
         * reset can put those flags back.
         */
        final TableProcessedFlagBackuper mTableProcessedFlagBackuper;
        final Context mContext;
        /**
         * Column used as the last sort key of the polling query; when it is null the query falls
         * back to _ID.
         */
        final String mOrderKey;
        /**
         * Tracks whether mReceiver is registered, so onDestroy unregisters it only once.
         */
        boolean mReceiverActiveFlag = false;
        /**
         * Runs on the main thread of the application context and only changes provider rows or dyn
         * settings; the polling steps pick up those changes on their next pass.
         */
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals(ACTION_SETNODEPRIORITY)) {
                        // A missing MAC reads as 0 and a missing priority as -1, both of which
                        // make the intent a no-op below.
                        final int macInt = intent.getIntExtra(EXTRA_MACINT, 0);
                        final int priorityLevel = intent.getIntExtra(EXTRA_PRIORITYLEVEL, -1);
                        final int dutyCycleDiv = intent.getIntExtra(EXTRA_DUTYCYCLEDIV, -1);
                        final boolean leaveDutyCycleAlone = intent.getBooleanExtra(EXTRA_LEAVEDUTYCYCLEALONE, false);
                        if ((macInt != 0) && (priorityLevel != -1)) {
                            // Matches this MAC's row only when processed is 128 (done) or 0
                            // (pending); a row holding a retry count keeps its flag and priority.
                            // For MAC string M the clause reads ((processed = 128) OR (processed =
                            // 0)) AND (mac = 'M').
                            final String where;
                            where = new StringBuffer()
                                    .append("((").append("processed").append(" = ").append(128)
                                    .append(") OR (").append("processed").append(" = ").append(0).append(")) AND (")
                                    .append("mac").append(" = '").append(NwkSensor.Constants.Mac.getMACString(macInt)).append("')")
                                    .toString();
                            final ContentValues values = new ContentValues();
                            // Setting processed back to 0 puts the row into the next sequence-2/3
                            // query, and the new priority sorts it first there because that query
                            // orders by priority descending.
                            values.put("processed", 0);
                            values.put("priority", priorityLevel);
                            mContext.getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, values, where, null);
                            // sendSetNodePriorityIntentDutyCycleUnchanged sets the flag so only
                            // the row changes; otherwise the divisor sent, 5 from both public
                            // senders, goes to setBypassedDynIfFasterThanCurrent.
                            if (!leaveDutyCycleAlone) {
                                setBypassedDynIfFasterThanCurrent(dutyCycleDiv);
                            }
                            if (DEBUG) {
                                Log.d("BtGenericLongState", new StringBuffer()
                                        .append("pinged gateway for specific node priority mode. Mac = ").append(NwkSensor.Constants.Mac.getMACString(macInt))
                                        .toString());
                            }
                        }
                    } else if (action.equals(ACTION_SETFASTPOLLINGMODE)) {
                        // Only the dyn setting changes here; no row flags are touched.
                        setBypassedDynToAltIfFasterThanCurrent();
                        if (DEBUG) {
                            Log.d("BtGenericLongState", new StringBuffer()
                                    .append("pinged gateway for faster polling mode.")
                                    .toString());
                        }
                    } else if (action.equals(ACTION_SETROUTERPOLLINGMODE)) {
                        final String queryClause = intent.getStringExtra(EXTRA_QUERYCLAUSE);
                        // A null clause is ignored. With one, divisor 2 is applied and sequences 2
                        // and 3 build their where clause from it while getTempConstrainQueryClause
                        // returns it.
                        if (queryClause != null) {
                            setBypassedDynIfFasterThanCurrent(2);
                            setTempConstrainQueryClause(queryClause);
                        }
                    }
                }
            }
        };

        /**
         * The base teardown runs first, then each helper's onDestroy; the receiver is unregistered
         * from the same application context it was registered on.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            mRouterBundle.onDestroy();
            mNodeProgrammer.onDestroy();
            mTableProcessedFlagBackuper.onDestroy();
            if (mReceiverActiveFlag) {
                mContext.getApplicationContext().unregisterReceiver(mReceiver);
                mReceiverActiveFlag = false;
            }
        }

        public String getOrderKey() {
            return mOrderKey;
        }

        /**
         * Camera mode counts as active while the router bundle holds a valid destination camera
         * hub id; fetch_main checks this before the programmer and mesh-pipe modes.
         */
        public boolean isCameraModeActive () {
            return mRouterBundle.isDestCamHubIDValid();
        }

        /**
         * Checked in sequence 11: once the bundle reports released, camera mode closes through
         * sequence 12.
         */
        public boolean isCameraModeReleased () {
            return mRouterBundle.isReleased();
        }

        /**
         * Builds the helpers in order and registers the receiver, so the object is fully wired
         * when the constructor returns; slotLenMsec, logTag, btmac and qualID go straight to the
         * base state.
         */
        public State (Context context, Handler currentThreadContextHandler, int slotLenMsec, String logTag, ContentResolver contentResolver, String btmac, long qualID) {
            super(slotLenMsec, logTag, contentResolver, btmac, qualID);
            // Only the application context is kept, and the receiver is registered and
            // unregistered through it.
            mContext = context.getApplicationContext();
            mOrderKey = NwkGlobals.NodeList.getOrderKey();
            // The gateway's own MAC is read from the Bluetooth query table for btmac and qualID,
            // then converted to the integer form that the router bundle and MeshPipeAndroidShared
            // take.
            final String macStr = BtQuery.getMACString(mContext.getContentResolver(), btmac, qualID);
            final int tmpMacInt = NwkSensor.Constants.Mac.getMACInteger(macStr);
            mRouterBundle = new RouterBundle(mContext, tmpMacInt, new RouterItem.RouterItemFactory());
            mRouterBundle.onCreate();
            mNodeProgrammer = new NodeProgrammer(mContext);
            mNodeProgrammer.onCreate();
            // Tells the shared mesh-pipe state which gateway MAC this task serves.
            MeshPipeAndroidShared.setCurrentMac(tmpMacInt, false);
            mTableProcessedFlagBackuper = new TableProcessedFlagBackuper();
            mTableProcessedFlagBackuper.onCreate();
            // The flag is always false in a freshly built State, so this block runs once per
            // object.
            if (!mReceiverActiveFlag) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_SETNODEPRIORITY);
                filter.addAction(ACTION_SETFASTPOLLINGMODE);
                filter.addAction(ACTION_SETROUTERPOLLINGMODE);
                // From API 33 a runtime receiver must state whether it is exported;
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which is how
                // the static senders below reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mContext.getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    mContext.getApplicationContext().registerReceiver(mReceiver, filter);
                }
                mReceiverActiveFlag = true;
            }
            // When the base state clears its bypassed dyn, an app-wide broadcast announces the
            // return to normal polling.
            setOnClearDynBypassedListener(new BluetoothGenericLongState.OnClearDynBypassedListener() {
                @Override
                public void onClearDynBypassed() {
                    // ACTION_RESETNORMALPOLLINGMODE is not in mReceiver's filter, so this
                    // broadcast is not handled by this class.
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_RESETNORMALPOLLINGMODE);
                    mContext.getApplicationContext().sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Created in onCreate; fetch, reply and timeout handlers dereference it without a null check,
     * so onCreate must run before any message arrives.
     */
    State mState = null;

    /**
     * Broadcasts through the given context; the State receiver registered for this app picks it
     * up.
     */
    public static void sendSetFastPollingModeIntent (final Context context) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_SETFASTPOLLINGMODE);
        context.sendBroadcast(intent);
    }

    /**
     * Does nothing for a null clause, matching the receiver's own null check.
     */
    public static void sendSetRouterPollingModeIntent (final Context context, final String queryClause) {
        if (queryClause != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_SETROUTERPOLLINGMODE);
            intent.putExtra(EXTRA_QUERYCLAUSE, queryClause);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Raises one node's priority while leaving the polling duty cycle as it is.
     */
    public static void sendSetNodePriorityIntentDutyCycleUnchanged (final Context context, final int macInt, final int priorityLevel) {
        sendSetNodePriorityIntent(context,macInt, priorityLevel, 5, true);
    }

    /**
     * Raises one node's priority and also requests divisor 5, which the receiver applies only if
     * faster than the current setting.
     */
    public static void sendSetNodePriorityIntent (final Context context, final int macInt, final int priorityLevel) {
        sendSetNodePriorityIntent(context,macInt, priorityLevel, 5, false);
    }

    /**
     * Packs all four extras; the receiver ignores the intent when macInt is 0 or priorityLevel is
     * -1.
     */
    protected static void sendSetNodePriorityIntent (final Context context, final int macInt, final int priorityLevel, final int dutyCycleDiv, final boolean leaveDutyCycleAlone) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_SETNODEPRIORITY);
        intent.putExtra(EXTRA_MACINT, macInt);
        intent.putExtra(EXTRA_PRIORITYLEVEL, priorityLevel);
        intent.putExtra(EXTRA_DUTYCYCLEDIV, dutyCycleDiv);
        intent.putExtra(EXTRA_LEAVEDUTYCYCLEALONE, leaveDutyCycleAlone);
        context.sendBroadcast(intent);
    }

    public BluetoothTaskState_LongNode() {
        super();
        // Selects main message id 6 for this task in the base class.
        mMainMsgID = 6;
    }

    @Override
    public void onCreate(final ContentValues settings) {
        super.onCreate(settings);
        mState = new State(context, handler, 10, TAG, contentResolver, btmac, qualID);
        // After each unwrapped reply is decoded, router rows (type 9) are added to or kept in the
        // router bundle, and every reply's payload is offered to the bundle; a false return is
        // only logged.
        setPostDecodeUnwrappedReplyListener(new NwkNode.OnPostDecodeUnwrappedListener() {
            @Override
            public void decode (final NwkNode srcNode, final long tableId, final int macInt, final int type, final byte[] byteArray, final int upperStatus, final int lowerStatus) {
                if (type == 9) {
                    mState.mRouterBundle.addNewRouterOrRemoveFromCullList(macInt, (NwkNode_Router)srcNode, tableId);
                }
                if (!mState.mRouterBundle.setRouterBundleRx(macInt, byteArray)) {
                    Log.e(TAG, new StringBuffer()
                            .append("setRouterBundleRx returned false for macInt = ").append(macInt)
                            .toString());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mState.onDestroy();
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved it to a valid
     * row; a null cursor does nothing. Decoding config and data into a fresh NwkNode_Router lets
     * the bundle refresh that router and take it off the cull list.
     */
    private void updateRouterCullList(final int tmpMacInt, final Cursor routerCursor) {
        if (routerCursor != null) {
            final long tableId = routerCursor.getLong(routerCursor.getColumnIndexOrThrow(BaseColumns._ID));
            final String rawConfigStr = routerCursor.getString(routerCursor.getColumnIndexOrThrow("configuration"));
            final String rawDataStr = routerCursor.getString(routerCursor.getColumnIndexOrThrow("data"));
            NwkNode_Router nwkNodeRouter = new NwkNode_Router();
            nwkNodeRouter.decodeConfigString(rawConfigStr);
            nwkNodeRouter.decodeDataString(rawDataStr);
            mState.mRouterBundle.addNewRouterOrRemoveFromCullList(tmpMacInt, nwkNodeRouter, tableId);
        }
    }

    @Override
    public void fetch_main(final int msgSeq, final int retryCount, final Object msgObj) {
        if (true || DEBUG) {
            Log.d(TAG, new StringBuffer()
                    .append("MSG_ID_LONGNODEFETCH ").append(this.btmac)
                    .toString());
        }
        // Brings dyn target, current and instantaneous values into line before the first round,
        // then queues sequence 1 instead of dispatching it, so it runs on a later handler pass.
        if (msgSeq == 0) {
            mState.checkForNewDynTargetNoThreadRightAway(this.btmac, this.qualID);
            mState.updateDynCurrentToDynTarget();
            mState.updateDynInstantaneousToDynCurrent();
            handler.sendMessage(obtainMsgMainStd(1));
        } else {
            if (msgSeq == 1) {
                // Drops routers still flagged from the last pass, then flags every router again;
                // each type-9 row found below is unflagged through updateRouterCullList, so a
                // router whose row has gone is removed at the following sequence 1.
                mState.mRouterBundle.cull();
                mState.mRouterBundle.flagAllForCull();
                final String routerWhere = new StringBuffer()
                        .append("(").append("type").append("=").append(9)
                        .append(")")
                        .toString();
                final Cursor routerCursor = contentResolver.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, routerWhere, null, null);
                if (routerCursor != null) {
                    if (routerCursor.moveToFirst()) {
                        do {
                            final String tmpMac = routerCursor.getString(routerCursor.getColumnIndexOrThrow("mac"));
                            final int tmpMacInt = NwkSensor.Constants.Mac.getMACInteger(tmpMac);
                            updateRouterCullList(tmpMacInt, routerCursor);
                        } while (routerCursor.moveToNext());
                    }
                    routerCursor.close();
                }
                if (DEBUG) {
                    Log.d(TAG, "FETCH MSG_SEQ_LONGNODEFETCH_INIT");
                }
                // Every row except types 5 and 16, and also 7 when localization is off, gets
                // processed 0 and a fresh uptime timetag, which starts a new polling round.
                final String where;
                if (NwkGlobals.HandheldAddon.isLocalizationEnabled()) {
                    where = new StringBuffer()
                       .append("((").append("type").append("<>").append(5)
                       .append(") AND (").append("type").append("<>").append(16)
                       .append("))")
                       .toString();
                } else {
                    where = new StringBuffer()
                            .append("((").append("type").append("<>").append(5)
                            .append(") AND (").append("type").append("<>").append(16)
                            .append(") AND (").append("type").append("<>").append(7)
                            .append("))")
                            .toString();
                }
                final ContentValues values = new ContentValues();
                BtMisc.updateContentValuesToCurrentUptimeTimetag(values);
                values.put("processed", 0);
                contentResolver.update(NwkSensor.Sensors.CONTENT_URI, values, where, null);
                // Must follow the reset: it sets back to 128 the rows saved when mesh-pipe mode
                // closed, which the reset just cleared; in the other order those flags would be
                // lost.
                mState.mTableProcessedFlagBackuper.restore(context);
                // Drops leftover matchers of sequences 2 and 3 from the previous round before the
                // alternation starts again.
                this.clearRxRawMatchListWithMainTimeoutMsgSeq(2);
                this.clearRxRawMatchListWithMainTimeoutMsgSeq(3);
                // With localization off, type 7 rows are excluded from polling, so their status is
                // set straight to ok here.
                if (!NwkGlobals.HandheldAddon.isLocalizationEnabled()) {
                    final String whereOverwrite = new StringBuffer()
                            .append("type").append(" = ").append(7)
                            .toString();
                    final ContentValues valuesOv = new ContentValues();
                    valuesOv.put("status",
                            NwkSensor.Constants.Status.constructRawStatus(0, R.string.ok));
                    contentResolver.update(NwkSensor.Sensors.CONTENT_URI, valuesOv, whereOverwrite, null);
                }
                // Type 16 rows are never polled; their status is set to ok here only when
                // localization is off.
                if (!NwkGlobals.HandheldAddon.isLocalizationEnabled()) {
                    final String whereOverwrite = new StringBuffer()
                            .append("type").append(" = ").append(16)
                            .toString();
                    final ContentValues valuesOv = new ContentValues();
                    valuesOv.put("status",
                            NwkSensor.Constants.Status.constructRawStatus(0, R.string.ok));
                    contentResolver.update(NwkSensor.Sensors.CONTENT_URI, valuesOv, whereOverwrite, null);
                }
                // Waits for the gateway's broadcast-end frame; its reply under sequence 1 moves on
                // to sequence 2, and a missing frame times out into a reconnect.
                waitBcastUart2TxBcastEndSignal(msgSeq, retryCount);
            } else if (msgSeq == 2 || msgSeq == 3) {
                // Mode switches are checked in the order camera, node programmer, mesh pipe;
                // dispatchMessage runs the chosen init step synchronously inside this call rather
                // than queueing it.
                if (mState.isCameraModeActive()) {
                    handler.dispatchMessage(obtainMsgMainStd(10));
                    Log.d(TAG, "Go to cam fetch mode imminent.");
                } else if (mState.mNodeProgrammer.isActive()) {
                    handler.dispatchMessage(obtainMsgMainStd(16));
                    Log.d(TAG, "Go to node program mode imminent.");
                } else if (MeshPipeAndroidShared.isActive()) {
                    Log.d(TAG, "Go to mesh pipe mode imminent.");
                    Log.d("MeshPipeAndroid1", "Go to mesh pipe mode imminent.");
                    handler.dispatchMessage(obtainMsgMainStd(32));
                } else {
                    // Runs on every polling step with the current bypassed-dyn timeout and the
                    // round-robin fast-polling setting, before any dyn write.
                    MeshPipeAndroidShared.gatewayHandheldPriorityLooper(mState.getBypassedDynTimeoutMsec(), NwkGlobals.HandheldAddon.getRoundRobinFastPollingMode());
                    // May write a dyn command to the gateway; it does nothing while a sequence-8
                    // reply is still pending.
                    checkForDynUpdates();
                    // A separate NwkNodeDat_Dyn is filled from mDynCurrent, and its phase count
                    // drives the whole step below.
                    final NwkNodeDat_Dyn dyn = new NwkNodeDat_Dyn();
                    dyn.setValues(mState.mDynCurrent);
                    int permutedSeq;
                    final String tmpQry = mState.getTempConstrainQueryClause();
                    boolean allDone = false;
                    final String isRetryingDBQuery;
                    final int sensorFetchID;
                    // Sequence 2 serves retry counter 1 and schedules 3 next, while 3 serves
                    // counter 2 and schedules 2, so consecutive broadcasts alternate between the
                    // two retry counters.
                    if (msgSeq == 2) {
                        Log.d(TAG, "FETCH MSG_SEQ_LONGNODEFETCH_FIRSTSENSOR");
                        permutedSeq = 3;
                        isRetryingDBQuery = NwkSensor.Constants.Processed.getDBQuerySubString_Sensor1IsRetrying();
                        sensorFetchID = 1;
                    } else {
                        Log.d(TAG, "FETCH MSG_SEQ_LONGNODEFETCH_SECONDSENSOR");
                        permutedSeq = 2;
                        isRetryingDBQuery = NwkSensor.Constants.Processed.getDBQuerySubString_Sensor2IsRetrying();
                        sensorFetchID = 2;
                    }
                    // Phase counts outside 1 to 4 skip polling entirely; the step logs an error,
                    // leaves allDone false and waits for the next broadcast.
                    if ((dyn.mPhaseInCount >= 1) && (dyn.mPhaseInCount <= 4)) {
                        final String where;
                        final StringBuffer whereBuf;
                        // With localization off and no constraint the final clause reads
                        // ((type<>5) AND (type<>16) AND (type<>7) AND ((processed=0) OR
                        // (retrying))); with a constraint Q it reads ((Q) AND ((processed=0) OR
                        // (retrying))).
                        if (tmpQry != null) {
                            whereBuf = new StringBuffer()
                                    .append("((").append(tmpQry);
                        } else {
                            if (NwkGlobals.HandheldAddon.isLocalizationEnabled()) {
                                whereBuf = new StringBuffer()
                                        .append("((").append("type").append("<>").append(5)
                                        .append(") AND (").append("type").append("<>").append(16);
                            } else {
                                whereBuf = new StringBuffer()
                                        .append("((").append("type").append("<>").append(5)
                                        .append(") AND (").append("type").append("<>").append(16)
                                        .append(") AND (").append("type").append("<>").append(7);
                            }
                        }
                        where = whereBuf
                                .append(") AND ((").append("processed").append("=").append(0)
                                .append(") OR (").append(isRetryingDBQuery)
                                .append(")))").toString();
                        final String orderKey = mState.getOrderKey();
                        // Priority descending puts nodes raised by ACTION_SETNODEPRIORITY first,
                        // and type ascending next places rows of the same type together, which the
                        // packing below needs since it skips rows whose type differs from the
                        // first.
                        final String sortOrder = new StringBuffer()
                                .append("priority").append(" DESC")
                                .append(", ").append("type").append(" ASC")
                                .append(", ").append((orderKey != null)?orderKey:BaseColumns._ID).append(" ASC")
                                .toString();
                        Log.d(TAG, "Query: " + where);
                        int numItemsInQuery = 0;
                        Cursor cursor = contentResolver.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, null, sortOrder);
                        int effPhaseInCount;
                        // Starts at the dyn phase count and drops to 1 when the first accepted row
                        // is a router.
                        effPhaseInCount = dyn.mPhaseInCount;
                        int numItemsProcessed = 0;
                        // These four values are captured from the first accepted row; each later
                        // row must match all of them, and neither may be a router, to share the
                        // burst.
                        int commonSensorType = -1;
                        boolean commonIsRouterGateway = false;
                        byte[] commonUnwrappedCommand = null;
                        String commonUnwrappedRegexFilterPreamble = null;
                        String commonUnwrappedRegexFilter = null;
                        // Table id and MAC string of each row put into the burst, in send order;
                        // padded below up to effPhaseInCount.
                        final ArrayList<Pair<Long, String>> macIdListToBeSent = new ArrayList<Pair<Long, String>>();
                        // Length of the command string past the five header bytes, set from the
                        // first accepted row and checked against totalNumBytes later.
                        int totalCmdStringLen = 0;
                        // In router-constrained mode an empty result means every matching row has
                        // finished; their processed flags are cleared and the query rerun, so
                        // polling continues in this same step.
                        if (tmpQry != null) {
                            boolean foundFirst = false;
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    foundFirst = true;
                                }
                            }
                            if (!foundFirst) {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                final ContentValues valuesClearProc = new ContentValues();
                                valuesClearProc.put("processed", 0);
                                final int numClearedRows = contentResolver
                                        .update(NwkSensor.Sensors.CONTENT_URI, valuesClearProc, tmpQry, null);
                                Log.d(TAG, new StringBuffer()
                                        .append("router bypass mode: cleared a priori ").append(numClearedRows).append("processed flags for a new round.")
                                        .toString());
                                cursor = contentResolver.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, null, sortOrder);
                            }
                        }
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                do {
                                    // Counted before the break test, so when the loop stops on a
                                    // full burst the logged total includes one row that was not
                                    // examined.
                                    ++numItemsInQuery;
                                    if (numItemsProcessed >= effPhaseInCount) {
                                        break;
                                    }
                                    final long tableId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                                    final String whereId = new StringBuffer()
                                            .append(BaseColumns._ID).append(" = ").append(tableId)
                                            .toString();
                                    final int processedVal = cursor.getInt(cursor.getColumnIndexOrThrow("processed"));
                                    // The processed value holds a retry count per counter; the new
                                    // value is computed here but written only when the row enters
                                    // the burst, so skipped rows keep their count.
                                    final int retryId = NwkSensor.Constants.Processed.getSensorRetry(sensorFetchID, processedVal);
                                    final int newProcessedId = NwkSensor.Constants.Processed.setSensorRetry(sensorFetchID, retryId + 1);
                                    Log.d(TAG, "processed = " + String.valueOf(processedVal) + ", retryId = " + String.valueOf(retryId) + ", nextRetryId = " + String.valueOf(newProcessedId));
                                    final ContentValues contentValues = new ContentValues();
                                    contentValues.put("processed", newProcessedId);
                                    final int tmpType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                                    final String tmpMac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
                                    final int tmpMacInt = NwkSensor.Constants.Mac.getMACInteger(tmpMac);
                                    // Router rows met while polling are refreshed in the bundle
                                    // and taken off the cull list.
                                    if (tmpType == 9) {
                                        updateRouterCullList(tmpMacInt, cursor);
                                    }
                                    // When the incremented encoding equals 128, the done value,
                                    // the row is not polled again: setSpecialStatusOnCursorItem
                                    // closes it with special status 1 and priority 0.
                                    if (newProcessedId == 128) {
                                        setSpecialStatusOnCursorItem(cursor, 1);
                                    } else {
                                        final String rawConfigStr = cursor.getString(cursor.getColumnIndexOrThrow("configuration"));
                                        final String rawDataStr = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                                        // Rows whose type is not valid, or yields no node, are
                                        // left untouched and stay in the query for later rounds.
                                        if (NwkSensor.Constants.Type.isValid(tmpType)) {
                                            final NwkNode sensorNode = NwkSensor.Constants.Type.createNode(tmpType);
                                            if (sensorNode != null) {
                                                // Nodes that need a longer gap between broadcasts
                                                // than the current expected interval are closed with
                                                // special status 9 instead of being sent.
                                                if (mState.getExpectedBroadcastIntervalTimeMsec() >= sensorNode.getMinDelayBetweenBroadcastsMsec()) {
                                                    sensorNode.decodeConfigString(rawConfigStr);
                                                    sensorNode.decodeDataString(rawDataStr);
                                                    byte[] tmpCmd;
                                                    tmpCmd = sensorNode.createUnwrappedCommand();
                                                    // Commands shorter than two bytes are ignored
                                                    // because bytes 0 and 1 are read separately when the
                                                    // burst is built.
                                                    if ((tmpCmd != null) && (tmpCmd.length >= 2)) {
                                                        // Runs before the first row is captured and before
                                                        // later rows are compared with it, so all
                                                        // comparisons see byte 1 as rewritten from the
                                                        // node's special status.
                                                        gtwCmd_combineStatusAndSupplLen_subFn(tmpCmd, 1, sensorNode.getSpecialStatus(), 0);
                                                        final String tmpRegexFilterPreamble = sensorNode.getUnwrappedRegexFilterPreamble();
                                                        final String tmpRegexFilter = sensorNode.getUnwrappedRegexFilter();
                                                        // Rows without a regex filter are skipped and keep
                                                        // their processed flag, since no reply matcher could
                                                        // be built for them.
                                                        if (tmpRegexFilter != null) {
                                                            final boolean isFirstItemProcessed = (numItemsProcessed == 0);
                                                            final ByteArrayOutputStream tmpRouterTxBuf = new ByteArrayOutputStream();
                                                            // Returns whether this MAC is a router known to the
                                                            // bundle and, if so, fills the buffer with the
                                                            // payload to append.
                                                            final boolean tmpIsRouter = mState.mRouterBundle.getRouterBundleTx(tmpMacInt, tmpRouterTxBuf);
                                                            boolean skipItem = false;
                                                            // The first accepted row fixes the common values;
                                                            // numItemsProcessed is still 0 when an earlier
                                                            // candidate was rejected, so the next candidate
                                                            // becomes first.
                                                            if (isFirstItemProcessed) {
                                                                if (tmpIsRouter) {
                                                                    commonIsRouterGateway = true;
                                                                    // A router's bundle payload is appended to its
                                                                    // command, and the burst then carries that one node
                                                                    // only.
                                                                    effPhaseInCount = 1;
                                                                    tmpCmd = sensorNode.createCombinedCommand(tmpCmd, tmpRouterTxBuf.toByteArray());
                                                                }
                                                                commonSensorType = tmpType;
                                                                commonUnwrappedCommand = tmpCmd;
                                                                commonUnwrappedRegexFilterPreamble = tmpRegexFilterPreamble;
                                                                commonUnwrappedRegexFilter = tmpRegexFilter;
                                                            }
                                                            try {
                                                                tmpRouterTxBuf.close();
                                                            } catch (final Exception e) { }
                                                            // A later row is skipped when its type, command,
                                                            // preamble or filter differs from the first, or when
                                                            // either it or the first row is a router; skipped
                                                            // rows keep their flag and stay eligible next time.
                                                            if ((!isFirstItemProcessed) && ((tmpType != commonSensorType) || (!Arrays.equals(tmpCmd, commonUnwrappedCommand)) ||
                                                                    (!tmpRegexFilterPreamble.equals(commonUnwrappedRegexFilterPreamble)) || (!tmpRegexFilter.equals(commonUnwrappedRegexFilter)) || (commonIsRouterGateway) || (tmpIsRouter))) {
                                                                skipItem = true;
                                                            }
                                                            if (!skipItem) {
                                                                Log.d(TAG, new StringBuffer()
                                                                        .append("added OK #").append(numItemsProcessed)
                                                                        .toString());
                                                                if (isFirstItemProcessed) {
                                                                    // Example: a 6-byte command with effPhaseInCount 3
                                                                    // gives 6 + 9 + 1 = 16; with a count of 1 it gives 6
                                                                    // + 3 = 9. The extra byte for multi-phase is the
                                                                    // second opcode byte written after the MACs.
                                                                    totalCmdStringLen = (tmpCmd.length + 3*effPhaseInCount);
                                                                    if (effPhaseInCount > 1) {
                                                                        Log.d(TAG, "isSwitchingToMultiphase is TRUE.");
                                                                        ++totalCmdStringLen;
                                                                    }
                                                                    Log.d(TAG, new StringBuffer()
                                                                            .append("Setting totalCmdStringLen = ").append(totalCmdStringLen)
                                                                            .toString());
                                                                }
                                                                // Only accepted rows get their processed value
                                                                // advanced and count toward effPhaseInCount.
                                                                macIdListToBeSent.add(new Pair<Long, String>(Long.valueOf(tableId), tmpMac));
                                                                contentResolver.update(NwkSensor.Sensors.CONTENT_URI, contentValues, whereId, null);
                                                                ++numItemsProcessed;
                                                            } else {
                                                                Log.d(TAG, new StringBuffer()
                                                                        .append("added SKIPPED #").append(numItemsProcessed)
                                                                        .toString());
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    setSpecialStatusOnCursorItem(cursor, 9);
                                                }
                                            }
                                        }
                                    }
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        }
                        Log.d(TAG, "macIdListToBeSent.size(): " + String.valueOf(macIdListToBeSent.size()));
                        // Nothing is sent when no row was accepted; the step still checks for
                        // completion below.
                        if (macIdListToBeSent.size() > 0) {
                            // pad the list with placeholder entries up to the phase count
                            while (macIdListToBeSent.size() < effPhaseInCount) {
                                // Padding entries use id -1 and take three MAC bytes in the
                                // command like real entries; reply matchers are added only for
                                // entries whose parsed MAC is nonzero.
                                macIdListToBeSent.add(new Pair<Long, String>(Long.valueOf(-1), "0.0.0.0"));
                            }
                            Log.d(TAG, "Completed macIdListToBeSent.size(): " + macIdListToBeSent);
                            // conclude: sequential "burst" command to be sent out
                            final Message message_dest = obtainMsgMainRx(15, null, retryCount);
                            // Every matcher added below routes replies to sequence 15 and carries
                            // a timeout message under the current step's sequence; all of them
                            // share these two Message objects.
                            final Message message_timeout = obtainMsgMainTimeout(msgSeq, null, retryCount);
                            for (int i=0; i<effPhaseInCount; i++) {
                                final String macStr = macIdListToBeSent.get(i).second;
                                final int mac = NwkSensor.Constants.Mac.getMACInteger(macStr);
                                if (mac != 0) {
                                    final StringBuffer regexFilterBuf = new StringBuffer();
                                    // Anchored at the frame start with a fixed first byte and two
                                    // free bytes, followed by the node type's preamble, the MAC's
                                    // partial pattern built with argument 3, and the type's
                                    // filter.
                                    regexFilterBuf.append("^\\x2D");
                                    regexFilterBuf.append("[\\x00-\\xFF][\\x00-\\xFF]");
                                    regexFilterBuf.append(commonUnwrappedRegexFilterPreamble);
                                    regexFilterBuf.append(NwkSensor.Constants.Mac.getMACPartialRegexFilter(mac, 3));
                                    regexFilterBuf.append(commonUnwrappedRegexFilter);
                                    rxRawMatchList.add(new BluetoothRx.RegExpMatcher(regexFilterBuf.toString(), message_dest, message_timeout));
                                    Log.d(TAG, new StringBuffer()
                                            .append("Added regex: ").append(regexFilterBuf.toString()).append(", dest.what = 0x").append(Integer.toHexString(message_dest.what)).append(", timeout.what = 0x").append(Integer.toHexString(message_timeout.what))
                                            .toString());
                                }
                            }
                            // One phase: 5 header bytes, opcode, 3 MAC bytes, status byte and
                            // command bytes from index 2, so 8 + length. Several phases: 5 header,
                            // marker 0x0F, 3 per MAC, opcode, status and the rest, so 6 + 3n +
                            // length; a 6-byte command gives 14 for one phase and 24 for four.
                            final int totalNumBytes;
                            if (effPhaseInCount <= 1) {
                                totalNumBytes = 8 + commonUnwrappedCommand.length;
                            } else {
                                totalNumBytes = 6 + (3*effPhaseInCount) + commonUnwrappedCommand.length;
                            }
                            Log.d(TAG, "Cmd buf totalNumBytes: " + String.valueOf(totalNumBytes));
                            // Both formulas reduce to the same value: for one phase length + 3,
                            // and for n phases length + 3n + 1; a mismatch is only logged.
                            if (totalCmdStringLen == (totalNumBytes - 5)) {
                                Log.d(TAG, "verification: totalNumBytes-5 is equal to totalCmdStringLen as expected.");
                            } else {
                                Log.e(TAG, "verification: totalNumBytes-5 is NOT equal to totalCmdStringLen!");
                            }
                            // The supplementary source is an empty stream, so supplStrLen is
                            // capped to 0 whenever the budget is not negative.
                            final ByteArrayInputStream supplStrStream = new ByteArrayInputStream(new byte[0]);
                            // The command string may use up to 20 bytes; totalCmdStringLen 16
                            // leaves 4, which the empty stream caps to 0, while 23 gives -3 and
                            // takes the overflow branch.
                            int supplStrLen = 20 - totalCmdStringLen; // number of available bytes for string
                            if (supplStrLen >= 0) {
                                if (supplStrStream.available() < supplStrLen) {
                                    supplStrLen = supplStrStream.available();
                                }
                                final byte[] supplStr = new byte[supplStrLen];
                                if (supplStrLen > 0) {
                                        try {
                                            supplStrStream.read(supplStr);
                                        } catch (final IOException e) {
                                        }
                                }
                                // Layout: start byte, two length bytes, two fixed bytes, opcode or
                                // multi-phase marker, MACs, opcode again for multi-phase, combined
                                // status byte, remaining command bytes, supplementary bytes.
                                final byte[] tmpCmd = new byte[totalNumBytes + supplStrLen];
                                int itr = 0;
                                {
                                    final int numBytes;
                                    // The length field counts everything after the first three
                                    // bytes, stored low byte first; a 14-byte buffer stores 11 as
                                    // 0x0B then 0x00.
                                    numBytes = tmpCmd.length - 3;
                                    tmpCmd[itr++] = -5;
                                    tmpCmd[itr++] = (byte)(numBytes & 0x00FF);
                                    tmpCmd[itr++] = (byte)((numBytes >> 8) & 0x00FF);
                                    tmpCmd[itr++] = 12;
                                    tmpCmd[itr++] = 0x00;
                                    // One phase carries the node opcode with its high bit set
                                    // here; several phases carry marker 0x0F here and the opcode
                                    // after the MAC list.
                                    if (effPhaseInCount <= 1) {
                                        tmpCmd[itr++] = (byte)(0x80 | BluetoothRx.uint8_t_to_jint(commonUnwrappedCommand[0]));
                                    } else {
                                        tmpCmd[itr++] = (byte)(0x0F);
                                    }
                                    // Each MAC, padding included, takes three bytes from
                                    // encodeMac, and a row-flagger intent with value 1 is sent for
                                    // its MAC.
                                    for (int i = 0; i < effPhaseInCount; i++) {
                                        final int macInt = NwkSensor.Constants.Mac.getMACInteger(macIdListToBeSent.get(i).second);
                                        BtMisc2.encodeMac(macInt, tmpCmd, itr);
                                        itr = itr + 3;
                                        NwkNodesRowFlagger.sendRowFlaggerIntent(context, macInt, 1);
                                    }
                                    if (effPhaseInCount > 1) {
                                        tmpCmd[itr++] = (byte)(0x80 | BluetoothRx.uint8_t_to_jint(commonUnwrappedCommand[0]));
                                    }
                                    // Byte 1 of the node command is merged with the supplementary
                                    // length here, and the command continues from index 2, so
                                    // opcode and status are not copied twice.
                                    gtwCmd_combineStatusAndSupplLen_subFn(tmpCmd, itr++, BluetoothRx.uint8_t_to_jint(commonUnwrappedCommand[1]), supplStrLen); // combined status and suppl string len
                                    for (int i = 2; i < commonUnwrappedCommand.length; i++) {
                                        tmpCmd[itr++] = commonUnwrappedCommand[i];
                                    }
                                    for (int i = 0; i < supplStrLen; i++) {
                                        tmpCmd[itr++] = supplStr[i];
                                    }
                                }
                                Log.d(TAG, "Cmd: " + BluetoothRx.sprintByteBuffer(tmpCmd));
                                // A write failure is only printed; the rows already carry their
                                // new processed value, and progress still waits on the
                                // broadcast-end frame.
                                try {
                                    writeToOutput(tmpCmd);
                                } catch(final Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Nothing is written in this branch; each listed row, padding
                                // included, is looked up by id and closed with special status 8.
                                Log.e(TAG, new StringBuffer()
                                        .append("Error: detected overflow of cmd string sent from gtw out! available number of bytes for suppl. str is: ").append(supplStrLen)
                                        .toString());
                                for (final Pair<Long, String> entry : macIdListToBeSent) {
                                    final long tableIdBufOvf = ((Long)entry.first).longValue();
                                    final String whereIdBufOvf = new StringBuffer()
                                            .append(BaseColumns._ID).append(" = ").append(tableIdBufOvf)
                                            .toString();
                                    final Cursor cursorBufOvf = contentResolver.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, whereIdBufOvf, null, null);
                                    if (cursorBufOvf != null) {
                                        if (cursorBufOvf.moveToFirst()) {
                                            setSpecialStatusOnCursorItem(cursorBufOvf, 8);
                                        }
                                        cursorBufOvf.close();
                                    }
                                }
                            }
                        }
                        Log.d(TAG, new StringBuffer()
                                .append("num items in query = ").append(numItemsInQuery).append("; processed = ").append(numItemsProcessed)
                                .toString());
                        // allDone stays false in router-constrained mode, so this step always
                        // waits for the next broadcast; once every matching row is flagged 128 the
                        // flags are cleared here for a new round.
                        if (tmpQry != null) {
                            final String where2 = new StringBuffer()
                                    .append("((").append(tmpQry).append(") AND (").append("processed").append("<>").append(128)
                                    .append("))")
                                    .toString();
                            boolean areAllRouterProcessedDone = true;
                            final Cursor cursor2 = contentResolver.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where2, null, null);
                            if (cursor2 != null) {
                                if (cursor2.moveToFirst()) {
                                    areAllRouterProcessedDone = false;
                                }
                                cursor2.close();
                            }
                            if (areAllRouterProcessedDone) {
                                final ContentValues valuesClearProc = new ContentValues();
                                valuesClearProc.put("processed", 0);
                                final int numClearedRows = contentResolver
                                        .update(NwkSensor.Sensors.CONTENT_URI, valuesClearProc, tmpQry, null);
                                Log.d(TAG, new StringBuffer()
                                        .append("router bypass mode: cleared a posteriori ").append(numClearedRows).append("processed flags for a new round.")
                                        .toString());
                            } else {
                                Log.d(TAG, "router bypass mode: still processing current round...");
                            }
                        } else {
                            // The round is done when no eligible row has a processed value other
                            // than 128; rows still retrying keep it open.
                            allDone = true;
                            final Cursor cursor2;
                            final String where2;
                            if (NwkGlobals.HandheldAddon.isLocalizationEnabled()) {
                                where2 = new StringBuffer()
                                        .append("((").append("type").append("<>").append(5)
                                        .append(") AND (").append("type").append("<>").append(16)
                                        .append(") AND (").append("processed").append("<>").append(128)
                                        .append("))")
                                        .toString();
                            } else {
                                where2 = new StringBuffer()
                                        .append("((").append("type").append("<>").append(5)
                                        .append(") AND (").append("type").append("<>").append(16)
                                        .append(") AND (").append("type").append("<>").append(7)
                                        .append(") AND (").append("processed").append("<>").append(128)
                                        .append("))")
                                        .toString();
                            }
                            cursor2 = contentResolver.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where2, null, null);
                            if (cursor2 != null) {
                                if (cursor2.moveToFirst()) {
                                    allDone = false;
                                }
                                cursor2.close();
                            }
                        }
                    } else {
                        Log.e(TAG, "invalid dyn config! dyn.mPhaseInCount = " + String.valueOf(dyn.mPhaseInCount));
                    }
                    // Not done: wait for the broadcast end under the other sensor sequence. Done:
                    // queue sequence 1, which resets the flags for a new round.
                    if (!allDone) {
                        waitBcastUart2TxBcastEndSignal(permutedSeq, retryCount);
                        Log.d(TAG, "Not allDone.");
                    } else {
                        handler.sendMessage(obtainMsgMainStd(1));
                        Log.d(TAG, "AllDone.");
                    }
                }
            } else if (msgSeq == 16) {
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                    .append("FETCH MSG_ID_LONGNODEFETCH_NODEPROGRAMINIT ").append(this.btmac)
                    .toString());
                }
                // Entering node programming drops any stale program-receive matcher, then runs
                // sequence 17 at once.
                clearNodeProgramReceiveMsgPendingInRawMatch();
                handler.dispatchMessage(obtainMsgMainStd(17));
            } else if (msgSeq == 17) {
                /*
                 * Here, we send out any pending node programming commands.
                 */
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                            .append("FETCH MSG_ID_LONGNODEFETCH_NODEPROGRAM ").append(this.btmac)
                            .toString());
                }
                // While the programmer is active, each broadcast requests fast polling, arms the
                // broadcast-end wait and a program-receive matcher, then sends at most one wrapped
                // command; the reply under 17 reruns this step.
                this.checkForDynUpdates();
                clearNodeProgramReceiveMsgPendingInRawMatch();
                if (mState.mNodeProgrammer.isActive()) {
                    sendSetFastPollingModeIntent(context.getApplicationContext());
                    waitBcastUart2TxBcastEndSignal(msgSeq, retryCount);
                    setupNodeProgramReceive(retryCount);
                    // When the delay counter says no, this broadcast sends nothing and only the
                    // waits stay armed.
                    if (mState.mNodeProgrammer.incTransactionDelayItr()) {
                        final byte[] tmpCmd = mState.mNodeProgrammer.onSendWrappedToDNT_WithPreamble();
                        if (tmpCmd != null) {
                            if (DEBUG) {
                                Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_NODEPROGRAM: data sent out.");
                            }
                            try {
                                writeToOutput(tmpCmd);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, new StringBuffer()
                                    .append("attempted to send PGM msg: ").append(BluetoothRx.sprintByteBuffer(tmpCmd))
                                    .toString());
                        } else {
                            if (DEBUG) {
                                Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_NODEPROGRAM: no data to be sent out.");
                            }
                        }
                    } else {
                        if (DEBUG) {
                            Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_NODEPROGRAM: introduced 1 bcast delay tick.");
                        }
                    }
                } else {
                    // Programmer inactive: close the mode through sequence 18 in this same call.
                    handler.dispatchMessage(obtainMsgMainStd(18));
                }
            } else if (msgSeq == 18) {
                /*
                 * Here, we purge any pending node programming commands.
                 */
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                    .append("FETCH MSG_ID_LONGNODEFETCH_NODEPROGRAMCLOSE ").append(this.btmac)
                    .toString());
                }
                clearNodeProgramReceiveMsgPendingInRawMatch();
                // Drops pending program-receive matchers and programmer state before normal
                // polling resumes at sequence 1.
                mState.mNodeProgrammer.clear();
                handler.dispatchMessage(obtainMsgMainStd(1));
            } else if (msgSeq == 10) {
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                            .append("FETCH MSG_ID_LONGNODEFETCH_CAMFETCHINIT ").append(this.btmac)
                            .toString());
                }
                // Entering camera mode clears stale camera matchers and the router bundle, then
                // runs sequence 11 at once.
                clearCamReceiveMsgPendingInRawMatch();
                mState.mRouterBundle.clear();
                handler.dispatchMessage(obtainMsgMainStd(11));
            } else if (msgSeq == 11) {
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                            .append("FETCH MSG_ID_LONGNODEFETCH_CAMFETCH ").append(this.btmac)
                            .toString());
                }
                // Each camera pass checks dyn updates, arms the broadcast-end wait and a
                // camera-receive matcher, and sends the bundle's next wrapped command when it has
                // one.
                this.checkForDynUpdates();
                clearCamReceiveMsgPendingInRawMatch();
                if (!mState.isCameraModeReleased()) {
                    waitBcastUart2TxBcastEndSignal(msgSeq, retryCount);
                    setupCamReceive(retryCount);
                    final byte[] tmpCmd;
                    tmpCmd = mState.mRouterBundle.onSendWrappedToDNT_WithPreamble();
                    if (tmpCmd != null) {
                        if (DEBUG) {
                            Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_CAMFETCH: data sent out.");
                        }
                        try {
                            writeToOutput(tmpCmd);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (DEBUG) {
                            Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_CAMFETCH: no data to be sent out.");
                        }
                    }
                } else {
                    // Once the bundle reports released, camera mode closes through sequence 12.
                    handler.dispatchMessage(obtainMsgMainStd(12));
                }
            } else if (msgSeq == 12) {
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                            .append("FETCH MSG_ID_LONGNODEFETCH_CAMFETCHCLOSE ").append(this.btmac)
                            .toString());
                }
                clearCamReceiveMsgPendingInRawMatch();
                // Clears the bundle again before returning to sequence 1, which rebuilds router
                // entries from type-9 rows.
                mState.mRouterBundle.clear();
                handler.dispatchMessage(obtainMsgMainStd(1));
            } else if (msgSeq == 32) {
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                            .append("FETCH MSG_SEQ_LONGNODEFETCH_SNIFFERCOMINIT ").append(this.btmac)
                            .toString());
                    Log.d("MeshPipeAndroid1", new StringBuffer()
                            .append("FETCH MSG_SEQ_LONGNODEFETCH_SNIFFERCOMINIT ").append(this.btmac)
                            .toString());
                }
                // Entering mesh-pipe mode drops any stale sniffer matcher, then runs sequence 33
                // at once.
                clearSnifferComReceiveMsgPendingInRawMatch();
                handler.dispatchMessage(obtainMsgMainStd(33));
            } else if (msgSeq == 33) {
                /*
                 * Here, we send out any pending MeshPipeAndroid sniffer commands,
                 * or, once the mesh pipe is no longer active, we close this mode.
                 */
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                            .append("FETCH MSG_SEQ_LONGNODEFETCH_SNIFFERCOM ").append(this.btmac)
                            .toString());
                    Log.d("MeshPipeAndroid1", new StringBuffer()
                            .append("FETCH MSG_SEQ_LONGNODEFETCH_SNIFFERCOM ").append(this.btmac)
                            .toString());
                }
                // Works like sequence 17, with MeshPipeAndroidShared supplying commands through
                // txLoop and receiving replies at sequence 35.
                this.checkForDynUpdates();
                clearSnifferComReceiveMsgPendingInRawMatch();
                MeshPipeAndroidShared.gatewayHandheldPriorityLooper(mState.getBypassedDynTimeoutMsec(), NwkGlobals.HandheldAddon.getRoundRobinFastPollingMode());
                if (MeshPipeAndroidShared.isActive()) {
                    sendSetFastPollingModeIntent(context.getApplicationContext());
                    waitBcastUart2TxBcastEndSignal(msgSeq, retryCount);
                    setupSnifferComReceive(retryCount);
                    final byte[] tmpCmd;
                    tmpCmd = MeshPipeAndroidShared.txLoop();
                    if (tmpCmd != null) {
                        if (true || DEBUG) {
                            Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_SNIFFERCOM: data sent out.");
                            Log.d("MeshPipeAndroid1", "in MSG_SEQ_LONGNODEFETCH_SNIFFERCOM: data sent out.");
                        }
                        try {
                            writeToOutput(tmpCmd);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (true || DEBUG) {
                            Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_SNIFFERCOM: no data to be sent out.");
                            Log.d("MeshPipeAndroid1", "in MSG_SEQ_LONGNODEFETCH_SNIFFERCOM: no data to be sent out.");
                        }
                    }
                } else {
                    // Mesh pipe inactive: close the mode through sequence 34 in this same call.
                    handler.dispatchMessage(obtainMsgMainStd(34));
                }
            } else if (msgSeq == 34) {
                /*
                 * Here, we drop the pending sniffer receive and back up the processed flags.
                 */
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer()
                            .append("FETCH MSG_SEQ_LONGNODEFETCH_SNIFFERCOMCLOSE ").append(this.btmac)
                            .toString());
                    Log.d("MeshPipeAndroid1", new StringBuffer()
                            .append("FETCH MSG_SEQ_LONGNODEFETCH_SNIFFERCOMCLOSE ").append(this.btmac)
                            .toString());
                }
                clearSnifferComReceiveMsgPendingInRawMatch();
                // The rows currently flagged 128 are saved before returning to 1, so the reset
                // there keeps them done.
                mState.mTableProcessedFlagBackuper.backup(context);
                handler.dispatchMessage(obtainMsgMainStd(1));
            }
        }
    }

    @Override
    public void reply_main(final int msgSeq, final int retryCount, final Object msgObj, final long timestamp, final byte[] buf) {
        if (true || DEBUG) {
            Log.d(TAG, new StringBuffer()
                    .append("MSG_ID_LONGNODEFETCH RX ").append(this.btmac)
                    .toString());
        }
        Object objToBeSent = null;
        int delay = -1;
        int nextStep = 0;
        boolean goToNextStepFlag = false;
        /*
         * This declares which Message "what" ID to move onto next.
         */
        if (msgSeq == 1) {
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLY MSG_SEQ_LONGNODEFETCH_INIT")
                        .toString());
            }
            // The broadcast end after the flag reset starts the sensor alternation at sequence 2.
            nextStep = 2;
            delay = -1;
            goToNextStepFlag = true;
        } else if (msgSeq == 2 || msgSeq == 3) {
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLY MSG_SEQ_LONGNODEFETCH_XXXSENSOR")
                        .toString());
            }
            // The broadcast end registered under sequence 2 or 3 arrives here; after that
            // sequence's matchers are dropped, its fetch step runs, which is the permutedSeq
            // chosen by the previous step.
            this.clearRxRawMatchListWithMainTimeoutMsgSeq(msgSeq);
            nextStep = msgSeq;
            delay = -1;
            goToNextStepFlag = true;
        } else if (msgSeq == 15) {
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLY MSG_SEQ_LONGNODEFETCH_RECEIVESENSOR")
                        .toString());
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" received: ").append(BluetoothRx.sprintByteBuffer(buf))
                        .toString());
            }
            // Sensor replies are decoded into the provider by decodeReceived_EndNodeData; progress
            // still comes from the broadcast-end frame.
            decodeReceived_EndNodeData(buf);
        } else if (msgSeq == 8) {
            // The gateway acknowledged the write made by checkForDynUpdates, so the dyn target
            // becomes current.
            mState.updateDynCurrentToDynTarget();
        } else if (msgSeq == 17) {
            Log.d("NodeProgrammer", new StringBuffer()
                    .append(this.btmac).append(" REPLAY MSG_SEQ_LONGNODEFETCH_NODEPROGRAM")
                    .toString());
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLY MSG_SEQ_LONGNODEFETCH_NODEPROGRAM")
                        .toString());
            }
            // The broadcast end in programming mode reruns sequence 17 for the next transaction.
            this.clearRxRawMatchListWithMainTimeoutMsgSeq(msgSeq);
            nextStep = msgSeq;
            delay = -1;
            goToNextStepFlag = true;
        } else if (msgSeq == 19) {
            Log.d("NodeProgrammer", new StringBuffer()
                    .append(this.btmac).append(" REPLAY MSG_SEQ_LONGNODEFETCH_NODEPROGRAMRX")
                    .toString());
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLAY MSG_SEQ_LONGNODEFETCH_NODEPROGRAMRX")
                        .toString());
            }
            this.clearNodeProgramReceiveMsgPendingInRawMatch();
            if (buf != null) {
                Log.d(TAG, new StringBuffer()
                        .append("received PGM msg: ").append(BluetoothRx.sprintByteBuffer(buf))
                        .toString());
            }
            // The raw frame is handed to the programmer together with the value 3; a failure is
            // logged and the receive is re-armed anyway.
            if (mState.mNodeProgrammer.onReceiveRawFromDNT(buf,3)) {
                if (DEBUG) {
                    Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_NODEPROGRAMRX reply: received DNT msg successfully.");
                }
            } else {
                Log.e(TAG, "in MSG_SEQ_LONGNODEFETCH_NODEPROGRAMRX reply: received DNT msg failed!");
            }
            // Re-armed after each frame so later program frames in the same broadcast are also
            // caught.
            setupNodeProgramReceive(retryCount);
        } else if (msgSeq == 11) {
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLY MSG_SEQ_LONGNODEFETCH_CAMFETCH")
                        .toString());
            }
            // The broadcast end in camera mode reruns sequence 11.
            this.clearRxRawMatchListWithMainTimeoutMsgSeq(msgSeq);
            nextStep = msgSeq;
            delay = -1;
            goToNextStepFlag = true;
        } else if (msgSeq == 14) {
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLAY MSG_SEQ_LONGNODEFETCH_CAMFETCHRX")
                        .toString());
            }
            this.clearCamReceiveMsgPendingInRawMatch();
            // Camera frames go to the router bundle with the value 3; failure is only logged.
            if (mState.mRouterBundle.onReceiveRawFromDNT(buf,3)) {
                if (DEBUG) {
                    Log.d(TAG, "in MSG_SEQ_LONGNODEFETCH_CAMFETCHRX reply: received DNT msg successfully.");
                }
            } else {
                Log.e(TAG, "in MSG_SEQ_LONGNODEFETCH_CAMFETCHRX reply: received DNT msg failed!");
            }
            setupCamReceive(retryCount);
        } else if (msgSeq == 33) {
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLY MSG_SEQ_LONGNODEFETCH_SNIFFERCOM")
                        .toString());
                Log.d("MeshPipeAndroid1", new StringBuffer()
                        .append(this.btmac).append(" REPLY MSG_SEQ_LONGNODEFETCH_SNIFFERCOM")
                        .toString());
            }
            // The broadcast end in mesh-pipe mode reruns sequence 33.
            this.clearRxRawMatchListWithMainTimeoutMsgSeq(msgSeq);
            nextStep = msgSeq;
            delay = -1;
            goToNextStepFlag = true;
        } else if (msgSeq == 35) {
            if (DEBUG) {
                Log.d(TAG, new StringBuffer()
                        .append(this.btmac).append(" REPLAY MSG_SEQ_LONGNODEFETCH_SNIFFERCOMRX")
                        .toString());
                Log.d("MeshPipeAndroid1", new StringBuffer()
                        .append(this.btmac).append(" REPLAY MSG_SEQ_LONGNODEFETCH_SNIFFERCOMRX")
                        .toString());
            }
            this.clearSnifferComReceiveMsgPendingInRawMatch();
            if (buf != null) {
                Log.d(TAG, new StringBuffer()
                        .append("received SNIFFERCOM msg: ").append(BluetoothRx.sprintByteBuffer(buf))
                        .toString());
            }
            // The frame goes to the shared mesh pipe, and the sniffer receive is re-armed for
            // further frames.
            MeshPipeAndroidShared.rx(buf);
            setupSnifferComReceive(retryCount);
        }
        // Every branch sets delay to -1, so the next step is always dispatched synchronously here.
        if (goToNextStepFlag) {
            final Message msg = obtainMsgMainStd(nextStep, objToBeSent);
            if (delay > 0) {
                handler.sendMessageDelayed(msg, delay);
            } else {
                handler.dispatchMessage(msg);
            }
        }
    }

    @Override
    public void timeout_main(final int msgSeq, final int retryCount, final Object msgObj) {
        if (true || DEBUG) {
            Log.d(TAG, new StringBuffer()
                    .append("MSG_ID_LONGNODEFETCH RXTIMEOUT ").append(this.btmac).append("; msgSeq = ").append(msgSeq)
                    .toString());
        }
        handler.sendMessage(obtainMsgReconnectStd());
    }

    /**
     * Closes the cursor's current row: processed 128, a fresh uptime timetag, priority 0, and the
     * given special status written into its data and status columns. Used for exhausted retries
     * (1), buffer overflow (8) and too short a broadcast interval (9).
     */
    protected void setSpecialStatusOnCursorItem(final Cursor cursor, final int specialStatus) {
        final long tableId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        final String whereId = new StringBuffer()
                .append(BaseColumns._ID).append(" = ").append(tableId)
                .toString();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("processed", 128);
        BtMisc.updateContentValuesToCurrentUptimeTimetag(contentValues);
        final int priorityUnimportant = 0;
        contentValues.put("priority", priorityUnimportant);
        final int typeId = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        final NwkNode tmpNode = NwkSensor.Constants.Type.createNode(typeId);
        if (tmpNode != null) {
            // Logging reads the row's stored status, data and configuration, that is, its state
            // before this update, and is skipped for special status 0 or when data or
            // configuration is null.
            if ((specialStatus != 0) && NwkGlobals.NodeLog.isNodeLoggingEnabled()) {
                Log.d(TAG, "in decodeReceivedOp: update to node will be logged to disk.");
                final long realTimestamp = System.currentTimeMillis();
                final int macInt = NwkSensor.Constants.Mac.getMACInteger(cursor.getString(cursor.getColumnIndexOrThrow("mac")));
                final int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                final NwkNode sensorNode = NwkSensor.Constants.Type.createNode(type);
                if (sensorNode != null) {
                    final int status = NwkSensor.Constants.Status.fetchStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
                    sensorNode.setSpecialStatus(status);
                    final String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                    final String config = cursor.getString(cursor.getColumnIndexOrThrow("configuration"));
                    if ((data != null) && (config != null)) {
                        sensorNode.decodeDataString(data);
                        sensorNode.decodeConfigString(config);
                        NwkNodeLog.saveEndNodeLogDiskAsync(context.getApplicationContext(), realTimestamp, macInt, sensorNode);
                    }
                }
            }
            // The stored data is decoded, given the new special status and re-encoded, so other
            // fields in the data string are kept.
            String tmpRawDataStr = cursor.getString(cursor.getColumnIndexOrThrow("data"));
            tmpNode.decodeDataString(tmpRawDataStr);
            tmpNode.setSpecialStatus(specialStatus);
            tmpRawDataStr = tmpNode.encodeDataString();
            if (tmpRawDataStr != null) {
                contentValues.put("data", tmpRawDataStr);
            }
            final String statusStr = tmpNode.createStatusString();
            if (statusStr != null) {
                contentValues.put("status", statusStr);
                Log.d(TAG, new StringBuilder().append("statusStr = ").append(statusStr).toString());
            }
            final String tmpMac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
            if (DEBUG) {
                if ((tmpMac != null) && (statusStr != null)) {
                    Log.e(TAG, new StringBuilder().append("NODE_SPECIALSTATUS SET. Mac:").append(tmpMac).append(" status:").append(statusStr).toString());
                }
            }
            // Router rows are decoded with their configuration and refreshed in the bundle, taking
            // them off the cull list.
            if (typeId == 9) {
                final int tmpMacInt = NwkSensor.Constants.Mac.getMACInteger(cursor.getString(cursor.getColumnIndexOrThrow("mac")));
                final String tmpRawConfigStr = cursor.getString(cursor.getColumnIndexOrThrow("configuration"));
                tmpNode.decodeConfigString(tmpRawConfigStr);
                mState.mRouterBundle.addNewRouterOrRemoveFromCullList(tmpMacInt, (NwkNode_Router) tmpNode, tableId);
            }
        }
        // The row is updated even when its type yields no node, so processed, timetag and priority
        // change in every case.
        contentResolver.update(NwkSensor.Sensors.CONTENT_URI, contentValues, whereId, null);
    }

    void clearSnifferComReceiveMsgPendingInRawMatch () {
        // Drops the sniffer-receive matcher registered under sequence 35.
        clearRxRawMatchListWithMainTimeoutMsgSeq(35);
    }

    /**
     * The pattern's second byte lies in 0x00-0x0F, which cannot match the broadcast-end pattern
     * whose second byte is 0xFF, so both waits can be armed together; the timeout uses the
     * expected broadcast timeout.
     */
    void setupSnifferComReceive (final int retryCount) {
        final Message msgRx_dest = obtainMsgMainRx(35, null, retryCount);
        final Message msgRx_timeout = obtainMsgMainTimeout(35, null, retryCount);
        rxRawMatchList.add(new BluetoothRx.RegExpMatcher("^\\x26" + "[\\x00-\\x0F][\\x00-\\xFF]{1,256}", msgRx_dest, msgRx_timeout));
        int timeoutIntervalMsec = getExpectedBcastTimeout();
        handler.sendMessageDelayed(msgRx_timeout, timeoutIntervalMsec);
        Log.d(TAG, new StringBuffer()
                .append("Added regex: ").append("^\\x26" + "[\\x00-\\x0F][\\x00-\\xFF]{1,256}").append(", dest.what = 0x").append(Integer.toHexString(msgRx_dest.what)).append(", timeout.what = 0x").append(Integer.toHexString(msgRx_timeout.what))
                .toString());
    }

    void clearNodeProgramReceiveMsgPendingInRawMatch () {
        // Drops the program-receive matcher registered under sequence 19.
        clearRxRawMatchListWithMainTimeoutMsgSeq(19);
    }

    /**
     * Routes program frames to sequence 19 and schedules a timeout after the expected broadcast
     * timeout; when that fires first, timeout_main reconnects.
     */
    void setupNodeProgramReceive (final int retryCount) {
        final Message msgRx_dest = obtainMsgMainRx(19, null, retryCount);
        final Message msgRx_timeout = obtainMsgMainTimeout(19, null, retryCount);
        rxRawMatchList.add(new BluetoothRx.RegExpMatcher("^\\x2D" + "\\x00[\\x00-\\xFF]" + "\\x9D[\\x00-\\xFF]{1,256}", msgRx_dest, msgRx_timeout));
        int timeoutIntervalMsec = getExpectedBcastTimeout();
        handler.sendMessageDelayed(msgRx_timeout, timeoutIntervalMsec);
        Log.d(TAG, new StringBuffer()
                .append("Added regex: ").append("^\\x2D\\x00[\\x00-\\xFF]\\x9D[\\x00-\\xFF]{1,256}").append(", dest.what = 0x").append(Integer.toHexString(msgRx_dest.what)).append(", timeout.what = 0x").append(Integer.toHexString(msgRx_timeout.what))
                .toString());
    }

    void clearCamReceiveMsgPendingInRawMatch () {
        // Drops the camera-receive matcher registered under sequence 14.
        clearRxRawMatchListWithMainTimeoutMsgSeq(14);
    }

    /**
     * Same pattern as the sniffer receive but routed to sequence 14; camera and mesh-pipe modes
     * never run at the same time in this state machine, so the two do not compete.
     */
    void setupCamReceive (final int retryCount) {
        final Message msgRx_dest = obtainMsgMainRx(14, null, retryCount);
        final Message msgRx_timeout = obtainMsgMainTimeout(14, null, retryCount);
        rxRawMatchList.add(new BluetoothRx.RegExpMatcher("^\\x26" + "[\\x00-\\x0F][\\x00-\\xFF]{1,256}", msgRx_dest, msgRx_timeout));
        int timeoutIntervalMsec = getExpectedBcastTimeout();
        handler.sendMessageDelayed(msgRx_timeout, timeoutIntervalMsec);
    }

    /**
     * Every receive wait in this class uses this value from the State.
     */
    private int getExpectedBcastTimeout() {
        return mState.getExpectedBroadcastTimeoutIntervalMsec();
    }

    /**
     * Registers a matcher for the broadcast-end frame routed to msgSeq and schedules its timeout
     * after the expected broadcast timeout; when the timeout fires first, timeout_main reconnects.
     */
    private void waitBcastUart2TxBcastEndSignal(final int msgSeq, final int retryCount) {
        final Message message_dest = obtainMsgMainRx(msgSeq, null, retryCount);
        final Message message_timeout = obtainMsgMainTimeout(msgSeq, null, retryCount);
        rxRawMatchList.add(new BluetoothRx.RegExpMatcher("^\\x26\\xFF\\x00", message_dest, message_timeout));
        final int timeoutIntervalMsec = getExpectedBcastTimeout();
        handler.sendMessageDelayed(message_timeout, timeoutIntervalMsec);
        Log.d(TAG, new StringBuffer()
                .append("Sent msg to wait for next bcast end marker = ").append(message_dest.what).append(", timeout.what = ").append(message_timeout.what).append(", timeout(msec)=").append(timeoutIntervalMsec)
                .toString());
    }

    /**
     * Refreshes the instantaneous dyn values, then writes the target dyn to the gateway only when
     * no sequence-8 wait is pending and checkForNewDynTarget returns false; the reply at sequence
     * 8 makes the target current.
     */
    void checkForDynUpdates() {
        mState.updateDynInstantaneousToDynCurrent();
        final boolean dynMsgAlreadyExists = (rxRawMatchListMainTimeoutMsgSeqExists(8));
        if (!dynMsgAlreadyExists && !mState.checkForNewDynTarget(this.btmac, this.qualID)) {
            final Message message_dest = obtainMsgMainRx(8);
            final Message message_timeout = obtainMsgMainTimeout(8);
            final byte[] dynByteArray = mState.getDynTarget().convertToRawBytes();
            // The dyn bytes overwrite the tail of a cloned command template; with a 10-byte
            // template and 4 dyn bytes, indices 6 to 9 are replaced. The dyn array must not be
            // longer than the template.
            byte[] cmd = (byte[])BtConst.CMD_WRITEDYN.clone();
            for (int i=0; i<dynByteArray.length; i++) {
                cmd[cmd.length + i - dynByteArray.length] = dynByteArray[i];
            }
            rxRawMatchList.add(new BluetoothRx.RegExpMatcher("^\\x1A", message_dest, message_timeout));
            // The dyn acknowledgement gets a fixed 10-second timeout, independent of the broadcast
            // timeout.
            handler.sendMessageDelayed(message_timeout, 10000);
            try {
                writeToOutput(cmd);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves and restores the set of row ids flagged 128 across the processed reset at sequence 1.
     */
    private static class TableProcessedFlagBackuper {
        /**
         * Used as a set: each row id maps to itself.
         */
        Map<Long, Long> mProcessedIds = new HashMap<>();

        void backup (Context context) {
            // Each backup replaces the previous one.
            mProcessedIds.clear();
            final StringBuffer whereBuf = new StringBuffer()
                    .append("processed").append(" = ").append(128);
            final String where = whereBuf.toString();
            final Cursor c = context.getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        final long tRowId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
                        mProcessedIds.put(tRowId, tRowId);
                    } while(c.moveToNext());
                }
                c.close();
            }
            Log.d(TAG, new StringBuffer()
                    .append("TableProcessedFlagBackuper backuped DONE nodes: ").append(BtMisc.getQueryIdClause(new ArrayList<>(mProcessedIds.keySet())))
                    .toString());
        }

        /**
         * Restoring is one-shot: the ids are cleared afterwards, so only the first sequence 1
         * after a backup is affected; with nothing saved it only logs.
         */
        void restore (Context context) {
            if (mProcessedIds.size() > 0) {
                final List<Long> queryList = new ArrayList<>(mProcessedIds.keySet());
                final ContentValues values = new ContentValues();
                values.put("processed", 128);
                final String where = BtMisc.getQueryIdClause(queryList);
                context.getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, values, where, null);
                Log.d(TAG, new StringBuffer()
                        .append("TableProcessedFlagBackuper restored DONE nodes with where clause: ").append(where)
                        .toString());
                mProcessedIds.clear();
            } else {
                Log.d(TAG, new StringBuffer()
                        .append("TableProcessedFlagBackuper: nothing to do.")
                        .toString());
            }
        }

        void onCreate() {

        }

        /**
         * Drops any saved ids so a later restore does nothing.
         */
        void onDestroy() {
            mProcessedIds.clear();
        }
    }

}
