/*
 * Brings a Bluetooth-linked radio node through a first-connected register check, then decodes the
 * frames it relays into rows of the sensors provider. onCreate queues one of three starts: the
 * main phase directly, the check at step 0 (with a reset), or the check at step 1. After that,
 * fetch, reply and timeout route each handler message by its id to the check handlers or to the
 * main-phase hooks. Each check step writes one command, registers a regex matcher on
 * rxRawMatchList and posts a 3-second timeout. The matching reply compares the register with its
 * expected value and then moves on, queues a corrective write, or starts the main phase. The
 * decode helpers split gateway and end-node frames into per-mac payloads, update the matching
 * sensor row, and broadcast RSSI and dyn values as intents whose action carries the btmac.
 */
package nwk.baseStation.smartrek.bluetoothLink;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.NwkNodesRowFlagger;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNode;
import nwk.baseStation.smartrek.providers.node.NwkNodeConst;
import nwk.baseStation.smartrek.providers.node.NwkNodeDat_Dyn;
import nwk.baseStation.smartrek.providers.node.NwkNodeLog;
import nwk.baseStation.smartrek.providers.node.NwkNode_DNT;

/**
 * Relies on handler, btmac, context, contentResolver, qualID, rxRawMatchList, mMainMsgID,
 * writeToOutput and obtainMsgStartmainStd, none of which is declared here, so they come from
 * BluetoothTaskState.
 */
public class BluetoothTaskState_Long extends BluetoothTaskState {
	public final static String TAG = "BluetoothTaskState_Long";
    /**
     * Gates every Log.d call in this class; Log.e and Log.w calls are not gated and are always
     * written.
     */
    public final static boolean DEBUG = true;

    //////////////////////////////////////////////////////////////begin rssi intent support
    public final static String EXTRA_RSSI = "rssi";
    /**
     * The full action is this base with the btmac appended, so each Bluetooth link broadcasts on
     * an action of its own and receivers filter by link.
     */
    public final static String ACTION_RECEIVEDRSSI_BASE =
            "nwk.baseStation.smartrek.bluetoothLink.BluetoothTaskState_Long.ACTION_RECEIVEDRSSI.";

    /**
     * Called by receivedRSSIIntent with the RSSI extra of a matching intent.
     */
    public interface OnReceiveRSSIIntentListener {
        public void OnReceive(int rssi);
    }

    /**
     * Returns null when tmpBtmac is null, so callers must null-check before registering a filter;
     * otherwise the result is ACTION_RECEIVEDRSSI_BASE followed directly by the btmac text.
     */
    public static String generateRSSIIntentName(final String tmpBtmac) {
        String ret = null;
        if (tmpBtmac != null) {
            ret = new StringBuffer().append(ACTION_RECEIVEDRSSI_BASE).append(tmpBtmac).toString();
        }
        return ret;
    }

    /**
     * Returns true whenever the intent action matches this btmac, even if no listener is given or
     * no RSSI reaches it. Callers can therefore use the result to stop trying other intent
     * handlers.
     */
    public static boolean receivedRSSIIntent(final Intent intent, final String tmpBtmac,
            final OnReceiveRSSIIntentListener listener) {
        boolean ret = false;

        if (tmpBtmac != null && intent != null && intent.getAction() != null) {
            String action = generateRSSIIntentName(tmpBtmac);

            if (intent.getAction().equals(action)) {
                ret = true;

                // -1 is the default for a missing extra and is treated as "no value", so an RSSI
                // of exactly -1 is never passed to the listener.
                final int rssi = intent.getIntExtra(EXTRA_RSSI, -1);

                if (listener != null && rssi != -1) {
                    listener.OnReceive(rssi);
                }
            }
        }

        return ret;
    }

    /**
     * Sends nothing when btmac or context is null; called from both frame decoders before their
     * payloads are validated.
     */
    protected void sendRSSIIntent(final int rssi) {
        if (btmac != null && context != null) {
            String action = generateRSSIIntentName(btmac);
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_RSSI, rssi);

            context.sendBroadcast(intent);
        }
    }
    //////////////////////////////////////////////////////////////end rssi intent support

	@Override
	public void onCreate(ContentValues settings) {
		// Both flags start false and only become true for a non-null settings object holding a
		// Boolean true under the key, so missing settings, missing keys and false values all give
		// the default path.
		boolean forceReset, bypassFirstConnected;
		{
			forceReset = false;
			bypassFirstConnected = false;

			if (settings != null) {
				Boolean tmpForceReset = settings.getAsBoolean(SETTING_FORCEDNTRESET);
				if (tmpForceReset != null) {
					if (tmpForceReset.booleanValue()) {
						forceReset = true;
					}
				}

				Boolean tmpBypassFirstConnected = settings.getAsBoolean(SETTING_BYPASSFIRSTCONNECTED);
				if (tmpBypassFirstConnected != null) {
					if (tmpBypassFirstConnected.booleanValue()) {
						bypassFirstConnected = true;
					}
				}
			}
		}

		// Bypass takes precedence: when it is set, forceReset is never looked at and the register
		// check is skipped entirely.
		if (bypassFirstConnected) {
			if (DEBUG) {
				Log.d(TAG, "in onCreate: bypass first connected mode is ENABLED.");
			}

			handler.sendMessage(obtainMsgStartmainStd());
		} else {
			if (DEBUG) {
				Log.d(TAG, "in onCreate: do NOT bypass first connected.");
			}

			// The message what 4 below is step 0 shifted into the upper bits (0 << 12 | 4), which
			// fetch routes to fetch_firstConnectedCheck with msgSeq 0.
			if (forceReset) {
				if (DEBUG) {
					Log.d(TAG, "in onCreate: force reset requested.");
				}

				// first connected check starting at seq 0 (reset)
				handler.sendMessage(BtMessage.obtain(handler, 4, 0, 0));
			} else {
				// 4100 below equals 1 << 12 | 4 (4096 + 4), the same step encoding
				// reply_firstConnectedCheck builds, so the check starts at step 1 and no reset
				// command is sent.
				if (DEBUG) {
					Log.d(TAG, "in onCreate: force reset NOT requested.");
				}

				// first connected check starting at seq 1 (no reset)
				handler.sendMessage(BtMessage.obtain(handler, 4100, 0, 0));
			}
		}
	}

	/**
	 * Nothing to release; pending handler messages and matchers are not touched here.
	 */
	@Override
	public void onDestroy() {
		
	}

	/**
	 * mMainMsgID is compared first, so if it ever equalled 4 or 5 the main-phase handler would
	 * take those messages. Id 4 is the register check. Id 5 only exists here and starts the main
	 * phase at sequence 0 with no object. Any other id is ignored.
	 */
	@Override
	public final void fetch(int msgID, int msgSeq, int retryCount, Object msgObj) {
        if (msgID == mMainMsgID) {
            if (DEBUG) {
                Log.d(TAG, "rerouting to main msg fetch...");
            }

            fetch_main(msgSeq, retryCount, msgObj);
        } else if (msgID == 4) {
            if (DEBUG) {
                Log.d(TAG, "rerouting to firstConnected msg fetch...");
            }

            fetch_firstConnectedCheck(msgSeq, retryCount, msgObj);
        } else if (msgID == 5) {
            if (DEBUG) {
                Log.d(TAG, "sending startmain signal in fetch...");
            }

            // Same start the bypass path in onCreate gets through obtainMsgStartmainStd, but built
            // with explicit arguments.
            handler.sendMessage((BtMessage.obtain(handler, mMainMsgID, 0, 0, null)));
        }
	}

	/**
	 * Only the main id and id 4 produce replies here; id 5 never registers a matcher, so it has no
	 * reply or timeout branch.
	 */
	@Override
	public final void reply(int msgID, int msgSeq, int retryCount, Object msgObj, long timestamp, byte[] buf) {
        if (msgID == mMainMsgID) {
            if (DEBUG) {
                Log.d(TAG, "rerouting to main msg reply...");
            }
            
            reply_main(msgSeq, retryCount, msgObj, timestamp, buf);
        } else if (msgID == 4) {
            if (DEBUG) {
                Log.d(TAG, "rerouting to firstConnected msg reply...");
            }
            
            reply_firstConnectedCheck(msgSeq, retryCount, msgObj, timestamp, buf);
        }
	}

	/**
	 * Timeouts mirror reply routing; an unmatched id is dropped without a retry.
	 */
	@Override
	public final void timeout(int msgID, int msgSeq, int retryCount, Object msgObj) {
        if (msgID == mMainMsgID) {
            if (DEBUG) {
                Log.d(TAG, "rerouting to main msg timeout...");
            }
            
            timeout_main(msgSeq, retryCount, msgObj);
        } else if (msgID == 4) {
            if (DEBUG) {
                Log.d(TAG, "rerouting to firstConnected msg timeout...");
            }
            
            timeout_firstConnectedCheck(msgSeq, retryCount, msgObj);
        }
	}

	
	// do first connected check...
	/*
	 * Parameters description... msgSeq: task sequence number; retryCount:
	 * number of retries so far; msgObj: the correct value to write to the
	 * register (ONLY WITH WRITE_REGxx SEQUENCE NUMBERS).
	 */
	public final void fetch_firstConnectedCheck(int msgSeq, int retryCount, Object msgObj) {
		// Every step builds message_dest and message_timeout, registers a matcher for the expected
		// reply, writes the command, and always posts the timeout; the reply handler picks the
		// next step.
		if (DEBUG)
        	Log.d(TAG_FIRSTCONNECTED, "MSG_ID_FIRSTCONNECTEDCHECK " + btmac);

		// sequence number sits above the low 12 bits (message id and flags)
		Message message_dest = BtMessage.obtain(handler,
				msgSeq << 12 | 0x204,
				retryCount, 0);
		
			// Both messages carry the current retryCount in arg1 so timeout_firstConnectedCheck
			// can keep counting. For step 3, for example, the what values are 3 << 12 | 0x204 =
			// 12804 and 3 << 12 | 0x604 = 13828.
			Message message_timeout = BtMessage.obtain(handler,
					msgSeq << 12 | 0x604,
					retryCount, 0);

		// The reset reply only needs to start with 0x12; reply_firstConnectedCheck then waits 10
		// seconds before reading step 1.
		if (msgSeq == 0) {
			// do a reset.
			rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
					"^\\x12", message_dest,
					message_timeout));
			// A failed write is only printed; the timeout posted at the end of this method still
			// fires and drives the retry of this step.
			try {
				writeToOutput(BtConst.CMD_RESET);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 1) {
			// check the num addr bytes...
			rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
					"^\\x13\\x00\\x01\\x01[\\x00-\\xFF]",
					message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_ADDRESSLEN);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 2) {
			// In each read pattern the fourth byte equals the count of value bytes that follow: 1
			// for single registers, 8 here and 6 for the dyn read at step 12.
			// reply_firstConnectedCheck reads its values by counting back from the end of buf.
			rxRawMatchList
					.add(new BluetoothRx.RegExpMatcher(
							"^\\x13\\x00\\x00\\x08[\\x00-\\xFF]{8,8}",
							message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_ADDRESS);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 3) {
			rxRawMatchList
					.add(new BluetoothRx.RegExpMatcher(
							"^\\x13\\x00\\x08\\x01[\\x00-\\xFF]",
							message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_SLEEPMODE);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 4) {
			rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
					"^\\x13\\x00\\x03\\x01[\\x00-\\xFF]",
					message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_NWK);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 5) {
			rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
					"^\\x13\\x00\\x04\\x01[\\x00-\\xFF]",
					message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_CHANNEL);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 6) {
			rxRawMatchList
					.add(new BluetoothRx.RegExpMatcher(
							"^\\x13\\x00\\x07\\x01[\\x00-\\xFF]",
							message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_RFNODETYPE);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 7) {
			rxRawMatchList
					.add(new BluetoothRx.RegExpMatcher(
							"^\\x13\\x00\\x0B\\x01[\\x00-\\xFF]",
							message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_PRESETRF);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 8) {
			rxRawMatchList
					.add(new BluetoothRx.RegExpMatcher(
							"^\\x13\\x00\\x10\\x01[\\x00-\\xFF]",
							message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_SNIFFBCASTIN);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 10) {
			// Steps 9 and 11 have no branch, so the chain goes from 8 straight to 10 and from 10
			// to 12.
			rxRawMatchList
					.add(new BluetoothRx.RegExpMatcher(
							"^\\x13\\x00\\x11\\x01[\\x00-\\xFF]",
							message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_MODIFYENABLENOTIFICATIONFLAGSMASK);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 12) {
			rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
					"^\\x13\\x01\\x02\\x06[\\x00-\\xFF]{6,6}",
					message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_READREGISTER_DYN);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 19) {
			// Write steps 19 to 24 and 26 expect msgObj to be the Integer set by the matching read
			// reply. The cast keeps only the low 8 bits, so 300 would be sent as 44. With a null
			// msgObj nothing is matched or written, and only the timeout fires.
			if (msgObj != null) {
				byte sleepMode = (byte) ((Integer) msgObj).intValue();

				// The template is cloned before its last byte is overwritten, so the shared
				// BtConst array keeps its original contents for later calls.
				byte[] cmd = (byte[]) BtConst.CMD_WRITEREGISTER_SLEEPMODE
						.clone();
				cmd[cmd.length - 1] = sleepMode;

				// Every single-register write is acknowledged by a reply whose first byte is 0x14;
				// its content is not checked.
				rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
						"^\\x14",
						message_dest, message_timeout));

				try {
					writeToOutput(cmd);
				} catch (Exception ex) {
					// otherwise, it will be timed out...
                    ex.printStackTrace();
				}
			}
		} else if (msgSeq == 20) {
			if (msgObj != null) {
				byte nwk = (byte) ((Integer) msgObj).intValue();

				byte[] cmd = (byte[]) BtConst.CMD_WRITEREGISTER_NWK
						.clone();
				cmd[cmd.length - 1] = nwk;

				rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
						"^\\x14",
						message_dest, message_timeout));

				try {
					writeToOutput(cmd);
				} catch (Exception ex) {
					// otherwise, it will be timed out...
                    ex.printStackTrace();
				}
			}
		} else if (msgSeq == 21) {
			if (msgObj != null) {
				byte channel = (byte) ((Integer) msgObj).intValue();

				byte[] cmd = (byte[]) BtConst.CMD_WRITEREGISTER_CHANNEL
						.clone();
				cmd[cmd.length - 1] = channel;

				rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
						"^\\x14",
						message_dest, message_timeout));

				try {
					writeToOutput(cmd);
				} catch (Exception ex) {
					// otherwise, it will be timed out...
                    ex.printStackTrace();
				}
			}
		} else if (msgSeq == 22) {
			if (msgObj != null) {
				byte nodetype = (byte) ((Integer) msgObj).intValue();

				byte[] cmd = (byte[]) BtConst.CMD_WRITEREGISTER_RFNODETYPE
						.clone();
				cmd[cmd.length - 1] = nodetype;

				rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
						"^\\x14",
						message_dest, message_timeout));

				try {
					writeToOutput(cmd);
				} catch (Exception ex) {
					// otherwise, it will be timed out...
                    ex.printStackTrace();
				}
			}
		} else if (msgSeq == 23) {
			if (msgObj != null) {
				byte presetRF = (byte) ((Integer) msgObj).intValue();

				byte[] cmd = (byte[]) BtConst.CMD_WRITEREGISTER_PRESETRF
						.clone();
				cmd[cmd.length - 1] = presetRF;

				rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
						"^\\x14",
						message_dest, message_timeout));

				try {
					writeToOutput(cmd);
				} catch (Exception ex) {
					// otherwise, it will be timed out...
                    ex.printStackTrace();
				}
			}
		} else if (msgSeq == 24) {
			if (msgObj != null) {
				byte sniffBcastInFlag = (byte) ((Integer) msgObj).intValue();

				byte[] cmd = (byte[]) BtConst.CMD_WRITEREGISTER_SNIFFBCASTIN
						.clone();
				cmd[cmd.length - 1] = sniffBcastInFlag;

				rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
						"^\\x14",
						message_dest, message_timeout));

				try {
					writeToOutput(cmd);
				} catch (Exception ex) {
					// otherwise, it will be timed out...
                    ex.printStackTrace();
				}
			}
		} else if (msgSeq == 26) {
			if (msgObj != null) {
				byte alwaysNotifyCloseBroadcastEnabledFlag = (byte) ((Integer) msgObj)
						.intValue();

				byte[] cmd = (byte[]) BtConst.CMD_WRITEREGISTER_MODIFYENABLENOTIFICATIONFLAGSMASK
						.clone();
				cmd[cmd.length - 1] = alwaysNotifyCloseBroadcastEnabledFlag;

				rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
						"^\\x14",
						message_dest, message_timeout));

				try {
					writeToOutput(cmd);
				} catch (Exception ex) {
					// otherwise, it will be timed out...
                    ex.printStackTrace();
				}
			}
		} else if (msgSeq == 25) {
			// copy tmp vals to ram
			rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
					"^\\x1B",
					message_dest, message_timeout));
			try {
				writeToOutput(BtConst.CMD_TRANSFERCONFIGCOMMAND_TMP2RAM);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 27) {
			// copy tmp vals to ram
			rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
					"^\\x1B",
					message_dest, message_timeout));
			// Steps 25 and 27 send the same transfer and share the 0x1B reply; they differ only in
			// the step the reply picks next (10 and 12).
			try {
				writeToOutput(BtConst.CMD_TRANSFERCONFIGCOMMAND_TMP2RAM);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		} else if (msgSeq == 28) {
			if (msgObj != null) {
				// msgObj must be the NwkNodeDat_Dyn that the step 12 reply passes along.
				NwkNodeDat_Dyn dyn = (NwkNodeDat_Dyn) msgObj;
				byte[] rawDyn = dyn.convertToRawBytes();

				byte[] cmd = (byte[]) BtConst.CMD_WRITEDYN.clone();

				// copy rawDyn to the end of CMD
				for (int i = 0; i < rawDyn.length; i++) {
					// Right-aligns rawDyn inside the cloned command: with a 10-byte command and 6
					// raw bytes, indices 4 to 9 are overwritten. The command must be at least as
					// long as rawDyn.
					cmd[cmd.length + i - rawDyn.length] = rawDyn[i];
				}

				// The dyn write has its own acknowledgement, a reply starting with 0x1A.
				rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
						"^\\x1A", message_dest,
						message_timeout));

				try {
					writeToOutput(cmd);
				} catch (Exception ex) {
					// otherwise, it will be timed out...
                    ex.printStackTrace();
				}
			}
		} else if (msgSeq == 32) {
			// copy tmp vals to eeprom
			rxRawMatchList.add(new BluetoothRx.RegExpMatcher(
					"^\\x1B",
					message_dest, message_timeout));
			// Step 32 is only reached after a write at steps 19 to 23, and its reply sends the
			// chain back to step 0.
			try {
				writeToOutput(BtConst.CMD_TRANSFERCONFIGCOMMAND_TMP2EEPROM);
			} catch (Exception ex) {
				// otherwise, it will be timed out...
                ex.printStackTrace();
			}
		}

		// Posted on every call, including steps that matched nothing and wrote nothing; if no
		// reply arrives within 3000 ms, timeout_firstConnectedCheck retries this step.
		handler.sendMessageDelayed(message_timeout, 3000);

		if (DEBUG)
        	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedCheck seq = " + String.valueOf(msgSeq));
		
		if (DEBUG)
			Log.d(TAG_FIRSTCONNECTED, "(firstConnectedCheck) mRxRawMatchList.size() = " + String.valueOf(rxRawMatchList.size()));
	}

	/**
	 * Each branch sets at most one of goToNextStepFlag and goToStartMain; nextObj carries the
	 * value a write step needs. When neither flag is set, this reply schedules nothing.
	 */
	public final void reply_firstConnectedCheck(int msgSeq, int retryCount, Object msgObj,
			long timestamp, byte[] buf) {
		if (DEBUG)
        	Log.d(TAG_FIRSTCONNECTED, "MSG_ID_FIRSTCONNECTEDCHECK RX " + btmac);
		
		// LOOP: keep on checking register values as and when they are received,
		// don't accept wrong values...
		boolean goToStartMain = false;
		Object nextObj = null;

		int delay = -1;

		int nextStep = 0;
		boolean goToNextStepFlag = false;

		if (msgSeq == 0) {
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			
			// The only delayed transition: after a reset the next read is posted 10000 ms later,
			// and every other transition is dispatched at once.
			delay = 10000;

			goToNextStepFlag = true;
			nextStep = 1;
		} else if (msgSeq == 1) {
			// The register value is the last byte of the match, read as an unsigned 0 to 255
			// value.
			int len = BluetoothRx.uint8_t_to_jint(buf[buf.length - 1]);

			// Both branches go on to step 2, so a wrong length is logged but never rewritten.
			if (len != 3) {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + 
						": ERR Node has incorrect num addr bytes = " + String.valueOf(len) + ". Sending correction message...");

				// the address length is not corrected here, it would break the other nodes.
				goToNextStepFlag = true;
			}
			// i.e. if len is correct
			else {
				Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + 
						": OK Node has correct num addr bytes = " + String.valueOf(len));

				goToNextStepFlag = true;
			}

			nextStep = 2;
		} else if (msgSeq == 2) {
			// Rebuilds a 4-byte address from buf.length-8 through buf.length-5, with the byte
			// nearest the end most significant. Bytes 01 02 03 04 at those positions give
			// 0x04030201.
			int addr4Bytes = 0;
			// buf[0] is id byte
			for (int i = 0; i < 4; i++) {
				addr4Bytes <<= 8;
				addr4Bytes += BluetoothRx.uint8_t_to_jint(buf[buf.length - 5 - i]);
			}

			int currentAddr4Bytes = addr4Bytes;
			String currentAddrStr = NwkSensor.Constants.Mac
					.getMACString(currentAddr4Bytes);

			// The expected address comes from the database for this btmac and qualID; a mismatch
			// or a missing value is only logged, and the check still moves to step 3.
			String expectedAddrStr = BtQuery.getMACString(
					contentResolver, btmac, qualID);

			if (expectedAddrStr != null) {
                if(expectedAddrStr.equals(currentAddrStr)) {
                    Log.d(TAG_FIRSTCONNECTED, btmac + " " +
                            "firstConnectedReply seq = " + String.valueOf(msgSeq) +
                            ": OK MAC ADDR = " + currentAddrStr);
                } else {
                    Log.d(TAG_FIRSTCONNECTED, btmac + " " +
                            "firstConnectedReply seq = " + String.valueOf(msgSeq) +
                            ": ERR MAC ADDR = " + currentAddrStr + "; expected = " + expectedAddrStr);
                }
			} else {
				Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + 
						": ERR null MAC address stored in DB!");
			}

			goToNextStepFlag = true;

			nextStep = 3;
		} else if (msgSeq == 3) {
			// In steps 3 to 12, an invalid type id or a null node only logs, so the check stops
			// there without a next step or main start.
			int typeId = BtQuery.decodeQualifierTypeID(qualID);
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				final NwkNode node = NwkSensor.Constants.Type.createNode(typeId);
				if (node != null) {
					int currentSleepMode = BluetoothRx.uint8_t_to_jint(buf[buf.length - 1]);
					// The expected sleep mode is fixed at 0; a mismatch queues write step 19
					// carrying Integer 0.
					int expectedSleepMode = 0;

					if (currentSleepMode == expectedSleepMode) {
						if (DEBUG)
                        	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq) + ": OK sleepMode = " + String.valueOf(currentSleepMode));
						
						goToNextStepFlag = true;

						nextStep = 4;
					} else {
						Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
								"firstConnectedReply seq = " + String.valueOf(msgSeq) + 
								": ERR sleepMode = " + String.valueOf(currentSleepMode) + "; expected = " + String.valueOf(expectedSleepMode));

						nextObj = Integer.valueOf(expectedSleepMode);

						goToNextStepFlag = true;
						nextStep = 19;
					}
				} else {
					Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
							"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: cannot create new NwkNode instance for fetching data from DB.");
				}
			} else {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": CRITICAL ERR invalid node type queried: " + String.valueOf(typeId));
			}
		} else if (msgSeq == 4) {
			int typeId = BtQuery.decodeQualifierTypeID(qualID);
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				final NwkNode node = NwkSensor.Constants.Type.createNode(typeId);
				if (node != null) {
					int currentNwk = BluetoothRx.uint8_t_to_jint(buf[buf.length - 1]);
					// The expected network comes from NwkGlobals.RF rather than from the node, so
					// every node is held to the same default; a mismatch queues write step 20.
					int expectedNwk = NwkGlobals.RF.getDefaultNwk();

					if (currentNwk == expectedNwk) {
						if (DEBUG)
                        	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq) + ": OK nwk = " + String.valueOf(currentNwk));
						
						goToNextStepFlag = true;

						nextStep = 5;
					} else {
						Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
								"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR nwk = " + String.valueOf(currentNwk) + "; expected = " + String.valueOf(expectedNwk));

						nextObj = Integer.valueOf(expectedNwk);

						goToNextStepFlag = true;
						nextStep = 20;
					}
				} else {
					Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
							"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: cannot create new NwkNode instance for fetching data from DB.");
				}
			} else {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": CRITICAL ERR invalid node type queried: " + String.valueOf(typeId));
			}
		} else if (msgSeq == 5) {
			int typeId = BtQuery.decodeQualifierTypeID(qualID);
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				final NwkNode node = NwkSensor.Constants.Type.createNode(typeId);
				if (node != null) {
					int currentChannel = BluetoothRx.uint8_t_to_jint(buf[buf.length - 1]);
					// Like the network, the channel is a global default; a mismatch queues write
					// step 21.
					int expectedChannel = NwkGlobals.RF
							.getDefaultCh();

					if (currentChannel == expectedChannel) {
						if (DEBUG)
                        	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq) + ": OK ch = " + String.valueOf(currentChannel));
						
						goToNextStepFlag = true;

						nextStep = 6;
					} else {
						Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
								"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR ch = " + String.valueOf(currentChannel) + "; expected = " + String.valueOf(expectedChannel));

						nextObj = Integer.valueOf(expectedChannel);

						goToNextStepFlag = true;
						nextStep = 21;
					}
				} else {
					Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
							"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: cannot create new NwkNode instance for fetching data from DB.");
				}
			} else {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": CRITICAL ERR invalid node type queried: " + String.valueOf(typeId));
			}
		} else if (msgSeq == 6) {
			int currentNodeType = BluetoothRx.uint8_t_to_jint(buf[buf.length - 1]);
			int typeId = BtQuery.decodeQualifierTypeID(qualID);
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				final NwkNode node = NwkSensor.Constants.Type.createNode(typeId);
				if (node != null) {
					// From step 6 on, the expected values come from the node type built from
					// qualID, so different node types can expect different register values.
					int expectedNodeType = node.getPropertyType().getID();

					if (currentNodeType == expectedNodeType) {
						if (DEBUG)
                        	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq) + ": OK nodeType = " + String.valueOf(currentNodeType));
						
						goToNextStepFlag = true;

						nextStep = 7;
					} else {
						Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
								"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR nodeType = " + String.valueOf(currentNodeType) + "; expected = " + String.valueOf(expectedNodeType));

						nextObj = Integer.valueOf(expectedNodeType);

						goToNextStepFlag = true;
						nextStep = 22;
					}
				} else {
					Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
							"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: cannot create new NwkNode instance for fetching data from DB.");
				}
			} else {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": CRITICAL ERR invalid node type queried: " + String.valueOf(typeId));
			}
		} else if (msgSeq == 7) {
			int currentNodePresetRF = BluetoothRx.uint8_t_to_jint(buf[buf.length - 1]);
			int typeId = BtQuery.decodeQualifierTypeID(qualID);
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				final NwkNode node = NwkSensor.Constants.Type.createNode(typeId);
				if (node != null) {
					// A mismatch queues write step 23, which like steps 19 to 22 is followed by
					// the EEPROM transfer and a full restart.
					int expectedNodePresetRF = node.getPropertyPresetRF()
							.getID();
					if (currentNodePresetRF == expectedNodePresetRF) {
						if (DEBUG)
                        	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq) + ": OK presetRF = " + String.valueOf(currentNodePresetRF));
						
						goToNextStepFlag = true;

						nextStep = 8;
					} else {
						Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
								"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR presetRF = " + String.valueOf(currentNodePresetRF) + "; expected = " + String.valueOf(expectedNodePresetRF));

						nextObj = Integer.valueOf(expectedNodePresetRF);

						goToNextStepFlag = true;
						nextStep = 23;
					}
				} else {
					Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
							"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: cannot create new NwkNode instance for fetching data from DB.");
				}
			} else {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + 
						": CRITICAL ERR in checking presetRF: invalid node type queried: " + String.valueOf(typeId));
			}
		} else if (msgSeq == 8) {
			int currentSniffFlags = BluetoothRx.uint8_t_to_jint(buf[buf.length - 1]);
			int typeId = BtQuery.decodeQualifierTypeID(qualID);
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				final NwkNode node = NwkSensor.Constants.Type.createNode(typeId);
				if (node != null) {
					// A mismatch queues step 24, then transfer step 25, then a re-read at step 10;
					// this path never goes through step 32 or a reset.
					int expectedSniffFlags = node
							.getPropertySnifferFlagsMask();
					if (currentSniffFlags == expectedSniffFlags) {
						if (DEBUG)
                        	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq) + ": OK sniffFlags = " + String.valueOf(currentSniffFlags));
						
						goToNextStepFlag = true;

						nextStep = 10;
					} else {
						Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
								"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR sniffFlags = " + String.valueOf(currentSniffFlags) + "; expected = " + String.valueOf(expectedSniffFlags));

						nextObj = Integer.valueOf(expectedSniffFlags);

						goToNextStepFlag = true;
						nextStep = 24;
					}
				} else {
					Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
							"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: cannot create new NwkNode instance for fetching data from DB.");
				}
			} else {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + 
						": CRITICAL ERR in checking sniffBcastIn: invalid node type queried: " + String.valueOf(typeId));
			}
		} else if (msgSeq == 10) {
			int currentFlagVal = BluetoothRx.uint8_t_to_jint(buf[buf.length - 1]);
			int typeId = BtQuery.decodeQualifierTypeID(qualID);
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				final NwkNode node = NwkSensor.Constants.Type.createNode(typeId);
				if (node != null) {
					int expectedFlagVal = node
							.getPropertyNotificationFlagsMask();
					if (currentFlagVal == expectedFlagVal) {
						if (DEBUG)
                        	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq) + ": OK notification flags = " + String.valueOf(currentFlagVal));
						
						// Only gateway nodes go on to check dyn values at step 12; every other
						// type starts the main phase once the flags match.
						if (node.getPropertyType() == NwkNodeConst.MeshNodeType.GATEWAY) {
							// if we are gateway, then we also check dyn values
							goToNextStepFlag = true;
							nextStep = 12;
						} else {
							Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
                                    "firstConnectedReply skipped dyn check because node type is not a GATEWAY.");
							
							goToStartMain = true;
						}
					} else {
						Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
								"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR notification flags = " + String.valueOf(currentFlagVal) + "; expected = " + String.valueOf(expectedFlagVal));

						nextObj = Integer.valueOf(expectedFlagVal);

						goToNextStepFlag = true;
						// Step 26 leads to transfer step 27, whose reply goes to step 12 without
						// repeating the gateway test.
						nextStep = 26;
					}
				} else {
					Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
							"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: cannot create new NwkNode instance for fetching data from DB.");
				}
			} else {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + 
						": CRITICAL ERR in checking enableNotificationFlagsMask: invalid node type queried: " + String.valueOf(typeId));
			}
		} else if (msgSeq == 12) {
			int typeId = BtQuery.decodeQualifierTypeID(qualID);
			if (NwkSensor.Constants.Type.isValid(typeId)) {
				final NwkNode node = NwkSensor.Constants.Type.createNode(typeId);
				
				if (node != null) {
					// The dyn check needs the DNT subclass; any other transceiver logs and stops
					// the chain.
					if (node.getPropertyTransceiver() == NwkNodeConst.MeshNodeTransceiver.DNT) {
						NwkNode_DNT dnt = (NwkNode_DNT) node;
	
						// The stored configuration string is decoded into the node so that getDyn
						// returns the values the database expects.
						String unext = BtQuery.getConfigRawString(
								contentResolver, btmac, qualID);
						
						dnt.decodeConfigString(unext);
	
						NwkNodeDat_Dyn expectedDyn = dnt.getDyn();
						NwkNodeDat_Dyn actualDyn = new NwkNodeDat_Dyn();
						// Offset 4 skips the four header bytes of the step 12 pattern, leaving the
						// six value bytes.
						actualDyn.decodeFromRawBytes(buf, 4);
	
						if (actualDyn.equals(expectedDyn)) {
							if (DEBUG)
                            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq) + ": OK dyn = " + actualDyn.encodeString());
							
							goToStartMain = true;
						} else {
							Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
									"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR dyn = " + actualDyn.encodeString() + "; expected = " + expectedDyn.encodeString());

							// The expected dyn goes to write step 28, whose reply then starts the
							// main phase directly.
							nextObj = expectedDyn;

							goToNextStepFlag = true;
							nextStep = 28;
						}
					} else {
						Log.d(TAG_FIRSTCONNECTED, btmac + " " + 
								"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: Node is NOT a DNT.");
					}
				} else {
					Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
							"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": ERR: cannot create new NwkNode instance for fetching data from DB.");
				}
			} else {
				Log.e(TAG_FIRSTCONNECTED, btmac + " " + 
						"firstConnectedReply seq = " + String.valueOf(msgSeq) + ": CRITICAL ERR invalid node type queried: " + String.valueOf(typeId));
			}
		} else if (msgSeq == 19) {
			// Steps 19 to 23 all go to step 32, which transfers to EEPROM and then restarts from
			// the reset at step 0, so the corrected values are read again after the reset.
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 32;
		} else if (msgSeq == 20) {
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 32;
		} else if (msgSeq == 21) {
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 32;
		} else if (msgSeq == 22) {
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 32;
		} else if (msgSeq == 23) {
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 32;
		} else if (msgSeq == 24) {
			// The sniff-flag write is followed by the RAM transfer at step 25 instead of the
			// EEPROM path.
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 25;
		} else if (msgSeq == 26) {
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 27;
		} else if (msgSeq == 25) {
			// After the RAM transfer, the chain reads the notification flags at step 10 next.
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 10;
		} else if (msgSeq == 27) {
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;

			nextStep = 12;
		} else if (msgSeq == 28) {
			// After a dyn write the main phase starts without reading the dyn back.
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToStartMain = true;
		} else if (msgSeq == 32) {
			// Returns to step 0, so the whole check runs again from a reset and delay.
			if (DEBUG)
            	Log.d(TAG_FIRSTCONNECTED, btmac + " " + "firstConnectedReply seq = " + String.valueOf(msgSeq));
			
			goToNextStepFlag = true;
			nextStep = 0;
		}

		// The next step is encoded as nextStep << 12 | 4 with retryCount 0; step 20, for example,
		// becomes 81924. dispatchMessage runs the handler inside this call, while the delayed path
		// goes through the message queue.
		if (goToNextStepFlag) {
			Message msg = BtMessage.obtain(handler, nextStep
					<< 12 | 4, 0, 0, nextObj);

			if (delay > 0) {
				handler.sendMessageDelayed(msg, delay);
			} else {
				handler.dispatchMessage(msg);
			}
		} else if (goToStartMain) {
			handler.sendMessage(obtainMsgStartmainStd());
		}
	}

	/**
	 * The first attempt has retryCount 0 and each timeout resends the same step and msgObj with
	 * the count plus one. The timeout carrying 10 gives up instead, so a step is tried at most 11
	 * times before message id 2 is sent.
	 */
	public final void timeout_firstConnectedCheck(int msgSeq, int retryCount, Object msgObj) {
		if (DEBUG)
        	Log.d(TAG_FIRSTCONNECTED, "MSG_ID_FIRSTCONNECTEDCHECK RXTIMEOUT " + btmac);
		
		if (DEBUG)
        	Log.d(TAG_FIRSTCONNECTED, new StringBuffer().append("retry count: ").append(retryCount).toString());
		
		if (retryCount < 10) {
			// retry the same step
			handler.sendMessage(BtMessage.obtain(handler, msgSeq
					<< 12 | 4, retryCount + 1,
					0, msgObj));
		} else {
			// too many retries
			handler.sendMessage(BtMessage.obtain(handler,
					2, 0, 0));
		}
	}

	//////////////////////////////////////////////////////////////BEGIN: dynamic
	//////////////////////////////////////////////////////////////lifecycle
	// methods added by subclasses...
	public void fetch_main(int msgSeq, int retryCount, Object msgObj) {

	}

	/**
	 * Empty and non-final; fetch, reply and timeout call these when msgID equals mMainMsgID, so
	 * behaviour after the check comes from an override.
	 */
	public void reply_main(int msgSeq, int retryCount, Object msgObj,
			long timestamp, byte[] buf) {

	}

	/**
	 * Called with the same sequence and object the main fetch used, mirroring
	 * timeout_firstConnectedCheck for the check.
	 */
	public void timeout_main(int msgSeq, int retryCount, Object msgObj) {

	}

	// //////////////////////////////////////////////////////////////END: dynamic
	// //////////////////////////////////////////////////////////////lifecycle

	//////////////////////////////////////////////////////////////BEGIN: node
	//////////////////////////////////////////////////////////////decoding
	//////////////////////////////////////////////////////////////subfns

	protected boolean gtwCmd_combineStatusAndSupplLen_subFn(byte[] destBuf, int destBufOffset, int specialStatus, int supplLen) {
		// Packs a status and a length into one byte: status in bits 0 to 4 and supplLen in bits 5
		// to 7. Status 3 with supplLen 2 gives 3 + (2 << 5) = 67 (0x43). It returns false and
		// writes nothing if the offset is outside destBuf, the status is rejected by NwkNode, or
		// supplLen is outside 0 to 7.
		boolean ret = false;

		if (destBuf != null && destBufOffset >= 0
				&& destBufOffset < destBuf.length) {
			if (NwkNode.isSpecialStatusValid(specialStatus)) {
				if (supplLen >= 0 && supplLen <= 7) {
					int tmp = specialStatus & 0x1f;
					destBuf[destBufOffset] = (byte) (tmp + ((supplLen & 7) << 5));

					ret = true;
				} else {
					Log.e(TAG,
							"in gtwCmd_combineStatusAndSupplLen_subFn: invalid supplLen param!");
				}
			} else {
				Log.e(TAG,
						"in gtwCmd_combineStatusAndSupplLen_subFn: special status code invalid!");
			}
		} else {
			Log.e(TAG,
					"in gtwCmd_combineStatusAndSupplLen_subFn: dest buf invalid or overflow!");
		}

		return ret;
	}

	protected void decodeReceived_GtwCmd_splitAndDecode_subFn(final int macInt,
			final byte[] unwrappedPartially, boolean blockConfigChanges) {
		// Reverses the packing of gtwCmd_combineStatusAndSupplLen_subFn on byte 1: 0x43 gives
		// status 3 and supplLen 2.
		if (unwrappedPartially != null && unwrappedPartially.length >= 2) {
			// low 5 bits: special status; high 3 bits: supplementary length
			int statusAndSupplLenByte = BluetoothRx.uint8_t_to_jint(unwrappedPartially[1]);
			int specialStatus = (statusAndSupplLenByte & 0x1f);
			int supplLen = ((statusAndSupplLenByte >>> 5) & 7);

			// The last supplLen bytes are trailing extras and are cut off. A 10-byte buffer with
			// supplLen 2 keeps bytes 0 to 7, and at least 2 bytes must remain.
			int unwrappedLen = unwrappedPartially.length - supplLen;
			if (unwrappedLen >= 2) {
				byte[] unwrapped = new byte[unwrappedLen];
				System.arraycopy(unwrappedPartially, 0, unwrapped, 0, unwrapped.length);

				if (supplLen > 0) {
					byte[] supplStr = new byte[supplLen];
					System.arraycopy(unwrappedPartially, unwrapped.length, supplStr, 0,	supplStr.length);
				}

				// isConfig is true, so decodeReceivedOp treats the payload as a command, unless
				// blockConfigChanges stops it; a row-flag intent with value 1 follows only a
				// successful decode.
				if (decodeReceivedOp(macInt, unwrapped, true,
						specialStatus, blockConfigChanges)) {
                    NwkNodesRowFlagger.sendRowFlaggerIntent(context, macInt,
                            1);
                }
			} else {
				Log.e(TAG,
						"in decodeReceived_GtwCmd_splitAndDecode_subFn: not enough bytes after removing suppl len bytes!");
			}
		} else {
			Log.e(TAG,
					"in decodeReceived_GtwCmd_splitAndDecode_subFn: null or invalid-len unwrappedPartially buffer!");
		}
	}

	//////////////////////////////////////////////////////////////END: node
	//////////////////////////////////////////////////////////////decoding
	//////////////////////////////////////////////////////////////subfns

	protected boolean decodeReceived_GtwCmd(byte[] buf,
			OnCheckConfigForBlockedMac blockChecker) {
		// Returns true when the frame has the shape needed to decode a payload, not when a row was
		// updated; frames shorter than 8 bytes return false without a log.
		boolean ret = false;

		int basePreambleOffset = 8;

		if (buf.length >= basePreambleOffset) {
			BluetoothRx.uint8_t_to_jint(buf[0]);
			BluetoothRx.uint8_t_to_jint(buf[1]);
			int baseRSSI = BluetoothRx.uint8_t_to_jint(buf[2]);

			// The RSSI is broadcast before the phase count or payload is checked, so even frames
			// rejected below still report it.
			sendRSSIIntent(baseRSSI);

			int phaseInCnt = BluetoothRx.uint8_t_to_jint(buf[3]);

			// Counts outside 1 to 4 reject the frame.
			if (phaseInCnt >= 1
					&& phaseInCnt <= 4) {
				int firstByte = BluetoothRx.uint8_t_to_jint(buf[4]);

				if (firstByte == 15) {
					// multiphase: one 3-byte mac per phase, starting at buf[5].
					int preambleOffset = phaseInCnt * 3 + 5;
					// Macs sit 3 bytes apart from buf[5], so 2 phases put them at 5 and 8 and the
					// payload starts at 2 * 3 + 5 = 11; at least 2 payload bytes are required.
					int remainingCount = buf.length - preambleOffset;

					if (remainingCount >= 2) {
						ret = true;

						for (int i = 0; i < phaseInCnt; i++) {
							int macInt = BtMisc2.decodeMac(buf,
									i * 3 + 5);
	
							// Each phase gets its own copy of the same payload and its own block
							// check, so every relaying mac is decoded from identical bytes.
							byte[] unwrappedPartially = new byte[remainingCount];
	
							System.arraycopy(buf, preambleOffset, unwrappedPartially, 0, remainingCount);
	
							decodeReceived_GtwCmd_splitAndDecode_subFn(
									macInt, unwrappedPartially,
									((blockChecker != null) ? blockChecker
											.isBlocked(macInt) : false));
						}
					} else {
						Log.e(TAG,
								"in decodeReceived_GtwCmd: not enough bytes (multiphase)!");
					}
				} else {
					// single phase.
					int macInt = BtMisc2.decodeMac(buf, 5);

					// The single-phase mac occupies bytes 5 to 7 and the payload starts at 8.
					// buf[4] is put back in front, so a 12-byte buf gives buf[4], buf[8], buf[9],
					// buf[10] and buf[11].
					int remainingCount = buf.length - basePreambleOffset;

					// concatenate the first byte to the remaining byte array.
					byte[] unwrappedPartially = new byte[remainingCount + 1];
					unwrappedPartially[0] = (byte) firstByte;

					if (remainingCount > 0) {
						ret = true;

						System.arraycopy(buf, basePreambleOffset,
								unwrappedPartially, 1, remainingCount);

						decodeReceived_GtwCmd_splitAndDecode_subFn(macInt,
								unwrappedPartially,
								((blockChecker != null) ? blockChecker
										.isBlocked(macInt) : false));
					} else {
						Log.e(TAG,
								"in decodeReceived_GtwCmd: not enough bytes (single phase)!");
					}
				}
			} else {
				Log.e(TAG,
						"in decodeReceived_gtwCmd: bcast in count out of range!");
			}
		}

		return ret;
	}

	/**
	 * Frames of 6 bytes or fewer are ignored without a log; the RSSI from buf[2] is broadcast
	 * before decoding.
	 */
	protected void decodeReceived_EndNodeData(byte[] buf) {
		int replyPreambleLen = 6;

		if (buf.length > replyPreambleLen) {
			int specialStatus = BluetoothRx.uint8_t_to_jint(buf[0]);
			int phaseNo = BluetoothRx.uint8_t_to_jint(buf[1]);
			int baseRSSI = BluetoothRx.uint8_t_to_jint(buf[2]);

			sendRSSIIntent(baseRSSI);

			if (DEBUG) {
				Log.d(TAG, "phaseNo = " + String.valueOf(phaseNo)
						+ ", baseRSSI = " + String.valueOf(baseRSSI));
			}

			// Bytes 4 to 6 carry the mac, which is why the payload copy below skips them.
			int currentMac = BtMisc2.decodeMac(buf, 4);

			// buf[3] followed by the bytes after the mac
			byte[] unwrappedByteArray = new byte[buf.length - replyPreambleLen];
			unwrappedByteArray[0] = buf[3];

			// The payload is buf[3] followed by buf[7] onward. A 10-byte frame gives buf[3],
			// buf[7], buf[8] and buf[9], which is buf.length - 6 bytes.
			for (int i = 1; i < unwrappedByteArray.length; i++) {
				unwrappedByteArray[i] = buf[i + replyPreambleLen];
			}

			if (DEBUG) {
				if (DEBUG) {
					Log.d(TAG, "unwrapped = "
							+ BluetoothRx.sprintByteBuffer(unwrappedByteArray));
				}
			}

			// Decoded as a reply with status 0 and config changes allowed; success sends a
			// row-flag intent with -1 rather than the 1 used for gateway commands.
			if (decodeReceivedOp(currentMac, unwrappedByteArray, false, 0,
					false)) {
                NwkNodesRowFlagger.sendRowFlaggerIntent(context, currentMac,
                        -1);
            }
		}
	}

    /*
      *   Decodes the unwrapped bytes of a node and writes the result to the sensors table.
      */
    protected boolean decodeReceivedOp(final int macInt,
                                       final byte[] unwrappedByteArray,
                                       final boolean isConfig,
                                       final int specialStatus,
                                       final boolean blockConfigChanges) {

        // Localization decides below whether rows of type 7 can also be matched.
        if(DEBUG) Log.d(TAG, new StringBuffer()
                .append("BluetoothTaskState_Long.decodeReceivedOp NwkGlobals.HandheldAddon.isLocalizationEnabled()=")
                .append(NwkGlobals.HandheldAddon.isLocalizationEnabled()).toString());


        boolean ret = false;

        // otherwise, dispose of data, especially if there is a null mac...
        if (macInt != 0) {
            // Rows of types 5 and 16 are always excluded, and type 7 is excluded only when
            // localization is off. The same clause is reused for the update, so the query and the
            // write select the same rows.
            String where;
            if (NwkGlobals.HandheldAddon.isLocalizationEnabled()) {
                where = new StringBuffer()
                        .append("((")
                        .append("type")
                        .append("<>")
                        .append(5)
                        .append(")")
                        .append(" AND ")
                        .append("(")
                        .append("type")
                        .append("<>")
                        .append(16)
                        .append(")")
                        .append(" AND ")
                        .append("(")
                        .append("mac")
                        .append(" = '")
                        .append(NwkSensor.Constants.Mac.getMACString(macInt))
                        .append("'")
                        .append("))").toString();
            } else {
                where = new StringBuffer()
                    .append("((")
                    .append("type")
                    .append("<>")
                    .append(5)
                    .append(")")
                    .append(" AND ")
                    .append("(")
                    .append("type")
                    .append("<>")
                    .append(16)
                    .append(")")
                    .append(" AND ")

                    .append("(")
                    .append("type")
                    .append("<>")
                    .append(7)
                    .append(")")
                    .append(" AND ")

                    .append("(")
                    .append("mac")
                    .append(" = '")
                    .append(NwkSensor.Constants.Mac.getMACString(macInt))
                    .append("'")
                    .append("))").toString();
            }

            Cursor cursor = contentResolver.query(
                    NwkSensor.Sensors.CONTENT_URI,
                    NwkSensor.projection,
                    where, null, null);


            if (DEBUG)
                Log.d(TAG, "where = " + where);

            if (cursor != null) {
                // Only the first matching row is decoded; its type selects the node class, and an
                // empty result leaves ret false.
                if (cursor.moveToFirst()) {
                    int type = cursor.getInt(cursor
                            .getColumnIndexOrThrow("type"));

                    // Types outside 0 to getCount()-1 are skipped so createNode is never called
                    // with an unknown index.
                    if (type >= 0
                            && type < NwkSensor.Constants.Type.getCount()) {
                        String unext = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow("data"));

                        NwkNode sensorNode;

                        String rawConfigStr = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow("configuration"));

                        sensorNode = NwkSensor.Constants.Type
                                .createNode(type);

                        if (sensorNode != null) {
                            // Stored data is restored before stored configuration, so the incoming
                            // payload is applied on top of the node's current state.
                            sensorNode.decodeDataString(unext);

                            sensorNode.decodeConfigString(rawConfigStr);

                            // An invalid status, such as the 0 passed for end-node replies if
                            // NwkNode rejects it, leaves the stored status untouched.
                            if (NwkNode.isSpecialStatusValid(specialStatus)) {
                                sensorNode.setSpecialStatus(
                                        specialStatus);
                            }

                            boolean doModifyConfig = false;

                            // configure the node and / or decode
                            if (isConfig) {
                                // A blocked mac keeps its stored configuration, and the data and
                                // status are still written back.
                                if (!blockConfigChanges) {
                                    doModifyConfig = true;

                                    if (DEBUG) {
                                        Log.d(
                                                TAG, "decodeUnwrappedCommand pending, unwrapped = " + BluetoothRx.sprintByteBuffer(
                                                        unwrappedByteArray));
                                    }

                                    sensorNode
                                            .decodeUnwrappedCommand(
                                                    unwrappedByteArray);
                                } else {
                                    Log.w(TAG, "decodeUnwrappedCommand pending but CONFIG CHANGES BLOCKED!");
                                }
                            } else {
                                if (DEBUG) {
                                    Log.d(TAG, "decodeUnwrappedReply pending, unwrapped = " + BluetoothRx.sprintByteBuffer(
                                                    unwrappedByteArray));
                                }

                                boolean decodeReplySuccess = sensorNode
                                        .decodeUnwrappedReply(
                                                unwrappedByteArray);

                                // A reply that fails to decode is marked through the special
                                // status, so the failure appears in the status string written
                                // below.
                                if (!decodeReplySuccess) {
                                    // use getSpecialStatus for error too...
                                    sensorNode.setSpecialStatus(10);
                                }
                            }

                            boolean securityModify = false;
                            String newRawConfigStr = null;

                            // specialExec() is evaluated before doModifyConfig, so it runs on
                            // every decode even when the command path already requires a config
                            // rewrite.
                            if (sensorNode.specialExec() || doModifyConfig) {
                                if (DEBUG)
                                    Log.d(TAG, "Config change necessary.");

                                newRawConfigStr = sensorNode.encodeConfigString();

                                securityModify = true;

                            }

                            String newRawDataStr = sensorNode.encodeDataString();
                            ContentValues contentValues = new ContentValues();

                            // special handling for gps sending.
                            int[] gpsCoors = sensorNode.specialTransferToGPS(context, macInt);

                            // Coordinates are stored only when the node returns exactly two
                            // values.
                            if (gpsCoors != null && gpsCoors.length == 2) {
                                contentValues.put("latitude", gpsCoors[0]);
                                contentValues.put("longitude", gpsCoors[1]);
                            }

                            // Timetag, processed and priority are set on every update, even when
                            // config and data are unchanged.
                            BtMisc.updateContentValuesToCurrentUptimeTimetag(contentValues);
                            contentValues.put("processed", 128);
                            contentValues.put("priority", 0);
                            // The configuration column is only rewritten when a command was
                            // applied or specialExec asked for it.
                            if (newRawConfigStr != null) {
                                if (DEBUG)
                                    Log.d(TAG, "config to be written to DB: " + newRawConfigStr);

                                contentValues.put("configuration",
                                        newRawConfigStr);
                            }

                            if (newRawDataStr != null) {
                                if (DEBUG)
                                    Log.d(TAG, "data to be written to DB: " + newRawDataStr);

                                contentValues.put("data", newRawDataStr);
                            }

                            // The status string and the data_1, data_2 and power shortcuts are
                            // written only when the node supplies them, so missing values keep
                            // their old column contents.
                            String statusStr = sensorNode.createStatusString();
                            if (statusStr != null) {
                                contentValues.put("status", statusStr);

                                if (DEBUG)
                                    Log.d(TAG, "statusStr = " + statusStr);
                            }

                            if (sensorNode.getData1Shortcut() != null) {
                                contentValues.put("data_1",
                                        sensorNode.getData1Shortcut().toDouble());
                            }

                            if (sensorNode.getData2Shortcut() != null) {
                                contentValues.put("data_2",
                                        sensorNode.getData2Shortcut().toDouble());
                            }

                            if (sensorNode.getDataPowerShortcut() != null) {
                                contentValues.put("power",
                                        sensorNode.getDataPowerShortcut().toDouble());
                            }

                            // The update uses the clause from the query, so every row that matched
                            // gets these values, not only the first one decoded.
                            contentResolver.update(NwkSensor.Sensors.CONTENT_URI, contentValues, where, null);

                            if(NwkGlobals.NodeLog.isNodeLoggingEnabled()) {
                                //now to write to node log as well if required
                                if (DEBUG) {
                                    Log.d(TAG, "in decodeReceivedOp: update to node will be logged to disk.");
                                }

                                // The disk log uses wall-clock time, while the row timetag comes
                                // from the uptime-based helper.
                                long realTimestamp = System.currentTimeMillis();

                                NwkNodeLog.saveEndNodeLogDiskAsync(
                                        context.getApplicationContext(), realTimestamp,
                                        macInt, sensorNode);
                            }

                            if (mPostDecodeUnwrappedReplyListener != null) {
                                // The _id comes from the first matching row, the one that was
                                // decoded.
                                long _id = cursor.getLong(cursor
                                        .getColumnIndexOrThrow(
                                                "_id"));

                                sensorNode
                                        .postDecodeUnwrappedReplyExt(
                                                unwrappedByteArray,
                                                _id, macInt,
                                                type,
                                                mPostDecodeUnwrappedReplyListener);
                            }

                            // true means a row was found and decoded and the update was issued;
                            // the count of rows changed is not used.
                            ret = true;
                        }
                    }
                }
                // Reached whenever the cursor is non-null, whether or not a row was decoded.
                cursor.close();
            }
        }
        return ret;
    }

	/**
	 * When set, every successful decodeReceivedOp forwards the payload, row id, mac and type to it
	 * after the database update.
	 */
	NwkNode.OnPostDecodeUnwrappedListener mPostDecodeUnwrappedReplyListener = null;

	public void setPostDecodeUnwrappedReplyListener(
			NwkNode.OnPostDecodeUnwrappedListener listener) {
		mPostDecodeUnwrappedReplyListener = listener;
	}

	/**
	 * Like the RSSI action, the full dyn action is this base with the btmac appended.
	 */
	public static final String ACTION_RECEIVEDDYN_BASE = "nwk.baseStation.smartrek.bluetoothLink.BluetoothTaskState_Long.ACTION_RECEIVEDDYN.";

	/**
	 * Uses this link's context and btmac.
	 */
	void sendRxDynIntent(NwkNodeDat_Dyn dyn) {
		sendRxDynIntent(context, dyn, btmac);
	}

	public static String generateRxDynIntentName(final String tmpBtmac) {
		String ret = null;

		if (tmpBtmac != null) {
			ret = new StringBuffer().append(ACTION_RECEIVEDDYN_BASE).append(
					tmpBtmac).toString();
		}

		return ret;
	}

	/**
	 * Nothing is sent when tmpBtmac is null. The dyn goes as raw bytes under the dynarray key
	 * through the application context, and receivedRxDynIntent decodes them from offset 0.
	 */
	public static void sendRxDynIntent(final Context tmpContext,
			final NwkNodeDat_Dyn dyn, final String tmpBtmac) {
		Intent intent = new Intent();

		String action = generateRxDynIntentName(tmpBtmac);
		if (action != null) {
			intent.setAction(action);
			intent.putExtra("dynarray", dyn.convertToRawBytes());

			tmpContext.getApplicationContext().sendBroadcast(intent);
		}
	}

	public interface OnReceiveRxDynIntent {
		public void onReceive(NwkNodeDat_Dyn dyn);
	}

	/**
	 * Returns true whenever the action matches this btmac, even if the byte array is missing or
	 * fails to decode; a null tmpBtmac never matches.
	 */
	public static boolean receivedRxDynIntent(Intent intent, String tmpBtmac,
                                              OnReceiveRxDynIntent listener) {
		boolean ret = false;

		if (intent != null && intent.getAction() != null) {
			String action = generateRxDynIntentName(tmpBtmac);
			if (action != null && intent.getAction().equals(action)) {
				ret = true;

				byte[] array = intent.getByteArrayExtra("dynarray");

				if (array != null) {
					NwkNodeDat_Dyn dyn = new NwkNodeDat_Dyn();

					if (dyn.decodeFromRawBytes(array, 0)) {
						if (listener != null) {
							listener.onReceive(dyn);
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Same key as the literal used by sendRxDynIntent and receivedRxDynIntent.
	 */
	public static final String EXTRA_DYNARRAY = "dynarray";

    /*
    Returns true if config changes for the given mac address must be blocked.
    */
    public static interface OnCheckConfigForBlockedMac {
        /**
         * Checked once per relaying mac in decodeReceived_GtwCmd; a true result skips command
         * decoding for that mac in decodeReceivedOp.
         */
        public boolean isBlocked(int macInt);
    }

	/**
	 * ContentValues keys read as Booleans in onCreate; a missing or false value means the default
	 * path.
	 */
	public static final String SETTING_BYPASSFIRSTCONNECTED = "bypassFirstConnected";
	public static final String SETTING_FORCEDNTRESET = "forceDntRestart";

	/**
	 * Log tag used by every message of the register-check chain, kept apart from TAG so the check
	 * can be filtered on its own.
	 */
	public final static String TAG_FIRSTCONNECTED = "bluetooth_firstConnect";
}
