package nwk.baseStation.smartrek.snifferComm;

/* A mesh pipe confirmation: the MD5 of the message it is about, the MAC that sent that message, and what became of it. */
public class Feedback {
	public final static int EVENT_FAILED = 2;

	public final String hash;
	public final int srcMacInt;
	public final int eventType;

	public Feedback(String hash, int srcMacInt, int eventType) {
		this.hash = hash;
		this.srcMacInt = srcMacInt;
		this.eventType = eventType;
	}
}
