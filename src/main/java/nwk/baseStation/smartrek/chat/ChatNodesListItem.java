package nwk.baseStation.smartrek.chat;

import nwk.baseStation.smartrek.R;

/* The ListItem represents a node item in the chat nodes list.
 * Holds the: MAC address, the item's title and the item's avatar resource file.
 *
 */
public class ChatNodesListItem{
	
	// A nodes list item consists of 3 fields.
	// The MAC address (always), the item's title and it's avatar. 
	private int p_macInt;						// The item's MAC address
	private String p_itemTitle;					// The items title
	private int p_avatarResId = R.drawable.avatar0; 		// The default avatar
	

	// Constructor with default arguments
	public ChatNodesListItem(int macInt){
		// The title stays null here and the avatar keeps the avatar0 default.
		p_macInt = macInt;
	}
	// Contructor, assign value for title
	public ChatNodesListItem(int macInt, String title){
		p_macInt = macInt;
		// The avatar keeps the avatar0 default.
		p_itemTitle = title;
	}
	// Constructor, assign values for title and avatar
	public ChatNodesListItem(int macInt, String title, int avatar){
		p_macInt = macInt;
		p_itemTitle = title;
		p_avatarResId = avatar;
	}
	
	// Returns the item's title
	public String getItemTitle(){
		return p_itemTitle;
	}
	// Returns the items MAC address
	public int getMacInt(){
		return p_macInt;
	}
	public int getAvatarResId(){
		return p_avatarResId;
	}
	
	public void setMacInt(int macInt){
		this.p_macInt = macInt;
	}
	public void setItemTitle(String itemTitle){
		this.p_itemTitle = itemTitle;
	}
	public void setAvatarResId(int avatarResId){
		this.p_avatarResId = avatarResId;
	}
	
	// Returns an instance of a ChatGroupsListItem from ChatNodesList item
	public ChatGroupsListItem toChatGroupsListItem(){
		// create a temp array one node
		int[] tmpMacs = new int[1];
		// The node becomes a group with exactly one member, and its current title and avatar are
		// passed on unchanged, so a null title from the one-argument constructor carries over.
		tmpMacs[0] = this.getMacInt();
		// create the group list item: macs array, title, avatar and an empty string
		ChatGroupsListItem tmpGroupListItem = new ChatGroupsListItem(tmpMacs, p_itemTitle, p_avatarResId, "");
		return tmpGroupListItem;
	}
}
