/*
 * Holds one set of online-folder settings behind the instance lock, so threads see whole values:
 * an account name, enabled, writer and log flags, a refresh-rate index, table IDs, a table
 * password and log-folder refresh state. loadSettings and saveSettings move these fields to and
 * from SharedPreferences under keys mostly prefixed "dropBox", and the setters reject out-of-range
 * indices. The static helpers send and recognise a bare ACTION_DROPBOXCFGCHANGED broadcast, which
 * lets other components learn that the settings changed.
 */
package nwk.baseStation.smartrek;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class DropBoxCfg implements OnlineFolderCfg
{
	/**
	 * Refresh rates are stored as these list indices, not as times; getRefreshRateMsec turns an
	 * index into milliseconds, and MAX_REFRESH_LIST_COUNT bounds the valid range to 0..3.
	 */
	public static final int REFRESH_30SEC  = 0;
	public static final int REFRESH_60SEC  = 1;
	public static final int REFRESH_120SEC = 2;
	public static final int REFRESH_180SEC = 3;
	public static final int MAX_REFRESH_LIST_COUNT = 4;
	/**
	 * Table IDs are valid from 0 to 9; isTableIDValid uses this as an exclusive upper bound.
	 */
	public static final int MAX_TABLEID_COUNT      = 10;
	
	private int mRefreshRate = REFRESH_60SEC;


	/** Accounts */
	private String  mAccountName                 = null;   
	private boolean mIsEnabled                   = false;
	private boolean mIsWriter                    = true;  
	/**
	 * Kept in memory only: neither saveSettings nor loadSettings reads or writes this flag.
	 */
	private boolean mMustRefreshLogFolderNow     = false;
	private boolean mMustRefreshLogFolderDaily   = false;
	private long    mLastMustRefreshLogFolderDate= -1; 
    private boolean mOnlineFolderNotifications   = false;
	private int     mLogFolderMacInt             = -1;
	private boolean mIsLogEnabled                = false;
	private int     mTableID                         = 0;
	/**
	 * -1 is the starting value and the only out-of-range value setPreviousTableID accepts.
	 */
	private int     mPreviousTableID                 = -1;
	private boolean mMustDeletePreviousTable         = false;
	private String  mTablePwd                        = "";


	
	public static final String ACTION_DROPBOXCFGCHANGED = "nwk.baseStation.smartrek.bluetoothLink.DropBoxCfg.ACTION_DROPBOXCFGCHANGED";
	
	/**
	 * Sends nothing when context is null; the intent carries only the action, with no extras.
	 */
	public static final void sendDropBoxCfgChangedIntent(Context context)
	{
		if (context!=null)
		{
			Intent tmpIntent = new Intent(DropBoxCfg.ACTION_DROPBOXCFGCHANGED);
	        context.sendBroadcast(tmpIntent);	
		}
	}
	
	public static final boolean isReceivingDropBoxCfgChangedIntent(Intent intent)
	{
		boolean ret = false;		
		if (intent!=null)
    	{
			// Checking getAction for null first avoids calling equals on a null action.
			if (intent.getAction()!=null && intent.getAction().equals(DropBoxCfg.ACTION_DROPBOXCFGCHANGED))
			{
				ret = true;
			}    		
    	}	
		
		return ret;
	}		
	
	public synchronized int getTableID()
	{
		return mTableID;
	}
	
	public synchronized boolean getMustDeletePreviousTable()
	{
		return mMustDeletePreviousTable;
	}
	
	public synchronized int getPreviousTableID()
	{
		return mPreviousTableID;
	}
	
	public synchronized String getTablePwd()
	{
		return mTablePwd;
	}
	
	public synchronized int getRefreshRate()
	{
		return mRefreshRate;
	}
	
	/**
	 * Not synchronized itself; it reads the index through the synchronized getter. Example: index
	 * REFRESH_120SEC (2) gives 120 * 1000 = 120000 ms, and any index outside 0..3 returns
	 * defaultRateMsec unchanged.
	 */
	public long getRefreshRateMsec (long defaultRateMsec)
	{
		long tmpRate = getRefreshRate();
		if (tmpRate==REFRESH_30SEC)
		{
			tmpRate = 30 * 1000;
		}
		else if (tmpRate==REFRESH_60SEC)
		{
			tmpRate = 60 * 1000;
		}
		else if (tmpRate==REFRESH_120SEC)
		{
			tmpRate = 120 * 1000;
		}
		else if (tmpRate==REFRESH_180SEC)
		{
			tmpRate = 180 * 1000;
		}
		else
		{
			tmpRate = defaultRateMsec;
		}
		
		return tmpRate;
	}
	
	public static final boolean isTableIDValid(int tableID)
	{
		boolean ret = false;
		if (tableID>=0 && tableID<DropBoxCfg.MAX_TABLEID_COUNT)
		{
			ret = true;
		}
		return ret;
	}
	
	public static final boolean isGDriveOrDropBoxRefreshValid(int rate)
	{
		boolean ret = false;
		if (rate>=0 && rate<DropBoxCfg.MAX_REFRESH_LIST_COUNT)
		{
			ret = true;
		}
		return ret;
	}
	
	public synchronized void setRefreshRate(int rate)
	{
		if (DropBoxCfg.isGDriveOrDropBoxRefreshValid(rate))
		{
			mRefreshRate = rate;
		}
	}	
	
	public synchronized void setTableID(int tableID)
	{
		if (DropBoxCfg.isTableIDValid(tableID))
		{
			mTableID = tableID;
		}
	}
	
	public synchronized void setPreviousTableID(int pTableID)
	{
	    // Accepts 0..9 plus -1; any other value leaves the field as it was.
	    if (DropBoxCfg.isTableIDValid(pTableID) || pTableID==-1)
	    {
	            mPreviousTableID = pTableID;
	    }
	}
	
	public synchronized void setMustDeletePreviousTable(boolean pMustDeletePreviousTable)
	{
	    mMustDeletePreviousTable = pMustDeletePreviousTable;
	}
	
	public synchronized void setTablePwd(String tablePwd)
	{
	    mTablePwd = tablePwd;
	}
	
	public synchronized boolean isWriter()
	{    
		return mIsWriter;
	}
	
	public synchronized boolean mustRefreshLogFolderNow()
	{    
		return mMustRefreshLogFolderNow;
	}
	
	public synchronized boolean mustRefreshLogFolderDaily()
	{    
		return mMustRefreshLogFolderDaily;
	}
	
	public synchronized long lastRefreshLogFolderDate()
	{    
		return mLastMustRefreshLogFolderDate;
	}	
	
    public synchronized boolean onlineFolderNotificationsActive()
    {
        return mOnlineFolderNotifications;
    }
    
    public synchronized boolean isLogEnabled()
    {
        return mIsLogEnabled;
    }
  
    
    public synchronized void setIsWriter(boolean isWriter)
    {
    	mIsWriter = isWriter;
    }
    
    public synchronized void setMustRefreshLogFolderNow(boolean pMustRefreshLogFolderNow)
    {
    	mMustRefreshLogFolderNow = pMustRefreshLogFolderNow;
    }

    public synchronized void setMustRefreshLogFolderDaily(boolean pMustRefreshLogFolderDaily)
    {
    	mMustRefreshLogFolderDaily = pMustRefreshLogFolderDaily;
    }
    
    public synchronized void setLastMustRefreshLogFolderDate(Long pLastMustRefreshLogFolderDate)
    {
    	mLastMustRefreshLogFolderDate = pLastMustRefreshLogFolderDate;
    }    

    public synchronized void setOnlineFolderNotifications(boolean pOnlineFolderNotifications)
	{
    	mOnlineFolderNotifications = pOnlineFolderNotifications;
	}
    
    public synchronized void setLogFolderMacInt(int pLogFolderMacInt)
	{
    	mLogFolderMacInt = pLogFolderMacInt;
	}
    public synchronized int getLogFolderMacInt()
	{
    	return mLogFolderMacInt;
	}
    
    public synchronized boolean getOnlineFolderNotifications()
	{
    	return mOnlineFolderNotifications;
	}    
	
    public synchronized void setIsLogEnabled(boolean isLogEnabled)
    {
        mIsLogEnabled = isLogEnabled;
    }
    
	/**
	 * Maps a null account to "", so callers and isValid can call length() without a null check.
	 */
	public synchronized String getAccountName()
	{
		if (mAccountName!=null)
		{
			return mAccountName;
		}
		else
		{
			return "";
		}
	}
	
	public synchronized void setAccountName(String account)
	{
		mAccountName = account;
	}	
		
	public synchronized boolean isEnabled()
	{
		return mIsEnabled;
	}
	
	public synchronized void setEnabled(boolean enable)
	{
		mIsEnabled = enable;
	}
	
	/**
	 * True only for a non-empty account name; a null or "" name gives false.
	 */
	public synchronized boolean isValid()
	{
		return (getAccountName().length()>0);
	}	
	
    /**
     * Runs under the instance lock, so the values written form one consistent snapshot. It only
     * puts values into the editor and always returns true, which leaves commit or apply to the
     * caller.
     */
    public synchronized boolean saveSettings(SharedPreferences.Editor editor)
    {
		editor.putString("dropBoxAccountName",getAccountName());
		editor.putBoolean("dropBoxEnabled",isEnabled());
		editor.putBoolean("dropBoxWriterMode",isWriter());
		editor.putBoolean("dropBoxLogEnabled",isLogEnabled());
		editor.putInt("dropBoxTableID",getTableID());
		editor.putBoolean("dropBoxMustDeletePreviousTable",getMustDeletePreviousTable());
		editor.putInt("dropBoxPreviousTableID",getPreviousTableID());
        editor.putString("dropBoxTablePwd",getTablePwd());
		editor.putInt("dropBoxRefreshRate",mRefreshRate);
        
        // These three keys have no "dropBox" prefix, and GoogleDriveCfg writes the same key names.
        // If both save into one preferences file, the later save decides their values.
        editor.putBoolean("onlineFolderNotifications",getOnlineFolderNotifications());
        editor.putBoolean("mustRefreshLogFolderDaily",mustRefreshLogFolderDaily());
        editor.putLong("mustRefreshLogFolderDate",lastRefreshLogFolderDate());
    	
    	return true;
    }

    /**
     * Each read passes the current value as its default, so a missing key keeps what is in memory;
     * the account name is the exception and falls back to "". Values pass through the setters, so
     * an out-of-range stored refresh index or table ID is ignored rather than loaded.
     */
    public synchronized boolean loadSettings(SharedPreferences settings) 
    {
        setAccountName(settings.getString("dropBoxAccountName", ""));
        setIsWriter(settings.getBoolean("dropBoxWriterMode", isWriter()));
        Log.d("PATATE","load "+Boolean.toString(isWriter()));
        setIsLogEnabled(settings.getBoolean("dropBoxLogEnabled", isLogEnabled()));

        setOnlineFolderNotifications(settings.getBoolean("onlineFolderNotifications", getOnlineFolderNotifications()));
        setMustRefreshLogFolderDaily(settings.getBoolean("mustRefreshLogFolderDaily", mustRefreshLogFolderDaily()));
        setLastMustRefreshLogFolderDate(settings.getLong("mustRefreshLogFolderDate", lastRefreshLogFolderDate()));
        setRefreshRate(settings.getInt("dropBoxRefreshRate",mRefreshRate));
        setEnabled(settings.getBoolean("dropBoxEnabled", isEnabled()));
        setTableID(settings.getInt("dropBoxTableID", getTableID()));
        setMustDeletePreviousTable(settings.getBoolean("dropBoxMustDeletePreviousTable", mMustDeletePreviousTable));
        // Example: a stored previous table ID of 12 fails the check and the field keeps its prior
        // value, while a stored -1 is accepted.
        setPreviousTableID(settings.getInt("dropBoxPreviousTableID", getPreviousTableID()));
        setTablePwd(settings.getString("dropBoxTablePwd", getTablePwd()));
        
		return true;

    }	
		
    
}
