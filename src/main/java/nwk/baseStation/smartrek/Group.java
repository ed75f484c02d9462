package nwk.baseStation.smartrek;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * One expandable group of a node list page: its title and the node rows under it.
 */
public class Group {
	public final static String TAG = "Group";

	public String string;
	public final List<ContentValues> children = new ArrayList<ContentValues>();

	public Group(String string) {
		this.string = string;
	}
}
