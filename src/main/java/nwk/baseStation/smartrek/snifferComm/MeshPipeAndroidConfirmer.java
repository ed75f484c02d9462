package nwk.baseStation.smartrek.snifferComm;

import android.content.Context;
import android.content.Intent;

/* Tells the program what became of a message sent through the mesh pipe (ACTION_PIPECONFIRM broadcasts). */
public class MeshPipeAndroidConfirmer {
	public final static String ACTION_PIPECONFIRM = "nwk.baseStation.smartrek.snifferComm.MeshPipeAndroidConfirmer.ACTION_PIPECONFIRM";
	public final static String EXTRA_HASH = "hash";
	public final static String EXTRA_SRCMACINT = "srcMacInt";
	public final static String EXTRA_EVENTTYPE = "eventType";

	public static void sendMeshPipeFeedback(Context ctx, Feedback feedback) {
		ctx.sendBroadcast(new Intent(ACTION_PIPECONFIRM).setPackage(ctx.getPackageName()).putExtra(EXTRA_HASH, feedback.hash)
				.putExtra(EXTRA_SRCMACINT, feedback.srcMacInt).putExtra(EXTRA_EVENTTYPE, feedback.eventType));
	}

	// the confirmation an intent carries, or null if it is none
	public static Feedback onReceiveMeshPipeFeedback(Intent intent) {
		if (!ACTION_PIPECONFIRM.equals(intent.getAction())) return null;
		return new Feedback(intent.getStringExtra(EXTRA_HASH), intent.getIntExtra(EXTRA_SRCMACINT, 0), intent.getIntExtra(EXTRA_EVENTTYPE, 0));
	}
}
