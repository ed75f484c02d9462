package nwk.baseStation.smartrek.bluetoothLink;

import android.os.Handler;
import android.os.Message;

/** Message.obtain with the task's what layout (id, category, sequence) already packed by the caller. */
public class BtMessage {
	public static Message obtain(Handler h, int what, int arg1, int arg2) {
		return Message.obtain(h, what, arg1, arg2);
	}

	public static Message obtain(Handler h, int what, int arg1, int arg2, Object obj) {
		return Message.obtain(h, what, arg1, arg2, obj);
	}
}
