package nwk.baseStation.smartrek.bluetoothLink;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The radios to keep links to, by MacItem key. The live list (fireListeners true) tells each
 * item's listener when it is added or removed; a scratch list only collects items.
 */
public class MacItemList {
	private final LinkedHashMap<String, MacItem> mItems = new LinkedHashMap<String, MacItem>();
	private final boolean mFireListeners;

	public MacItemList() {
		this(false);
	}

	public MacItemList(boolean fireListeners) {
		mFireListeners = fireListeners;
	}

	public synchronized void addItem(MacItem item) {
		if (!mItems.containsKey(item.getMacItemKey())) {
			mItems.put(item.getMacItemKey(), item);
			if (mFireListeners && item.getOnSyncListener() != null) item.getOnSyncListener().onAdded(item);
		}
	}

	private void removeItem(String key) {
		MacItem item = mItems.remove(key);
		if (item != null && mFireListeners && item.getOnSyncListener() != null) item.getOnSyncListener().onRemoved(item);
	}

	/** A copy, so that callers may iterate while the list changes. */
	public synchronized Iterable<MacItem> getItems() {
		return new ArrayList<MacItem>(mItems.values());
	}

	public synchronized int size() {
		return mItems.size();
	}

	/** Removes the items not in newList, then adds those of newList not yet here. */
	public synchronized void syncWithNewMacList(MacItemList newList) {
		for (String key : new ArrayList<String>(mItems.keySet())) {
			if (!newList.mItems.containsKey(key)) removeItem(key);
		}
		for (MacItem item : newList.getItems()) addItem(item);
	}

	public synchronized void clear() {
		for (String key : new ArrayList<String>(mItems.keySet())) removeItem(key);
	}
}
