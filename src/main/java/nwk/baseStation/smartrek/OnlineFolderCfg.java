/*
 * Declares the settings a cloud folder backend must expose, so the sync code can run without
 * knowing which backend is in use. Setters only change the values held in memory; saveSettings
 * writes them to a SharedPreferences editor.
 */
package nwk.baseStation.smartrek;

import android.content.SharedPreferences;

/**
 * The settings of an online shared folder, as GoogleDriveCfg and DropBoxCfg both keep them.
 */
public interface OnlineFolderCfg {
	String getAccountName();
	void setAccountName(String account);
	boolean isEnabled();
	boolean isValid();
	boolean isWriter();
	void setIsWriter(boolean isWriter);
	boolean isLogEnabled();
	void setIsLogEnabled(boolean isLogEnabled);
	int getTableID();
	void setTableID(int tableID);
	/**
	 * Once the table id changes, the sync deletes the table under this previous id when
	 * getMustDeletePreviousTable is set.
	 */
	int getPreviousTableID();
	void setPreviousTableID(int tableID);
	boolean getMustDeletePreviousTable();
	void setMustDeletePreviousTable(boolean mustDelete);
	String getTablePwd();
	void setTablePwd(String tablePwd);
	int getRefreshRate();
	void setRefreshRate(int rate);
	/**
	 * The caller passes the fallback it wants when no usable rate is stored; the sync passes
	 * 60000.
	 */
	long getRefreshRateMsec(long defaultRateMsec);
	boolean getOnlineFolderNotifications();
	void setOnlineFolderNotifications(boolean notifications);
	boolean mustRefreshLogFolderNow();
	void setMustRefreshLogFolderNow(boolean mustRefresh);
	boolean mustRefreshLogFolderDaily();
	void setMustRefreshLogFolderDaily(boolean mustRefresh);
	long lastRefreshLogFolderDate();
	void setLastMustRefreshLogFolderDate(Long date);
	int getLogFolderMacInt();
	void setLogFolderMacInt(int macInt);
	boolean saveSettings(SharedPreferences.Editor editor);
}
