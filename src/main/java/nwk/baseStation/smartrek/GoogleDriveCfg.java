/*
 * Holds a second set of online-folder settings under keys mostly prefixed "googleDrive", with the
 * same account, flag, refresh-index, table and log-folder fields as DropBoxCfg. It adds a base web
 * link and a mode that says which of two online folders is active. All accessors lock on the
 * instance, and saveSettings and loadSettings move the fields through SharedPreferences.
 * getGDriveOrDropBox also consults the config behind NwkGlobals.DropBox, so the mode depends on
 * both configurations. The static helpers broadcast a change intent and share a link through the
 * system chooser.
 */
package nwk.baseStation.smartrek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GoogleDriveCfg implements OnlineFolderCfg
{
	public static final int REFRESH_30SEC  = 0;
	public static final int REFRESH_60SEC  = 1;
	public static final int REFRESH_120SEC = 2;
	public static final int REFRESH_180SEC = 3;
	public static final int MAX_REFRESH_LIST_COUNT = 4;
	/**
	 * Mode values 0 and 1 pick one of the two folders and 2 means neither; MAX_MODE is the
	 * exclusive bound that isGDriveOrDropBoxValid uses.
	 */
	public static final int MODE_GDRIVE = 0x00;
	public static final int MODE_DROPBOX = 0x01;
	public static final int MODE_NONE = 0x02;
	public static final int MAX_MODE = 0x03;
	public static final int MAX_TABLEID_COUNT = 10;

	/**
	 * Starts at index 0, which getRefreshRateMsec maps to 30000 ms; DropBoxCfg starts at index 1.
	 */
	private int mRefreshRate = REFRESH_30SEC;


	/** Accounts */
	private String  mAccountName                 = null;
	private boolean mIsEnabled                   = false;
	private boolean mIsWriter                    = true;
	private boolean mMustRefreshLogFolderNow     = false;
	private long    mLastMustRefreshLogFolderDate= -1;
	private boolean mMustRefreshLogFolderDaily   = false;
    private boolean mOnlineFolderNotifications   = false;
	private int     mLogFolderMacInt             = -1;
	private boolean        mIsLogEnabled = false;
	/**
	 * Every call to getGDriveOrDropBox overwrites this field, so a value stored through
	 * setGDriveOrDropBox lasts only until the next read.
	 */
	private int     mGDriveOrDropBox             = MODE_NONE;
	private int mTableID = 0;
	private int mPreviousTableID              = -1;
	private boolean mMustDeletePreviousTable  = false;
    private String mTablePwd = "";
    /**
     * Starts as "", and setBaseWebLink maps null to "", so the field is never null.
     */
    private String mBaseWebLink = "";

	public static final String ACTION_GOOGLEDRIVECFGCHANGED = "nwk.baseStation.smartrek.bluetoothLink.GoogleDriveCfg.ACTION_GOOGLEDRIVECFGCHANGED";

	public synchronized String getBaseWebLink()
	{
		if (mBaseWebLink!=null)
		{
			return mBaseWebLink;
		}
		else
		{
			return "";
		}
	}

	public static final void sendGoogleDriveCfgChangedIntent(Context context)
	{
		if (context!=null)
		{
			Intent tmpIntent = new Intent(GoogleDriveCfg.ACTION_GOOGLEDRIVECFGCHANGED);
			context.sendBroadcast(tmpIntent);
		}
	}

	public static final boolean isReceivingGoogleDriveCfgChangedIntent(Intent intent)
	{
		boolean ret = false;
		if (intent!=null)
		{
			if (intent.getAction()!=null && intent.getAction().equals(GoogleDriveCfg.ACTION_GOOGLEDRIVECFGCHANGED))
			{
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Does nothing if activity or link is null. Otherwise it offers the link as plain text, with a
	 * subject taken from resources, through a chooser titled from R.string.share.
	 */
	public static void shareLink(Activity activity, String link)
	{
        if (activity!=null)
        {
                if (link!=null)
                {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, link);
                        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.dialog_title_new_weblink_available));
                        intent.setType("text/plain");
                        activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share)));
                }
        }
	}

	/**
	 * Returns true only when link is non-null and differs from the stored link, and in that case
	 * stores it. Example: with "" stored, link "a" gives true and stores "a"; a second call with
	 * "a" gives false and changes nothing; null gives false.
	 */
	public synchronized boolean compareAndSetBaseWebLink(String link)
	{
		boolean ret = false;

		if (link!=null)
		{
        if (mBaseWebLink!=null)
        {
            if (link.equals(mBaseWebLink)==false)
            {
		    ret = true;
                mBaseWebLink = link;
            }
        }
    }

		return ret;
	}

	public synchronized void setBaseWebLink(String link)
	{
		if (link!=null)
		{
			mBaseWebLink = link;
		}
		else
		{
			mBaseWebLink = "";
		}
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
	 * Uses the same mapping as DropBoxCfg: index 3 gives 180 * 1000 = 180000 ms, and an index
	 * outside 0..3 returns defaultRateMsec.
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

	/**
	 * Recomputes the mode on each call instead of returning the stored field. If this config is
	 * enabled the result is MODE_GDRIVE, even when the other config is enabled too. Otherwise the
	 * global DropBox config's enabled flag chooses MODE_DROPBOX, and if that is off the result is
	 * MODE_NONE. The result is written back into mGDriveOrDropBox before it is returned.
	 */
	public synchronized int getGDriveOrDropBox()
	{
		if (isEnabled())
		{
			mGDriveOrDropBox = MODE_GDRIVE;
		}
		else
		{
			if (NwkGlobals.DropBox.getConfig().isEnabled())
			{
				mGDriveOrDropBox = MODE_DROPBOX;
			}
			else
			{
				mGDriveOrDropBox = MODE_NONE;
			}
		}
		return mGDriveOrDropBox;
	}

	public static final boolean isTableIDValid(int tableID)
	{
		boolean ret = false;
		if (tableID>=0 && tableID<GoogleDriveCfg.MAX_TABLEID_COUNT)
		{
			ret = true;
		}
		return ret;
	}

	public static final boolean isGDriveOrDropBoxValid(int mode)
	{
		boolean ret = false;
		if (mode>=0 && mode<GoogleDriveCfg.MAX_MODE)
		{
			ret = true;
		}
		return ret;
	}

	public static final boolean isGDriveOrDropBoxRefreshValid(int rate)
	{
		boolean ret = false;
		if (rate>=0 && rate<GoogleDriveCfg.MAX_REFRESH_LIST_COUNT)
		{
			ret = true;
		}
		return ret;
	}

	public synchronized void setRefreshRate(int rate)
	{
		if (GoogleDriveCfg.isGDriveOrDropBoxRefreshValid(rate))
		{
			mRefreshRate = rate;
		}
	}

	public synchronized void setTableID(int tableID)
	{
		if (GoogleDriveCfg.isTableIDValid(tableID))
		{
			mTableID = tableID;
		}
	}

	public synchronized void setPreviousTableID(int pTableID)
	{
	    // Accepts 0..9 plus -1; any other value is ignored.
	    if (GoogleDriveCfg.isTableIDValid(pTableID) || pTableID==-1)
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

	public synchronized void setGDriveOrDropBox(int mode)
	{
		if (GoogleDriveCfg.isGDriveOrDropBoxValid(mode))
		{
			mGDriveOrDropBox = mode;
		}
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

    public synchronized boolean getOnlineFolderNotifications()
	{
    	return mOnlineFolderNotifications;
	}

    public synchronized int getLogFolderMacInt()
	{
    	return mLogFolderMacInt;
	}

    public synchronized void setLogFolderMacInt(int pLogFolderMacInt)
	{
    	mLogFolderMacInt = pLogFolderMacInt;
	}

    public synchronized void setIsLogEnabled(boolean isLogEnabled)
    {
        mIsLogEnabled = isLogEnabled;
    }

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
	 * True only when the account name is non-empty.
	 */
	public synchronized boolean isValid()
	{
		return (getAccountName().length()>0);
	}

    /**
     * Only puts values into the editor, leaving commit or apply to the caller. The mode it writes
     * is recomputed by getGDriveOrDropBox at save time, so it reflects both configs' enabled flags
     * at that moment.
     */
    public synchronized boolean saveSettings(SharedPreferences.Editor editor)
    {
		editor.putString("googleDriveAccountName",getAccountName());
		editor.putBoolean("googleDriveEnabled",isEnabled());
		editor.putBoolean("googleDriveWriterMode",isWriter());
		editor.putBoolean("googleDriveLogEnabled",isLogEnabled());
		editor.putInt("googleDriveTableID",getTableID());
		editor.putBoolean("googleDriveMustDeletePreviousTable",getMustDeletePreviousTable());
		editor.putInt("googleDrivePreviousTableID",getPreviousTableID());
        editor.putString("googleDriveTablePwd",getTablePwd());
        editor.putInt("googleDriveOrDropBox",getGDriveOrDropBox());
        // DropBoxCfg writes these same unprefixed key names; if both save into one preferences
        // file, the later save decides their values.
        editor.putBoolean("onlineFolderNotifications",getOnlineFolderNotifications());
        editor.putBoolean("mustRefreshLogFolderDaily",mustRefreshLogFolderDaily());
        editor.putLong("mustRefreshLogFolderDate",lastRefreshLogFolderDate());
        editor.putString("googleDriveBaseWebLink",getBaseWebLink());
		editor.putInt("googleDriveRefreshRate",mRefreshRate);


    	return true;
    }

    /**
     * A missing key keeps the current in-memory value, except the account name, which falls back
     * to "". The setters drop out-of-range refresh indices, table IDs and modes.
     */
    public synchronized boolean loadSettings(SharedPreferences settings)
    {
        setAccountName(settings.getString("googleDriveAccountName", ""));
        setIsWriter(settings.getBoolean("googleDriveWriterMode", isWriter()));
        setIsLogEnabled(settings.getBoolean("googleDriveLogEnabled", isLogEnabled()));
        setRefreshRate(settings.getInt("googleDriveRefreshRate",mRefreshRate));
        // The enabled flag must load before the mode: the default passed on the mode line comes
        // from getGDriveOrDropBox, which reads this flag.
        setEnabled(settings.getBoolean("googleDriveEnabled", isEnabled()));
        setMustDeletePreviousTable(settings.getBoolean("googleDriveMustDeletePreviousTable", mMustDeletePreviousTable));
        setTableID(settings.getInt("googleDriveTableID", getTableID()));
        setPreviousTableID(settings.getInt("googleDrivePreviousTableID", getPreviousTableID()));
        setTablePwd(settings.getString("googleDriveTablePwd", getTablePwd()));
        // Any mode stored here is replaced on the next getGDriveOrDropBox call, because that
        // method recomputes the mode.
        setGDriveOrDropBox(settings.getInt("googleDriveOrDropBox", getGDriveOrDropBox()));

        setOnlineFolderNotifications(settings.getBoolean("onlineFolderNotifications", getOnlineFolderNotifications()));
        setMustRefreshLogFolderDaily(settings.getBoolean("mustRefreshLogFolderDaily", mustRefreshLogFolderDaily()));
        setLastMustRefreshLogFolderDate(settings.getLong("mustRefreshLogFolderDate", lastRefreshLogFolderDate()));
        // The base web link is not read back from "googleDriveBaseWebLink". It is always reset
        // from ReleaseConfig.getWebAppUrl(), and setBaseWebLink turns a null result into "".
        setBaseWebLink(ReleaseConfig.getWebAppUrl());

		return true;

    }

}
