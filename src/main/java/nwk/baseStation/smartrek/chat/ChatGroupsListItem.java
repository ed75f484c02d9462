package nwk.baseStation.smartrek.chat;

/* A row of the chat groups list: the group's member MACs, title, avatar and description. */
public class ChatGroupsListItem {

	private final int[] p_macInt;
	private final String p_itemTitle;
	private final int p_avatarResId;
	private final String p_desc;

	public ChatGroupsListItem(int[] macInt, String title, int avatar, String desc) {
		p_macInt = macInt;
		p_itemTitle = title;
		p_avatarResId = avatar;
		p_desc = desc;
	}

	public int[] getMacInt() { return p_macInt; }
	public String getItemTitle() { return p_itemTitle; }
	public int getAvatarResId() { return p_avatarResId; }

	public Group toGroup() {
		Group group = new Group(p_itemTitle, p_desc);
		group.setGroupMembers(p_macInt);
		return group;
	}
}
