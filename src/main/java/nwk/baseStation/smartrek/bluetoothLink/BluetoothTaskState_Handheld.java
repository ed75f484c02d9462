/*
 * Runs the handheld node's fetch cycle over a Bluetooth link as a state machine driven by handler
 * messages, each carrying a sequence number. fetch_main sends a command for a step and registers a
 * regular-expression matcher whose reply message goes to reply_main and whose delayed timeout
 * message goes to timeout_main; those two decode the data and pick the next step. The normal loop
 * is 0, 1 (init), 4 (dyn read), 2 (poll), then back to 4. A poll or sync timeout switches to 5
 * (dyn read in seek mode), then 3 (wait for sync), then 1. The nested State holds the counters,
 * voltage filter, GPS helper and dyn-rerouting flags that all three entry points share.
 */
package nwk.baseStation.smartrek.bluetoothLink;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.mapquest.android.maps.GeoPoint;

import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNodeDat_Dyn;
import nwk.baseStation.smartrek.providers.node.NwkNode_Handheld;
import nwk.baseStation.smartrek.snifferComm.MeshPipeAndroidShared;
import nwk.baseStation.smartrek.snifferComm.MeshPipeAndroid_ConfigSyncBackendStatic;

public class BluetoothTaskState_Handheld extends BluetoothTaskState_Long
{
	/**
	 * The voltage query runs at most once per this interval, and its 12000 ms reply timeout is
	 * shorter than the interval.
	 */
	public static final long VOLTAGEQUERY_INTERVAL_MSEC = 15000L;
	public static final int VOLTAGEQUERY_TIMEOUT_MSEC = 12000;
	public static final double VOLTAGEQUERY_ALPHA = 0.025; // Low pass filter alpha value for voltage query
	State mState = null;

	public static final String TAG = "bluetooth_handheld";
	public static final boolean DEBUG = true;
	public static final boolean POLL_DYN_ENABLED = true;

	/**
	 * Once this many poll replies arrive with no valid gateway command in between, the node gets
	 * special status 5; the counter stops at this value.
	 */
	public static final int MAX_BCASTCYCLES_WITHOUT_GTWCMD = 20; // Node is flagged after x broadcast cycles with no valid gateway cmd received

	private static final int SEEKMODE_INVALID = -1;
	private static final int SEEKMODE_DISABLED = 0;
	private static final int SEEKMODE_ENABLED = 1;

	/**
	 * Starts invalid so the first flagDeviceSeekModeState call always writes a status, whichever
	 * way it goes.
	 */
	private int mIsInSeekMode = SEEKMODE_INVALID;

	// Default dyn values, taken from NwkNode_Handheld
	static final NwkNodeDat_Dyn mDummyDyn;

	/**
	 * Builds a throwaway handheld node once, only to take its default dyn for decodeDummyDyn.
	 */
	static
	{
		NwkNode_Handheld tmpNode = new NwkNode_Handheld();
		mDummyDyn = tmpNode.getDummyDyn();
	}

	public BluetoothTaskState_Handheld()
	{
		super();

		// Main message ID for handheld fetch
		mMainMsgID = 12;
	}

	@Override
	public void onCreate(ContentValues values)
	{
		super.onCreate(values);
		// State needs the context, handler, resolver, mac and qualID that super.onCreate makes
		// available, so it is built only after that call.
		mState = new State(context, handler, 10, TAG, contentResolver, btmac, qualID);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mState.onDestroy();
	}

	/**
	 * Runs the send side of each step; each branch either arms a matcher for the reply or queues
	 * the next step directly.
	 */
	@Override
	public void fetch_main(int msgSeq, int retryCount, Object msgObj)
	{
		if(DEBUG) Log.d(TAG, "MSG_ID_LONGHANDHELDFETCH " + btmac);
		if(msgSeq == 0)
		{
			if(DEBUG) Log.d(TAG, "MSG_SEQ_HANDHELDFETCH_STARTENTRYPOINT");
			handler.sendMessage(obtainMsgMainStd(1));
		}
		else if(msgSeq == 1)
		{
			if(DEBUG) Log.d(TAG, "MSG_SEQ_HANDHELDFETCH_INIT");
			mState.mAlreadyHasUpdatedDyn = false;
			
			// Also resets the current count of valid broadcast cycles without receiving a valid gateway cmd...
			mState.resetValidGtwBcastCyclesCounter(); 

			// Drops leftover poll, sync and receive matchers from an earlier cycle so a stale
			// matcher cannot fire into the restarted sequence.
			clearRxRawMatchListWithMainTimeoutMsgSeq(2);
			clearRxRawMatchListWithMainTimeoutMsgSeq(3);
			clearReceiveMsgPendingInRawMatch();

			waitBcastUart2TxBufferDoneSignal(msgSeq);
		}
		else if(msgSeq == 5 || msgSeq == 4)
		{
			// Only proceed to next step (poll/wait) after dyn operation is done
			int skipNextSeq;
			// Steps 4 (normal dyn check) and 5 (seek-mode dyn check) share this code and differ
			// only in the step that follows: 2 (poll) or 3 (wait sync).
			if(msgSeq == 4)
			{
				skipNextSeq = 2;
			}
			else
			{
				skipNextSeq = 3;
			}
			
			boolean doSkipDynCheck = false;
			
			// A dyn reply at step 6 with no reroute pending sets this flag, so the dyn just read
			// is reused once instead of being read again.
			if(mState.mAlreadyHasUpdatedDyn)
			{
				mState.mAlreadyHasUpdatedDyn = false;

				if(DEBUG)
					Log.d(TAG, "Detected already updated dyn. Skipping dyn operation...");
				doSkipDynCheck = true;
			}
			else
			{
				// Check for a dyn request that is still waiting for its answer
				BluetoothRx.RegExpMatcher tmpMatchItem = getRxRawMatchListMainTimeoutItemBySeq(6);
				// A pending step-6 matcher means a dyn read is already in flight; a second read is
				// not issued, and reply_main jumps to skipNextSeq when the step-6 reply arrives.
				if(tmpMatchItem != null)
				{
					// A dyn request is already pending (from a Master rx pkt). Since it still hasn't been answered,
					// reroute to the next step once that dyn is received.
					if(DEBUG)
						Log.d(TAG, "Detected previous dyn update request pending (from a Master rx pkt)! Request has not been answered yet. Scheduling reroute after dyn will be received.");
					mState.mCheckDynNoFollowupNeedsToReroute = true;
					mState.mCheckDynNoFollowupRerouteSeq = skipNextSeq;
				}
				else
				{
					if(DEBUG) Log.d(TAG, "Detected no previous dyn update request pending (from a Master rx pkt). Scheduling dyn check as usual.");
					scheduleNewDynCheck(msgSeq);
				}
			}
				
			// Proceed to next step immediately
			if(doSkipDynCheck)
			{
				// Only the skip path queues the next step here; the other paths advance from
				// reply_main once a dyn reply arrives.
				handler.sendMessage(obtainMsgMainStd(skipNextSeq));
			}
		}
		else if((msgSeq == 2) || (msgSeq == 3))
		{
			if(msgSeq == 3)
			{
				if(DEBUG) Log.d(TAG, "MSG_SEQ_HANDHELDFETCH_WAITSYNC: Seeking sync with master gateway...");
				waitBcastUart2TxBufferDoneSignal(msgSeq);
			}
			else if(msgSeq == 2)
			{
				if(DEBUG) Log.d(TAG, "MSG_SEQ_HANDHELDFETCH_POLL");

				// Voltage poll
				if(mState.shouldQueryVoltage())
				{
					BluetoothRx.RegExpMatcher matchItem;

					// The voltage reply is a leading header byte and one value byte, which
					// reply_main reads as buf[1].
					Message message_dest = obtainMsgMainRx(8);
					Message message_timeout = obtainMsgMainTimeout(8);
					matchItem = new BluetoothRx.RegExpMatcher("^\\x1E[\\x00-\\xFF]",
						message_dest, message_timeout);

					rxRawMatchList.add(matchItem);
					int timeoutIntervalMsec = VOLTAGEQUERY_TIMEOUT_MSEC;
					handler.sendMessageDelayed(message_timeout, timeoutIntervalMsec);

					// Also query gps
					
					// Find if sniffer comm is being used at this moment
					boolean requestingSnifferComm;
					// Passes whether the mesh pipe is busy into getLatLonEncoded, which returns
					// the bytes placed in the combined command.
					if(!MeshPipeAndroidShared.isIdle())
					{
						requestingSnifferComm = true;
						Log.d(TAG, "mesh pipe android active for sniffer. requestingSnifferComm=true");
						Log.d("MeshPipeAndroid1", "mesh pipe android active for sniffer. requestingSnifferComm=true");
					}
					else
					{
						requestingSnifferComm = false;
					}
					byte[] encoded = mState.mHandheldGPS.getLatLonEncoded(requestingSnifferComm);

					GeoPoint latlon = mState.mHandheldGPS.getLatLon();
					// Stores the position in the node's provider row whenever a fix exists,
					// whether or not it is sent out.
					if(latlon != null)
					{
						ContentValues values = new ContentValues();
						values.put("latitude", latlon.getLatitudeE6()); // Latitude in microdegrees (degrees * 1E6)
						values.put("longitude", latlon.getLongitudeE6()); // Longitude in microdegrees (degrees * 1E6)
						BtQuery.setValues(contentResolver, btmac, qualID, values);
					}
					
					// Also send the gps, if available and buf correct
					byte[] tmpCmd = (byte[])BtConst.CMD_HANDHELD_VOLTAGEGPS_EXEC.clone();
					// Copies the 8 encoded bytes into offsets 4 to 11 of a cloned 12-byte command,
					// so the shared constant stays unchanged; if either size differs, the plain
					// local command is sent without position.
					if(encoded.length == 8 && tmpCmd.length == 12)
					{
						System.arraycopy(encoded, 0, tmpCmd, 4, encoded.length);
						try{ writeToOutput(tmpCmd); } catch (Exception e) { e.printStackTrace(); }
					}
					else
					{
						try{ writeToOutput((byte[])BtConst.CMD_LOCAL_EXEC.clone()); } catch (Exception e) { e.printStackTrace(); }
					}
				}

				// Any pending mesh pipe frame goes out on every poll, even when no voltage query
				// was due.
				byte[] meshPipeTx = MeshPipeAndroidShared.txLoop();
				if(meshPipeTx != null)
				{
					if(DEBUG) Log.d(TAG, "mesh pipe tx pending! we send msg out. Msg: " + BluetoothRx.sprintByteBuffer(meshPipeTx));
					Log.d("MeshPipeAndroid1", "mesh pipe tx pending! we send msg out. Msg: " + BluetoothRx.sprintByteBuffer(meshPipeTx));
					try{ writeToOutput(meshPipeTx); } catch (Exception e) { e.printStackTrace(); }
				}
				else
				{
					if(DEBUG) Log.d(TAG, "mesh pipe tx. none pending.");
					Log.d("MeshPipeAndroid1", "mesh pipe tx. none pending.");
				}

				// Do clearReceive after all serial commands are sent!
				clearReceiveMsgPendingInRawMatch();

				// Re-arms the receive matcher for step 14 with a fresh timeout after the old one
				// was cleared, so packets during this broadcast cycle are captured.
				setupReceive();

				if(DEBUG) Log.d(TAG, "Poll: queue new msg to wait for long gateway response");

				// The poll ends by waiting for the next buffer-done marker; its reply counts one
				// broadcast cycle and restarts at step 4.
				waitBcastUart2TxBufferDoneSignal(msgSeq);
			}
		}
	}

	/**
	 * Decodes the buffer matched for a step and chooses the next step; delay is never set above
	 * zero here, so the next step always runs at once through dispatchMessage on this thread.
	 */
	@Override
	public void reply_main(int msgSeq, int retryCount, Object msgObj, long timestamp, byte[] buf)
	{
		if(DEBUG)
		Log.d(TAG, "MSG_ID_LONGHANDHELDFETCH RX " + btmac);
		
		boolean goToNextStepFlag = false;
		int delay = -1;
		int nextStep = 0;
		Object objToBeSent = null;

		if(msgSeq == 1)
		{
			if(DEBUG) Log.d(TAG, "REPLY MSG_SEQ_HANDHELDFETCH_INIT");
			mState.mLastPollTimestamp = timestamp;
			
			goToNextStepFlag = true;
			nextStep = 4;

		}
		else if(msgSeq == 2)
		{
			if(DEBUG) Log.d(TAG, "REPLY MSG_SEQ_HANDHELDFETCH_POLL");

			mState.mLastPollTimestamp = timestamp;

			// Counts poll cycles; only a valid gateway command, a sniffer message or a new init
			// sets it back to zero.
			mState.incValidGtwBcastCyclesCounter();
			
			goToNextStepFlag = true;
			nextStep = 4;
		}
		// WAITSYNC is only entered after the seek mode dyn check
		else if(msgSeq == 3)
		{
			if(DEBUG) Log.d(TAG, "REPLY MSG_SEQ_HANDHELDFETCH_WAITSYNC");
			flagDeviceSeekModeState(false); // Device has just received a gtw beacon, thus it's not in seek mode now
			mState.mLastPollTimestamp = timestamp;

			goToNextStepFlag = true;
			nextStep = 1; // WAITSYNC was successful
		}
		else if(msgSeq == 14)
		{
			if(DEBUG) Log.d(TAG, btmac + " REPLY MSG_SEQ_HANDHELDFETCH_RECEIVE");
			
			if(DEBUG) Log.d(TAG, btmac + " received: " + BluetoothRx.sprintByteBuffer(buf));
			// Routes on the first byte: 43 is another end node's data, 44 is a gateway beacon
			// command and 38 is a mesh pipe frame. Any other first byte accepted by the receive
			// pattern is only logged.
			if((buf != null) && (buf.length >= 1))
			{
				int tmpByte = BluetoothRx.uint8_t_to_jint(buf[0]);

				if(tmpByte == 43)
				{
					if(DEBUG) Log.d(TAG, btmac + " received sniffed data air packet (air coming from another end node)");
					decodeReceived_EndNodeData(buf);
				}
				else if (tmpByte == 44) // Rx gateway beacon external commands to local
				{
					if(DEBUG) Log.d(TAG, btmac + " received sniffed gtw air packet (air coming from gtw)");

					// Config changes are blocked for macs currently being sent back by the mesh pipe config sync
					if(decodeReceived_GtwCmd(buf, 
						new OnCheckConfigForBlockedMac(){public boolean isBlocked(int macInt){return MeshPipeAndroid_ConfigSyncBackendStatic.isMacBeingSentBack(macInt);}}
						)
						)
					{	
						// Only a gateway command that decodes successfully resets the no-command
						// counter.
						mState.resetValidGtwBcastCyclesCounter();
					}
				}
				else if(tmpByte == 38) // Mesh pipe / sniffer comm
				{
					Log.d(TAG, "received SNIFFERCOM msg: " + BluetoothRx.sprintByteBuffer(buf));
					Log.d("MeshPipeAndroid1", "received SNIFFERCOM msg: " + BluetoothRx.sprintByteBuffer(buf));
					mState.resetValidGtwBcastCyclesCounter();

					MeshPipeAndroidShared.rx(buf);
				}
			}
			
			// Receiving continues after every packet, but a step-14 timeout does not re-arm it;
			// the next poll does.
			setupReceive();
			if(DEBUG) Log.d(TAG, "Immediate priority re-queue new msg to wait for long gateway responses...");
		}
		else if(msgSeq == 6)
		{
			if(DEBUG) Log.d(TAG, btmac + " REPLY MSG_SEQ_HANDHELDFETCH_CHECKDYNNOFOLLOWUP");
			decodeDynFromBuf(buf);

			// Set by fetch_main when step 4 or 5 found this read already in flight, so this reply
			// must also resume the loop.
			if(mState.mCheckDynNoFollowupNeedsToReroute)
			{
				// Force a recheck in the next cycle and reroute to the step that was waiting for this dyn
				mState.mAlreadyHasUpdatedDyn = false;

				goToNextStepFlag = true;
				nextStep = mState.mCheckDynNoFollowupRerouteSeq;
			}
			else
			{
				// Now, flag it as updated in order not to check this time
				mState.mAlreadyHasUpdatedDyn = true;
			}
			
			// Clear control variables
			mState.mCheckDynNoFollowupNeedsToReroute = false;
			mState.mCheckDynNoFollowupRerouteSeq = -1; // -1 => not rerouting
		}
		else if(msgSeq == 4)
		{
			if(DEBUG) Log.d(TAG, btmac + " REPLY MSG_SEQ_HANDHELDFETCH_CHECKDYN");
			decodeDynFromBuf(buf);

			goToNextStepFlag = true;
			nextStep = 2;
		}
		else if(msgSeq == 5)
		{
			if(DEBUG) Log.d(TAG, btmac + " REPLY MSG_SEQ_HANDHELDFETCH_CHECKDYNSEEKMODE");
			flagDeviceSeekModeState(true);
			decodeDynFromBuf(buf);

			goToNextStepFlag = true;
			nextStep = 3;
		}
		else if(msgSeq == 8)
		{
			if(DEBUG) Log.d(TAG, btmac + " REPLY MSG_SEQ_HANDHELDFETCH_VOLTAGERX");
			// Packets shorter than 2 bytes are dropped without changing the stored voltage.
			if(buf.length >= 2)
			{
				// Save the filtered voltage into the node data and status
				int rawVoltage = BluetoothRx.uint8_t_to_jint(buf[1]);

				// Filters the raw byte before storing, so one bad sample moves the stored value
				// only slightly.
				double realVoltage = mState.getFilteredVoltage(rawVoltage);

				NwkNode_Handheld node = (NwkNode_Handheld)NwkSensor.Constants.Type.createNode(7);
				if(node != null)
				{
					// Decodes the stored config and data, changes only the voltage, then writes
					// data and a rebuilt status back, so other stored fields keep their values.
					ContentValues inVals = BtQuery.getValues(contentResolver, btmac, qualID);
					if(inVals != null)
					{
						String rawConfigStr = inVals.getAsString("configuration");
						String rawDataStr = inVals.getAsString("data");
						node.decodeConfigString(rawConfigStr);
						node.decodeDataString(rawDataStr);
						
						node.setVoltage(realVoltage);
						String outDataStr = node.encodeDataString();

						String statusString = node.createStatusString();
						
						ContentValues outVals = new ContentValues();
						if(outDataStr != null) outVals.put("data", outDataStr);
						if(statusString != null) outVals.put("status", statusString);

						BtQuery.setValues(contentResolver, btmac, qualID, outVals);
					}
				}
			}
		}

		if(goToNextStepFlag)
		{
			Message messageDelayed = obtainMsgMainStd(nextStep, objToBeSent);
			if(delay > 0)
			{
				handler.sendMessageDelayed(messageDelayed, delay);
			}
			else
			{
				handler.dispatchMessage(messageDelayed);
			}
		}
	}

	/**
	 * Decides what a missed reply means: steps 1 to 3 switch to the seek-mode dyn check, steps 8
	 * and 14 are ignored, and every other step (watchdog 7 and dyn checks 4, 5 and 6 included)
	 * reconnects the link.
	 */
	@Override
	public void timeout_main(int msgSeq, int retryCount, Object msgObj)
	{
		if(DEBUG) Log.d(TAG, "MSG_ID_LONGHANDHELDFETCH RXTIMEOUT " + btmac);

		boolean doRestart = true;

		if(msgSeq == 7)
		{
			Log.e(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_WATCHDOGTIMEOUT");
		}
		else if(msgSeq == 6)
		{
			if(DEBUG) Log.d(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_CHECKDYNNOFOLLOWUP");
		}
		else if(msgSeq == 4)
		{
			if(DEBUG) Log.d(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_CHECKDYN");
		}
		else if(msgSeq == 5)
		{
			if(DEBUG) Log.d(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_CHECKDYNSEEKMODE");
		}
		else if((msgSeq == 1) || (msgSeq == 2) ||
				(msgSeq == 3))
		{
			if(msgSeq == 1)
			{
				if(DEBUG) Log.d(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_INIT");
			}
			else if(msgSeq == 2)
			{
				if(DEBUG) Log.d(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_POLL");
			}
			else if(msgSeq == 3)
			{
				if(DEBUG) Log.d(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_WAITSYNC");
			}

			// After a timeout on the polling state, re-check the dyn to see if the node is in seek mode

			doRestart = false;

			if(DEBUG) Log.d(TAG, "POLL/WAITSYNC timeout detected. Attempting to check DYN to see if node is in seek mode...");

			// Step 5 marks the node as in seek mode when the dyn reply arrives and then waits for
			// sync at step 3. If that wait also times out, control returns here, so the loop stays
			// in seek mode until a marker arrives.
			handler.sendMessage(obtainMsgMainStd(5));
		}
		else if(msgSeq == 8)
		{
			if(DEBUG) Log.d(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_VOLTAGERX");
			// A missing voltage reply is not fatal; the next query happens after
			// VOLTAGEQUERY_INTERVAL_MSEC.
			doRestart = false;
		}
		else if(msgSeq == 14)
		{
			if(DEBUG) Log.d(TAG, "Timeout at MSG_SEQ_HANDHELDFETCH_RECEIVE");

			doRestart = false;
		}

		if(doRestart)
		{
			handler.sendMessage(obtainMsgReconnectStd());
		}
	}

	/**
	 * Registers the dyn reply matcher and its 10 s timeout under msgSeq without sending anything.
	 */
	private void scheduleNewDynCheck_msgOnly(int msgSeq)
	{
		Message message_dest, message_timeout;
		BluetoothRx.RegExpMatcher matchItem;

		message_dest = obtainMsgMainRx(msgSeq);
		message_timeout = obtainMsgMainTimeout(msgSeq);
		matchItem = new BluetoothRx.RegExpMatcher("^\\x13\\x01\\x02\\x06[\\x00-\\xFF]{6,6}", // DYN is 6 bytes long after the 4 header bytes
			message_dest, message_timeout);
		rxRawMatchList.add(matchItem);
		int timeoutIntervalMsec = 10000; // 10 seconds to receive current dyn info
		handler.sendMessageDelayed(message_timeout, timeoutIntervalMsec);
	}

	/**
	 * The matcher is added before the read command is written, so a fast reply already finds it
	 * registered; a write failure is only printed and the 10 s timeout then handles it.
	 */
	private void scheduleNewDynCheck(int msgSeq)
	{
		scheduleNewDynCheck_msgOnly(msgSeq);

		try
		{
			{
				writeToOutput(BtConst.CMD_READREGISTER_DYN);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the watchdog to three expected broadcast intervals; for example, an expected interval
	 * of 2000 ms gives 6000 ms. The watchdog fires as step 7, which reconnects.
	 */
	private void scheduleNewWatchdogTimeout()
	{
		int timeoutIntervalMsec = getExpectedBcastTimeout();
		timeoutIntervalMsec *= 3; // Three broadcast intervals

		if(DEBUG) Log.d(TAG, "Watchdog scheduled. Delay set at: " + timeoutIntervalMsec + " msec.");
		Message messageDelayed = obtainMsgMainTimeout(7);
		handler.sendMessageDelayed(messageDelayed, timeoutIntervalMsec);
	}

	private void clearWatchdog()
	{
		if(DEBUG) Log.d(TAG, "Watchdog cleared, and new watchdog scheduled.");
		// Removes pending handler messages with this combined code before a new watchdog is
		// queued, so each call pushes the watchdog deadline later.
		handler.removeMessages(mMainMsgID | 0x600 | 0x7000);
		scheduleNewWatchdogTimeout();
	}

	private int getExpectedBcastTimeout()
	{
		return mState.getExpectedBroadcastTimeoutIntervalMsec();
	}

	/**
	 * Waits for a reply whose first byte is 0x2A, with the expected broadcast interval as timeout.
	 * Every step that waits this way also resets the watchdog, so the watchdog fires only when no
	 * waiting step has run for three intervals.
	 */
	private void waitBcastUart2TxBufferDoneSignal(int msgSeq)
	{
		Message message_dest, message_timeout;
		BluetoothRx.RegExpMatcher matchItem;

		message_dest = obtainMsgMainRx(msgSeq);
		message_timeout = obtainMsgMainTimeout(msgSeq);
		matchItem = new BluetoothRx.RegExpMatcher("^\\x2A", message_dest, message_timeout);

		rxRawMatchList.add(matchItem);
		int timeoutIntervalMsec = getExpectedBcastTimeout();
		handler.sendMessageDelayed(message_timeout, timeoutIntervalMsec);

		if(DEBUG) Log.d(TAG, "Sent msg to wait for next buffer done marker = " + message_dest.what + ", timeout.what = " + 
				message_timeout.what + ", timeout(msec)=" + timeoutIntervalMsec);
		
		clearWatchdog();
	}

	void clearReceiveMsgPendingInRawMatch()
	{
		clearRxRawMatchListWithMainTimeoutMsgSeq(14);
	}

	/**
	 * Arms the catch-all receive for step 14; its timeout is one expected broadcast interval and
	 * only logs.
	 */
	private void setupReceive()
	{
		Message message_dest, message_timeout;
		BluetoothRx.RegExpMatcher matchItem;

		message_dest = obtainMsgMainRx(14);
		message_timeout = obtainMsgMainTimeout(14);

		// Listen for internal commands, incoming data packets and mesh pipe messages
		matchItem = new BluetoothRx.RegExpMatcher("^[\\x26\\x29\\x2B\\x2C][\\x00-\\x0F][\\x00-\\xFF]{1,256}", message_dest, message_timeout);
		// Accepts a first byte from the four listed values, a second byte from 0x00 to 0x0F, then
		// 1 to 256 more bytes.
		rxRawMatchList.add(matchItem);

		int timeoutIntervalMsec = getExpectedBcastTimeout();

		handler.sendMessageDelayed(message_timeout, timeoutIntervalMsec);

		if(DEBUG) Log.d(TAG, "setUpReceive called.");
	}

	/**
	 * Copies one decoded dyn into the instantaneous, current and target dyn alike and broadcasts
	 * it, so all three agree after every read.
	 */
	private void decodeDynFromBuf(byte[] buf)
	{
		if(buf != null) // No min length check here
		{
			// Dyn payload starts after the 4 header bytes
			NwkNodeDat_Dyn dyn = new NwkNodeDat_Dyn();
			dyn.decodeFromRawBytes(buf, 4);
			mState.mDynCurrentInstantaneous.setValues(dyn);
			mState.mDynCurrent.setValues(dyn);
			mState.mDynTarget.setValues(dyn);
			
			sendRxDynIntent(dyn);
			
			if(DEBUG) Log.d(TAG, btmac + " checked current dyn received answer from DNT. dyn = " + BluetoothRx.sprintByteBuffer(buf));
		}
		else
		{
			if(DEBUG) Log.d(TAG, "in decodeDynFromBuf: null buffer. Skipping dyn decode operation.");
		}
	}

	/**
	 * Same effect as decodeDynFromBuf but with the handheld defaults and no broadcast.
	 */
	private void decodeDummyDyn()
	{
		mState.mDynCurrentInstantaneous.setValues(mDummyDyn);
		mState.mDynCurrent.setValues(mDummyDyn);
		mState.mDynTarget.setValues(mDummyDyn);

		if(DEBUG) Log.d(TAG, "fake dyn used (handheld node defaults)");
	}

	private void flagDeviceSeekModeState(boolean isInSeekMode)
	{
		int seekMode = (isInSeekMode ? SEEKMODE_ENABLED : SEEKMODE_DISABLED);

		// The provider is written only when the mode changes, so repeated syncs or seek checks
		// cause no repeated writes; 4 marks seek mode, 0 clears it.
		if(seekMode != mIsInSeekMode)
		{
			if(seekMode == SEEKMODE_ENABLED)
			{
				BtQuery.setNodeSpecialStatus(contentResolver, new BtQuery.NodeInfo(btmac, qualID), 4);
			}
			else
			{
				BtQuery.setNodeSpecialStatus(contentResolver, new BtQuery.NodeInfo(btmac, qualID), 0);
			}
			mIsInSeekMode = seekMode;
		}
	}

	/**
	 * Holds everything that persists across steps of one link; it is created in onCreate and
	 * released in onDestroy, which also stops the GPS helper.
	 */
	public static class State extends BluetoothGenericLongState
	{
	    private int mGtwValidBcastCyclesCounter = 0;
		public long mLastPollTimestamp;
		private long mLastVoltageQueryTimestamp = -1;
		/**
		 * A sentinel below the -20.0 check in getFilteredVoltage, meaning no sample has been
		 * filtered yet.
		 */
		private double mFilteredRawVoltageValue = -666.0;
		public boolean mAlreadyHasUpdatedDyn = false;
		public boolean mCheckDynNoFollowupNeedsToReroute = false;
		/**
		 * Step that the next step-6 dyn reply should jump to; -1 while no reroute is pending.
		 */
		public int mCheckDynNoFollowupRerouteSeq = -1;
		public HandheldGPS mHandheldGPS = null;

		final Context mContext;
		
	
		public State(Context context, Handler currentThreadContextHandler, int slotLenMsec, String logTag, ContentResolver contentResolver, String btmac, long qualID)
		{
			super(slotLenMsec, logTag, contentResolver, btmac, qualID);
			
			// Keeps the application context, so the GPS helper does not hold on to a shorter-lived
			// context.
			mContext = context.getApplicationContext();
			// GPS query is enabled here
			mHandheldGPS = new HandheldGPS(mContext);
			mHandheldGPS.onCreate();
			
			// Feed the current node mac into the mesh pipe subsystem
			String macStr = BtQuery.getMACString(mContext.getContentResolver(), btmac, qualID);
			// Registers this node's mac with the mesh pipe, so mesh traffic relayed through it is
			// tagged with this node.
			int macInt = NwkSensor.Constants.Mac.getMACInteger(macStr);
			MeshPipeAndroidShared.setCurrentMac(macInt, true);
		}
		
		/**
		 * Scales the raw byte by 0.05 and smooths it exponentially. For example, a first raw byte
		 * of 240 gives 12.0 as is; a next byte of 200 (10.0) gives 12.0 + 0.025 * (10.0 - 12.0) =
		 * 11.95.
		 */
		public double getFilteredVoltage(int rawVoltageByte)
		{
			double previousValue, currentValue;
			double tmp = ((double)rawVoltageByte) * 0.05;
			// Any real sample is at least 0, so only the initial sentinel takes this branch.
			if(mFilteredRawVoltageValue < -20.0) // No value filtered yet
			{
				currentValue = tmp;
				mFilteredRawVoltageValue = currentValue;
			}
			else
			{
				previousValue = mFilteredRawVoltageValue;

				// Low pass for the new value. New = OLD + ALPHA * (NEW - OLD)
				currentValue = previousValue + VOLTAGEQUERY_ALPHA * (tmp - previousValue);
				
				mFilteredRawVoltageValue = currentValue;
			}

			return currentValue;
		}

		/**
		 * Clears the no-command status (0) only if the counter had reached its limit, so normal
		 * resets write nothing to the provider.
		 */
		public void resetValidGtwBcastCyclesCounter()
	    {   
	    	if(mGtwValidBcastCyclesCounter >= MAX_BCASTCYCLES_WITHOUT_GTWCMD)
	    	{
	    		BtQuery.setNodeSpecialStatus(mContentResolver, new BtQuery.NodeInfo(mBtmac, mQualID), 0);
	    	}

	    	mGtwValidBcastCyclesCounter = 0;
	    }

		public void incValidGtwBcastCyclesCounter()
		{
		    // The counter stops at the limit, so status 5 is written once when the limit is
		    // reached, not on every later cycle; for example, the 20th poll without a command sets
		    // status 5.
		    if(mGtwValidBcastCyclesCounter < MAX_BCASTCYCLES_WITHOUT_GTWCMD)
		    {
		    	mGtwValidBcastCyclesCounter++;
		    	if(mGtwValidBcastCyclesCounter >= MAX_BCASTCYCLES_WITHOUT_GTWCMD)
		    	{
		    		BtQuery.setNodeSpecialStatus(mContentResolver, new BtQuery.NodeInfo(mBtmac, mQualID), 5);
		    	}
		    }
		}

		/**
		 * Checks and claims the slot in one call, so a true result also starts the next 15000 ms
		 * interval. For example, a query at uptime 100000 blocks later queries until after 115000.
		 */
		public boolean shouldQueryVoltage()
		{
			long currentTime = SystemClock.uptimeMillis();
			boolean shouldQuery;

			// The initial timestamp of -1 makes the first call true once uptime exceeds 14999 ms.
			if((currentTime - mLastVoltageQueryTimestamp) > VOLTAGEQUERY_INTERVAL_MSEC)
			{
				mLastVoltageQueryTimestamp = currentTime;
				shouldQuery = true;
			}
			else
			{
				shouldQuery = false;
			}

			return shouldQuery;
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			mHandheldGPS.onDestroy();
		}
	}
	
}
