package nwk.baseStation.smartrek.chat;

/* A chat group: its name, description, member MACs (-1 = all stations) and whether it holds an unread message. */
public class Group {

	private String mName;
	private String mDesc;
	private int[] mMembers = new int[0];
	private boolean mNewMsg;

	public Group(int[] macs) {
		mMembers = macs;
	}

	public Group(String name, String desc) {
		mName = name;
		mDesc = desc;
	}

	public void setGroupMembers(int[] macs) { mMembers = macs; }
	public int[] getGroupMembers() { return mMembers; }
	public String getGroupName() { return mName; }
	public String getGroupDesc() { return mDesc; }
	public boolean hasNewMsg() { return mNewMsg; }
	public void setNewMsg(boolean newMsg) { mNewMsg = newMsg; }
}
