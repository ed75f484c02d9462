package nwk.baseStation.smartrek.bluetoothLink;

import android.os.Handler;
import android.os.Message;

/**
 * Messages for a task's state machine handler, taken from the global Message pool.
 */
public class TaskStateMachineMessage {
	public final static String TAG = "TaskStateMachineMessage";

	public static Message obtain(Handler h, int what) {
		return Message.obtain(h, what);
	}

	public static Message obtain(Handler h, int what, Object obj) {
		return Message.obtain(h, what, obj);
	}
}
