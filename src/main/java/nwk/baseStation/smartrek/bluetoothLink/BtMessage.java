package nwk.baseStation.smartrek.bluetoothLink;

import android.os.Handler;
import android.os.Message;

/**
 * The radio tasks' messages (what packs id, category and sequence): TaskStateMachineMessage with
 * the argument forms the radio link uses.
 */
public class BtMessage extends TaskStateMachineMessage {
	public static Message obtain(Handler h, int what, int arg1, int arg2) {
		return Message.obtain(h, what, arg1, arg2);
	}

	public static Message obtain(Handler h, int what, int arg1, int arg2, Object obj) {
		return Message.obtain(h, what, arg1, arg2, obj);
	}
}
