/*
 * Keeps a list of camera connection settings and moves it to and from INI text, held in memory or
 * in a file under a relative storage path. Each entry is a CamConfig; entries built by this class
 * share the outer IniFile. serialize() empties that IniFile, writes a GeneralInfos group with the
 * camera count, and then has each entry write its own Camera_<index> group. The load methods fill
 * the IniFile first, from a file, a string or a list of lines, then rebuild the list by reading
 * one group per counted camera. The save methods call serialize() and then write the IniFile out.
 */
package nwk.baseStation.smartrek.util;

import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * An ArrayList of CamConfig with lookups by camera name added on top. Names are matched after
 * trimming and without regard to case, and the first match in list order wins. Index-based getters
 * return null or -1 for an out-of-range index instead of throwing, and setters return false.
 */
public class CamConfigSerializer extends ArrayList<CamConfigSerializer.CamConfig>
{
    /**
     * Static and true, so every guarded Log.d and printStackTrace call runs; the nested CamConfig
     * class reads this same flag.
     */
    static final boolean DEBUG = true;
    static final String TAG = "CamConfigSerializer";

    /**
     * These exception types are non-static inner classes, so they can only be created from an
     * instance of the serializer, which is how the instance methods below throw them.
     */
    public class ConfigIllegalArgException extends Exception
    {
    }

    public class ConfigIntegerFormatException extends Exception
    {
    }

    public class ExternalStorageNotAvailableException extends Exception{}

    public class IniFileNotFoundException extends Exception
    {
    }

    /**
     * Default location, used by the no-argument constructor and by deserialize(). Every entry that
     * deserialize() builds gets this path and file name, whatever mRelativePath and mFileName hold
     * at the time.
     */
    static final String CAMCONFIG_RELATIVE_STORAGE_PATH = "/Smartrek/Sugarheld/Cam/";
    static final String CAMCONFIG_FILENAME = "CamConfig.ini";
    static final String CAMCONFIG_RELATIVE_PATH_AND_FILENAME = CAMCONFIG_RELATIVE_STORAGE_PATH + CAMCONFIG_FILENAME;

    /**
     * File name and relative directory used by the no-argument saveToFile() and loadFromFile();
     * both are stored trimmed.
     */
    private String mFileName;
    private String mRelativePath;
    /**
     * The one IniFile that serialize() clears and the load methods fill; it is handed to every
     * CamConfig this class creates.
     */
    private IniFile mInifile;

    /**
     * Uses the default path and file name; the IniFile is bound to them once, here.
     */
    public CamConfigSerializer()
    {
        mFileName = CAMCONFIG_FILENAME;
        mRelativePath = CAMCONFIG_RELATIVE_STORAGE_PATH;
        mInifile = new IniFile(mRelativePath, mFileName);
    }

    /**
     * Splits a combined path at its last separator. For example, "/Cams/x.ini" gives relative path
     * "/Cams/" and file name "x.ini". A string with no separator leaves both parts empty, because
     * extractFileName returns nothing in that case.
     */
    public CamConfigSerializer(String pFilename)
    {
        mFileName = extractFileName(pFilename).trim();
        mRelativePath = extractFilePath(pFilename).trim();
        mInifile = new IniFile(mRelativePath, mFileName);
    }

    /**
     * Takes the directory and the file name separately and trims both; a null argument throws
     * NullPointerException from trim().
     */
    public CamConfigSerializer(String pRelativePath, String pFilename)
    {
        mFileName = pFilename.trim();
        mRelativePath = pRelativePath.trim();
        mInifile = new IniFile(mRelativePath, mFileName);
    }

    // GESTION DES ELEMENTS DE LA LISTE

    public void addOrReplace(CamConfig pCamConfig)
    {
        // Replaces in place: when a name matches, the existing object takes the new field values
        // and the argument itself is not stored.
        boolean lIsfounded = false;

        // The comparison does not trim pCamConfig.mName; CamConfig setters and constructors trim,
        // so this only matters for names read back from a file.
        for (CamConfig camConfig : this)
            if (camConfig.mName.equalsIgnoreCase(pCamConfig.mName))
            {
                // copyFrom copies only the ten camera fields, so the existing entry keeps its own
                // IniFile, path and file name.
                camConfig.copyFrom(pCamConfig);
                lIsfounded = true;
                break;
            }

        // When no name matches, the caller's object is stored as given, together with whatever
        // IniFile it was built with; serialize() later writes that entry into its own IniFile.
        if (!lIsfounded)
            this.add(pCamConfig);
    }

    public void addOrReplace(String pName, String pModel, String pLanIP, String pWanIP, int pLanPort, int pWanPort, String pUser, String pPassword, String pUri, int pMode)
    {
        // Trimming happens before the lookup, so " Cam1 " finds an existing "cam1". Any null
        // string argument throws NullPointerException here.
        pName = pName.trim();
        pModel = pModel.trim();
        pLanIP = pLanIP.trim();
        pWanIP = pWanIP.trim();
        pUser = pUser.trim();
        pPassword = pPassword.trim();
        pUri = pUri.trim();

        // get(String) goes through indexOf, so the lookup ignores case and returns the first
        // match.
        CamConfig lCamConfig = get(pName);

        if (lCamConfig == null)
        {
            // New entries share this serializer's IniFile and current path and file name, so
            // serialize() writes them into the same document as the GeneralInfos group.
            lCamConfig = new CamConfig(mInifile, mRelativePath, mFileName, pName, pModel, pLanIP, pWanIP, pLanPort, pWanPort, pUser, pPassword, pUri, pMode);
            this.add(lCamConfig);
        }
        else
            lCamConfig.copyFrom(pName, pModel, pLanIP, pWanIP, pLanPort, pWanPort, pUser, pPassword, pUri, pMode);
    }

    public boolean remove(String pName)
    {
        // Counts positions while scanning. On a match lIndex is that entry's position; otherwise
        // it ends equal to size() and is never used.
        int lIndex = 0;
        boolean lIsfounded = false;
        pName = pName.trim();

        for (CamConfig camConfig : this)
            if (camConfig.mName.equalsIgnoreCase(pName))
            {
                lIsfounded = true;
                break;
            }
            else
                lIndex ++;

        // lIndex is a primitive int, so Java picks ArrayList.remove(int) and not remove(Object).
        // Only the first entry with the name is removed.
        if (lIsfounded)
            remove(lIndex);

        return lIsfounded;
    }

    public int indexOf(String pName)
    {
        // With a String argument Java picks this overload over the inherited
        // ArrayList.indexOf(Object), so callers get name matching rather than object equality.
        int lIndex = 0;
        boolean lIsFounded = false;
        pName = pName.trim();

        for (CamConfig camConfig : this)
            if (camConfig.mName.equalsIgnoreCase(pName))
            {
                lIsFounded = true;
                break;
            }
            else
                lIndex ++;

        // The running count is replaced by -1 on a miss. The String-keyed getters rely on this,
        // because their range checks turn -1 into the not-found result.
        if (!lIsFounded)
            lIndex = -1;

        return lIndex;
    }

    public CamConfig get(String pName)
    {
        // Returns null for an unknown name; the int overload of get would throw for -1, which is
        // why the check comes first.
        int lIndex = indexOf(pName);

        if (lIndex != -1)
            return get(lIndex);
        else
            return null;
    }

    public String getName(int pIndex)
    {
        String ret = null;
        // lMaxIndex is -1 on an empty list, so every index fails the check and the method returns
        // null.
        int lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            CamConfig lCamConfig = get(pIndex);

            // The null check only matters if a null element was stored through the inherited add;
            // the value is then read again by index and trimmed.
            if (lCamConfig != null)
                ret = this.get(pIndex).getName().trim();
        }

        return ret;
    }

    public String getModel(int pIndex)
    {
        String ret = null;

        // Same range rule as getName, written as 0 <= index < size().
        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getModel().trim();
        }

        return ret;
    }

    public String getModel(String pName)
    {
        // An unknown name gives index -1, which the range check in getModel(int) turns into null.
        // Every String-keyed getter below follows this pattern.
        int lIndex = indexOf(pName);
        return getModel(lIndex);
    }

    public String getLanIP(int pIndex)
    {
        String ret = null;

        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getLanIp();
        }

        return ret;
    }

    public String getLanIP(String pName)
    {
        int lIndex = indexOf(pName);
        return getLanIP(lIndex);
    }

    public String getWanIP(int pIndex)
    {
        String ret = null;

        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getWanIp();
        }

        return ret;
    }

    public String getWanIP(String pName)
    {
        int lIndex = indexOf(pName);
        return getWanIP(lIndex);
    }

    public String getUser(int pIndex)
    {
        String ret = null;

        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getUser();
        }

        return ret;
    }

    public String getUser(String pName)
    {
        int lIndex = indexOf(pName);
        return getUser(lIndex);
    }

    public String getPassword(int pIndex)
    {
        String ret = null;

        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getPassword();
        }

        return ret;
    }

    public String getPassword(String pName)
    {
        int lIndex = indexOf(pName);
        return getPassword(lIndex);
    }

    public String getUri(int pIndex)
    {
        String ret = null;

        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getUri();
        }

        return ret;
    }

    public String getUri(String pName)
    {
        int lIndex = indexOf(pName);
        return getUri(lIndex);
    }

    public int getLanPort(int pIndex)
    {
        // -1 is the miss result, but an entry can also hold -1 as a port, for example after a
        // failed parse or a missing key. A caller therefore cannot tell "no such camera" apart
        // from "port undefined" by the value alone.
        int ret = -1;

        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getLanPort();
        }

        return ret;
    }

    public int getLanPort(String pName)
    {
        int lIndex = indexOf(pName);
        return getLanPort(lIndex);
    }

    public int getWanPort(int pIndex)
    {
        int ret = -1;

        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getWanPort();
        }

        return ret;
    }

    public int getWanPort(String pName)
    {
        int lIndex = indexOf(pName);
        return getWanPort(lIndex);
    }

    public int getMode(int pIndex)
    {
        int ret = -1;

        if ((pIndex >= 0) && (pIndex < this.size()))
        {
            CamConfig lCamConfig = get(pIndex);

            if (lCamConfig != null)
                ret = this.get(pIndex).getMode();
        }

        return ret;
    }

    public int getMode(String pName)
    {
        int lIndex = indexOf(pName);
        return getMode(lIndex);
    }

    public boolean setName(int pIndex, String pName)
    {
        int lMaxIndex;
        pName = pName.trim();
        boolean ret;

        lMaxIndex = this.size() - 1;

        // No uniqueness check: renaming an entry to a name already in use leaves two entries that
        // match, and name lookups then reach only the first one.
        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setName(pName);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setName(String pOldName, String pNewName)
    {
        int lItemIndex;
        pOldName = pOldName.trim();
        pNewName = pNewName.trim();
        boolean ret;

        // The old name is found ignoring case, so setName("CAM1", "Front") renames an entry stored
        // as "cam1".
        lItemIndex = indexOf(pOldName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setName(pNewName);
            ret = true;
        }

        return ret;
    }

    public boolean setModel(int pIndex, String pModel)
    {
        int lMaxIndex;
        boolean ret;

        // The model is trimmed and blank values become UNDEFINED_VALUE inside CamConfig.setModel,
        // not here.
        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setModel(pModel);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setModel(String pName, String pModel)
    {
        int lItemIndex;
        boolean ret;

        // pName is not trimmed here, but indexOf trims it, so the lookup still ignores surrounding
        // spaces.
        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setModel(pModel);
            ret = true;
        }

        return ret;
    }

    public boolean setLanIp(int pIndex, String pLanIp)
    {
        int lMaxIndex;
        boolean ret;

        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setLanIp(pLanIp);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setLanIp(String pName, String pLanIp)
    {
        int lItemIndex;
        boolean ret;

        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setLanIp(pLanIp);
            ret = true;
        }

        return ret;
    }

    public boolean setWanIp(int pIndex, String pWanIp)
    {
        int lMaxIndex;
        boolean ret;

        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setWanIp(pWanIp);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setWanIp(String pName, String pWanIp)
    {
        int lItemIndex;
        boolean ret;

        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setWanIp(pWanIp);
            ret = true;
        }

        return ret;
    }

    public boolean setUser(int pIndex, String pUser)
    {
        int lMaxIndex;
        boolean ret;

        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setUser(pUser);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setUser(String pName, String pUser)
    {
        int lItemIndex;
        boolean ret;

        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setUser(pUser);
            ret = true;
        }

        return ret;
    }

    public boolean setPassword(int pIndex, String pPassword)
    {
        int lMaxIndex;
        boolean ret;

        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setPassword(pPassword);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setPassword(String pName, String pPassword)
    {
        int lItemIndex;
        boolean ret;

        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setPassword(pPassword);
            ret = true;
        }

        return ret;
    }

    public boolean setUri(int pIndex, String pUri)
    {
        int lMaxIndex;
        boolean ret;

        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setUri(pUri);
            ret = true;
        } else
            ret = false;

        return ret;
    }

    public boolean setUri(String pName, String pUri)
    {
        int lItemIndex;
        boolean ret;

        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setUri(pUri);
            ret = true;
        }

        return ret;
    }

    /**
     * Port values go through unchanged, so negative or out-of-range numbers are stored as given.
     */
    public boolean setLanPort(int pIndex, int pLanPort)
    {
        int lMaxIndex;
        boolean ret;

        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setLanPort(pLanPort);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setLanPort(String pName, int pLanPort)
    {
        int lItemIndex;
        boolean ret;

        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setLanPort(pLanPort);
            ret = true;
        }

        return ret;
    }

    public boolean setWanPort(int pIndex, int pWanPort)
    {
        int lMaxIndex;
        boolean ret;

        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setWanPort(pWanPort);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setWanPort(String pName, int pWanPort)
    {
        int lItemIndex;
        boolean ret;

        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setWanPort(pWanPort);
            ret = true;
        }

        return ret;
    }

    /**
     * The mode is an unchecked int; -1 (UNDEFINED_PORT) is what a new blank CamConfig holds.
     */
    public boolean setMode(int pIndex, int pMode)
    {
        int lMaxIndex;
        boolean ret;

        lMaxIndex = this.size() - 1;

        if ((pIndex <= lMaxIndex) && (pIndex >= 0))
        {
            this.get(pIndex).setMode(pMode);
            ret = true;
        }
        else
            ret = false;

        return ret;
    }

    public boolean setMode(String pName, int pMode)
    {
        int lItemIndex;
        boolean ret;

        lItemIndex = indexOf(pName);

        if (lItemIndex == -1)
            ret = false;
        else
        {
            this.get(lItemIndex).setMode(pMode);
            ret = true;
        }

        return ret;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public void setFilename(String pFilename)
    {
        // Updates every current entry as well. mInifile keeps the IniFile built in the
        // constructor; the new name takes effect on the next saveToFile() or loadFromFile() call
        // without arguments.
        mFileName = pFilename.trim();

        for (CamConfig lCamConfig : this)
            lCamConfig.setFilename(mFileName);
    }

    public String getRelativePath()
    {
        return mRelativePath;
    }

    public void setRelativePath(String pRelativePath)
    {
        // Propagated to every entry the same way setFilename is.
        mRelativePath = pRelativePath.trim();

        for (CamConfig lCamConfig : this)
            lCamConfig.setRelativePath(mRelativePath);
    }

    // LES METHODES DE LA CLASSE CamConfigSerializer

    public void serialize() throws ConfigIllegalArgException
    {
        // The count is taken before writing, and the loop gives entries indices 0 to count-1.
        // After a removal the Camera_ groups are renumbered to stay contiguous, which deserialize
        // needs because it reads groups 0 up to NumberOfCams-1.
        int lNumberOfCam = this.size();
        int index;

        // Emptied first, so the output holds only the current list and no groups left over from an
        // earlier load or serialize.
        mInifile.clear();

        mInifile.writeGroup("GeneralInfos");
        mInifile.writeInt("GeneralInfos", "NumberOfCams", lNumberOfCam);

        index = 0;

        for (CamConfig lCamConfig : this)
        {
            if (DEBUG)
                Log.d(TAG, "--> serialize: Serializing CamConfig " + index);

            // Each entry writes into its own mIniFile, which is this serializer's IniFile only for
            // entries created by this class.
            lCamConfig.serialize(index);
            index++;
        }
    }

    public void deserialize() throws ConfigIntegerFormatException
    {
        // The list is emptied before the count is read, so a failure part way through leaves only
        // the entries read before it.
        this.clear();

        // A missing NumberOfCams key gives -1, the loop does not run, and the result is an empty
        // list.
        int lNumberOfCam = mInifile.readInt("GeneralInfos", "NumberOfCams", -1);

        if (DEBUG)
            Log.d(TAG, "--> Loading from IniFile " + mInifile.size() + " lines");

        for (int i = 0; i < lNumberOfCam; i++)
        {
            // Entries get the default constant path and file name here, not mRelativePath and
            // mFileName; the overload below takes them as arguments instead.
            CamConfig lCamConfig = new CamConfig(mInifile, CAMCONFIG_RELATIVE_STORAGE_PATH, CAMCONFIG_FILENAME);

            try
            {
                lCamConfig.deserialize(i);
            }
            catch (CamConfig.ConfigIntegerFormatException e)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "Error: CamConfigSerializer.deserialize catch a MappingIntegerFormatException");
                }
                // The nested class's exception is a different type, so it is rethrown as the outer
                // type and the checked signature stays in the outer class.
                throw new ConfigIntegerFormatException();
            }

            this.add(lCamConfig);
        }
    }

    public void deserialize(String pRelativePath, String pFileName) throws ConfigIntegerFormatException
    {
        // Same steps as deserialize(), except new entries record the given path and file name.
        this.clear();

        int lNumberOfCam = mInifile.readInt("GeneralInfos", "NumberOfCams", -1);

        if (DEBUG)
            Log.d(TAG, "--> Loading from IniFile " + mInifile.size() + " lines");

        for (int i = 0; i < lNumberOfCam; i++)
        {
            CamConfig lCamConfig = new CamConfig(mInifile, pRelativePath, pFileName);

            try
            {
                lCamConfig.deserialize(i);
            }
            catch (CamConfig.ConfigIntegerFormatException e)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "Error: CamConfigSerializer.deserialize catch a MappingIntegerFormatException");
                }
                throw new ConfigIntegerFormatException();
            }

            this.add(lCamConfig);
        }
    }

    /**
     * Everything up to and including the last separator is returned. For example, "dir/sub/a.ini"
     * gives "dir/sub/".
     */
    private String extractFilePath(String pFileString)
    {
        int lSlashPos;
        String lExtractedPath;

        pFileString = pFileString.trim();
        // A backslash is looked for first, and a forward slash only when there is none. So
        // "a\b/c.ini" splits after the backslash, giving "a\" here and "b/c.ini" from
        // extractFileName.
        lSlashPos = pFileString.lastIndexOf("\\");

        if (lSlashPos == -1)
            lSlashPos = pFileString.lastIndexOf("/");

        // No separator means no directory part.
        if (lSlashPos == -1)
            lExtractedPath = "";
        else
            lExtractedPath = pFileString.substring(0, lSlashPos + 1);

        return lExtractedPath;
    }

    private String extractFileName(String pFileString)
    {
        int lSlashPos;
        String lExtractedFileName;

        // Uses the same separator rule as extractFilePath, so the two parts always join back to
        // the trimmed input. For example, "/Cams/x.ini" gives "x.ini", and "x.ini" alone gives an
        // empty name.
        pFileString = pFileString.trim();
        lSlashPos = pFileString.lastIndexOf("\\");

        if (lSlashPos == -1)
            lSlashPos = pFileString.lastIndexOf("/");

        if (lSlashPos == -1)
            lExtractedFileName = "";
        else
            lExtractedFileName = pFileString.substring(lSlashPos + 1, pFileString.length());

        return lExtractedFileName;
    }

    public void loadFromStringArray(ArrayList<String> pStrings) throws ConfigIntegerFormatException, IniFileNotFoundException, ExternalStorageNotAvailableException
    {
        // Both the list and the IniFile are emptied before the new lines go in, so nothing from an
        // earlier load stays behind.
        this.clear();
        mInifile.clear();

        for (String lString : pStrings)
            mInifile.add(lString.trim());

        try
        {
            // Reads the count once only to check it; any exception from this read becomes
            // ConfigIntegerFormatException, while the deserialize step below reads the count
            // again.
            mInifile.readInt("GeneralInfos", "NumberOfCams", -1);
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: MappingIntegerFormatException");
                e.printStackTrace();
            }
            throw new ConfigIntegerFormatException();
        }

        try
        {
            deserialize();
        }
        catch (ConfigIntegerFormatException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: MappingIntegerFormatException");
                e.printStackTrace();
            }

            // A parse failure during deserialize is reported to callers as
            // IniFileNotFoundException, not as a format error.
            throw new IniFileNotFoundException();
        }
    }

    public void loadFromFile() throws ConfigIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
    {
        try
        {
            // Uses the stored path and name; each catch only logs and rethrows the same exception
            // type.
            loadFromFile(mRelativePath, mFileName);
        }
        catch (ConfigIntegerFormatException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.loadFromFile catch a IniFileNotFoundException");
                e.printStackTrace();
            }
            throw new ConfigIntegerFormatException();
        }
        catch (ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.loadFromFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }
    }

    public void loadFromFile(String pFileName) throws ConfigIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
    {
        // Splitting follows the extractFilePath and extractFileName rules, so a name with no
        // separator gives empty strings for both parts.
        String lExtractedRelativePath = extractFilePath(pFileName);
        String lExtractedFileName = extractFileName(pFileName);

        try
        {
            loadFromFile(lExtractedRelativePath, lExtractedFileName);
        }
        catch (ConfigIntegerFormatException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.loadFromFile catch a IniFileNotFoundException");
                e.printStackTrace();
            }

            throw new ConfigIntegerFormatException();
        }
        catch (ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.loadFromFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }
    }

    public void loadFromFile(String pRelativePath, String pFileName) throws ConfigIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
    {
        // The list and IniFile are emptied before loading, so if the file read fails, both stay
        // empty.
        this.clear();
        mInifile.clear();

        try
        {
            // Only the storage exception is caught here. FileNotFoundException, which the
            // signature declares, is left to pass through from IniFile.loadFromFile.
            mInifile.loadFromFile(pRelativePath.trim(), pFileName.trim());
        }
        catch (IniFile.ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.loadFromFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }

        try
        {
            // Checks the count before any entry is built; any exception here becomes
            // ConfigIntegerFormatException.
            mInifile.readInt("GeneralInfos", "NumberOfCams", -1);
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: MappingIntegerFormatException");
                e.printStackTrace();
            }
            throw new ConfigIntegerFormatException();
        }

        try
        {
            // The entries record the path and file name they were loaded from, untrimmed, though
            // CamConfig's constructor trims them.
            deserialize(pRelativePath, pFileName);
        }
        catch (ConfigIntegerFormatException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: MappingIntegerFormatException");
                e.printStackTrace();
            }

            throw new ConfigIntegerFormatException();
        }
    }

    public void saveToFile(ArrayList<String> pStrings) throws ConfigIntegerFormatException, ExternalStorageNotAvailableException
    {
        // Writes raw lines as given, without trimming and without going through serialize(), so
        // the list of CamConfig entries is neither used nor changed.
        mInifile.clear();

        for (String lString : pStrings)
            mInifile.add(lString);

        try
        {
            mInifile.saveToFile(mRelativePath, mFileName);
        }
        catch (IniFile.ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }
    }

    public void loadFromString(String pSourceString) throws ConfigIntegerFormatException, IniFileNotFoundException, ExternalStorageNotAvailableException
    {
        String[] lStrings;

        // Splitting only on "\n" leaves a trailing "\r" on Windows line endings; the trim on each
        // line below removes it.
        lStrings = pSourceString.split("\n");

        this.clear();
        mInifile.clear();

        for (String lString : lStrings)
            mInifile.add(lString.trim());

        // Unlike loadFromStringArray, there is no separate check of the count before deserialize.
        try
        {
            deserialize();
        }
        catch (ConfigIntegerFormatException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: MappingIntegerFormatException");
                e.printStackTrace();
            }

            throw new IniFileNotFoundException();
        }
    }

    @Override
    public String toString()
    {
        // Calls serialize() first, so toString() replaces the IniFile contents with the current
        // list, throwing away any lines loaded earlier that serialize does not write.
        try
        {
            this.serialize();
        }
        catch (ConfigIllegalArgException e)
        {
            if (DEBUG)
            {
                e.printStackTrace();
                Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a MappingIllegalArgException");
            }
        }

        // If serialize() failed, the IniFile may hold only part of the list; the exception is
        // logged and not rethrown.
        return mInifile.toString();
    }

    public void saveToFile() throws ConfigIntegerFormatException, ExternalStorageNotAvailableException
    {
        try
        {
            // Serialize failures come back to callers as ConfigIntegerFormatException, because
            // that is the only config exception this signature declares.
            this.serialize();
        }
        catch (ConfigIllegalArgException e)
        {
            if (DEBUG)
            {
                e.printStackTrace();
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a MappingIllegalArgException");
            }

            throw new ConfigIntegerFormatException();
        }

        try
        {
            // Saved to the stored path and name, which setFilename and setRelativePath can change.
            mInifile.saveToFile(mRelativePath, mFileName);
        }
        catch (IniFile.ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }
    }

    public void saveToFile(ArrayList<String> pStrings, String pFileName) throws ConfigIntegerFormatException, ExternalStorageNotAvailableException
    {
        // Writes lines untrimmed, like saveToFile(ArrayList), but to a path taken from a combined
        // string.
        mInifile.clear();

        for (String lString : pStrings)
            mInifile.add(lString);

        try
        {
            // For example, "Cams/out.ini" saves as "out.ini" in "Cams/", and a string with no
            // separator gives empty values for both.
            String lExtractedRelativePath = extractFilePath(pFileName);
            String lExtractedFileName = extractFileName(pFileName);

            mInifile.saveToFile(lExtractedRelativePath, lExtractedFileName);
        }
        catch (IniFile.ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }
    }

    public void saveToFile(String pFileName) throws ConfigIntegerFormatException, ExternalStorageNotAvailableException
    {
        try
        {
            // Same steps as saveToFile(), with the target taken from a combined path string.
            this.serialize();
        }
        catch (ConfigIllegalArgException e)
        {
            if (DEBUG)
            {
                e.printStackTrace();
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a MappingIllegalArgException");
            }

            throw new ConfigIntegerFormatException();
        }

        try
        {
            String lExtractedRelativePath = extractFilePath(pFileName);
            String lExtractedFileName = extractFileName(pFileName);

            mInifile.saveToFile(lExtractedRelativePath, lExtractedFileName);
        }
        catch (IniFile.ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }
    }

    public void saveToFile(ArrayList<String> pStrings, String pRelativePath, String pFileName) throws ConfigIntegerFormatException, ExternalStorageNotAvailableException
    {
        mInifile.clear();

        // This overload trims each line, unlike the other list-based saveToFile overloads.
        for (String lString : pStrings)
            mInifile.add(lString.trim());

        try
        {
            mInifile.saveToFile(pRelativePath, pFileName);
        }
        catch (IniFile.ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }
    }

    public void saveToFile(String pRelativePath, String pFileName) throws ConfigIntegerFormatException, ExternalStorageNotAvailableException
    {
        try
        {
            this.serialize();
        }
        catch (ConfigIllegalArgException e)
        {
            if (DEBUG)
            {
                e.printStackTrace();
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a MappingIllegalArgException");
            }

            throw new ConfigIntegerFormatException();
        }

        try
        {
            // Both parts are trimmed before use; mRelativePath and mFileName are not changed, so
            // later calls without arguments still use the stored location.
            mInifile.saveToFile(pRelativePath.trim(), pFileName.trim());
        }
        catch (IniFile.ExternalStorageNotAvailableException e)
        {
            if (DEBUG)
            {
                Log.d(TAG, "Error: CamConfigSerializer.saveToFile catch a ExternalStorageNotAvailableException");
                e.printStackTrace();
            }

            throw new ExternalStorageNotAvailableException();
        }
    }

    /**
     * One camera's settings, stored trimmed, with blank text mapped to UNDEFINED_VALUE. It writes
     * itself to, and reads itself from, the Camera_<index> group of the IniFile it was given. As a
     * static nested class it does not reach the outer list, but it does read the outer DEBUG flag.
     */
    public static class CamConfig
    {
        /**
         * A separate type from the outer class's exception with the same name; the String port and
         * mode setters throw this one.
         */
        public class ConfigIntegerFormatException extends Exception
        {
        }

        static final String CAMCONFIG_STORAGE_PATH = "/Smartrek/Sugarheld/Cam/";
        static final String CAMCONFIG_FILENAME = "CamConfig.ini";
        static final String TAG = "CamConfig";
        /**
         * Instance constants. DEFAULT_PORT only seeds the blank constructor, while UNDEFINED_PORT
         * is used both for failed parses and for an unset mode.
         */
        public final int DEFAULT_PORT = 80;
        public final int UNDEFINED_PORT = -1;
        public final String UNDEFINED_VALUE = "";

        /**
         * Path and file name are kept per entry and can be updated by the outer setters, but the
         * read and write methods here use only mIniFile.
         */
        private String mFileName = CAMCONFIG_FILENAME;
        private String mRelativePath = CAMCONFIG_STORAGE_PATH;
        private IniFile mIniFile;

        private String mName;
        private String mModel;
        private String mLanIp;
        private String mWanIp;
        private int mWanPort;
        private int mLanPort;
        private String mUser;
        private String mPassword;
        private String mUri;
        private int mMode;

        /**
         * Builds a blank entry that deserialize(int) fills in later; both ports start at
         * DEFAULT_PORT and the mode at UNDEFINED_PORT.
         */
        public CamConfig(IniFile pInifile, String pRelativePath, String pFilename)
        {
            mIniFile = pInifile;
            mFileName = pFilename.trim();
            mRelativePath = pRelativePath.trim();

            mName = UNDEFINED_VALUE;
            mModel = UNDEFINED_VALUE;
            mLanIp = UNDEFINED_VALUE;
            mWanIp = UNDEFINED_VALUE;
            mWanPort = DEFAULT_PORT;
            mLanPort = DEFAULT_PORT;
            mUser = UNDEFINED_VALUE;
            mPassword = UNDEFINED_VALUE;
            mUri = UNDEFINED_VALUE;
            mMode = UNDEFINED_PORT;
        }

        /**
         * All text arguments are trimmed and blank ones become UNDEFINED_VALUE; any null text
         * argument throws NullPointerException from trim(). Ports and mode are stored unchecked.
         */
        public CamConfig(IniFile pInifile, String pRelativePath, String pFilename, String pName, String pModel, String pLanIP, String pWanIP, int pLanPort, int pWanPort, String pUser, String pPassword, String pUri, int pMode)
        {
            mIniFile = pInifile;
            mFileName = pFilename.trim();
            mRelativePath = pRelativePath.trim();

            pName = pName.trim();
            pModel = pModel.trim();
            pLanIP = pLanIP.trim();
            pWanIP = pWanIP.trim();
            pUser = pUser.trim();
            pPassword = pPassword.trim();
            pUri = pUri.trim();

            // Runs after trimming, so an input of only spaces also counts as blank.
            pName = pName.isEmpty() ? UNDEFINED_VALUE : pName;
            pModel = pModel.isEmpty() ? UNDEFINED_VALUE : pModel;
            pLanIP = pLanIP.isEmpty() ? UNDEFINED_VALUE : pLanIP;
            pWanIP = pWanIP.isEmpty() ? UNDEFINED_VALUE : pWanIP;
            pUser = pUser.isEmpty() ? UNDEFINED_VALUE : pUser;
            pPassword = pPassword.isEmpty() ? UNDEFINED_VALUE : pPassword;
            pUri = pUri.isEmpty() ? UNDEFINED_VALUE : pUri;

            mName = pName;
            mModel = pModel;
            mLanIp = pLanIP;
            mWanIp = pWanIP;
            mWanPort = pWanPort;
            mLanPort = pLanPort;
            mUser = pUser;
            mPassword = pPassword;
            mUri = pUri;
            mMode = pMode;
        }

        public void setName(String pName)
        {
            // Each String setter below repeats this trim-then-blank rule for its field.
            pName = pName.trim();
            pName = pName.isEmpty() ? UNDEFINED_VALUE : pName;
            mName = pName;
        }

        public void setModel(String pModel)
        {
            pModel = pModel.trim();
            pModel = pModel.isEmpty() ? UNDEFINED_VALUE : pModel;
            mModel = pModel;
        }

        public void setLanIp(String pLanIp)
        {
            pLanIp = pLanIp.trim();
            pLanIp = pLanIp.isEmpty() ? UNDEFINED_VALUE : pLanIp;
            mLanIp = pLanIp;
        }

        public void setWanIp(String pWanIp)
        {
            pWanIp = pWanIp.trim();
            pWanIp = pWanIp.isEmpty() ? UNDEFINED_VALUE : pWanIp;
            mWanIp = pWanIp;
        }

        public void setUser(String pUser)
        {
            pUser = pUser.trim();
            pUser = pUser.isEmpty() ? UNDEFINED_VALUE : pUser;
            mUser = pUser;
        }

        public void setPassword(String pPassword)
        {
            pPassword = pPassword.trim();
            pPassword = pPassword.isEmpty() ? UNDEFINED_VALUE : pPassword;
            mPassword = pPassword;
        }

        public void setUri(String pUri)
        {
            pUri = pUri.trim();
            pUri = pUri.isEmpty() ? UNDEFINED_VALUE : pUri;
            mUri = pUri;
        }

        /**
         * The int setters do not trim or check values, so any int, including negatives, is stored.
         */
        public void setLanPort(int pLanPort)
        {
            mLanPort = pLanPort;
        }

        public void setWanPort(int pWanPort)
        {
            mWanPort = pWanPort;
        }

        public void setMode(int pMode)
        {
            mMode = pMode;
        }

        /**
         * Parses after trimming. For example, " 554 " stores 554, while "55a" stores
         * UNDEFINED_PORT and then throws, so the field is always left at a known value.
         */
        public void setLanPort(String pLanPort) throws ConfigIntegerFormatException
        {
            try
            {
                mLanPort = Integer.parseInt(pLanPort.trim());
            }
            catch (NumberFormatException e)
            {
                // The port is set before the throw, so a caller that catches the exception still
                // finds -1 stored.
                mLanPort = UNDEFINED_PORT;

                if (DEBUG)
                {
                    Log.d(TAG, "Error: CamConfig.setLanPort catch a NumberFormatException");
                    e.printStackTrace();
                }

                throw new ConfigIntegerFormatException();
            }
        }

        public void setWanPort(String pWanPort) throws ConfigIntegerFormatException
        {
            try
            {
                mWanPort = Integer.parseInt(pWanPort.trim());
            }
            catch (NumberFormatException e)
            {
                mWanPort = UNDEFINED_PORT;

                if (DEBUG)
                {
                    Log.d(TAG, "Error: CamConfig.setWanPort catch a NumberFormatException");
                    e.printStackTrace();
                }
                throw new ConfigIntegerFormatException();
            }
        }

        /**
         * Uses the same parse rule as the port setters; a failed parse leaves the mode at
         * UNDEFINED_PORT.
         */
        public void setMode(String pMode) throws ConfigIntegerFormatException
        {
            try
            {
                mMode = Integer.parseInt(pMode.trim());
            }
            catch (NumberFormatException e)
            {
                mMode = UNDEFINED_PORT;

                if (DEBUG)
                {
                    Log.d(TAG, "Error: CamConfig.setMode catch a NumberFormatException");
                    e.printStackTrace();
                }

                throw new ConfigIntegerFormatException();
            }
        }

        public String getName()
        {
            return mName;
        }

        public String getModel()
        {
            return mModel;
        }

        public String getLanIp()
        {
            return mLanIp;
        }

        public String getWanIp()
        {
            return mWanIp;
        }

        public String getUser()
        {
            return mUser;
        }

        public String getPassword()
        {
            return mPassword;
        }

        public String getUri()
        {
            return mUri;
        }

        public int getLanPort()
        {
            return mLanPort;
        }

        public int getWanPort()
        {
            return mWanPort;
        }

        public int getMode()
        {
            return mMode;
        }

        public void setFilename(String pFileName)
        {
            mFileName = pFileName.trim();
        }

        public String getFilename()
        {
            return mFileName;
        }

        public void setRelativePath(String pRelativePath)
        {
            mRelativePath = pRelativePath.trim();
        }

        public String getRelativePath()
        {
            return mRelativePath;
        }

        /**
         * An overload, not an override of equals(Object). ArrayList.contains, indexOf(Object) and
         * remove(Object) therefore do not use it; only callers holding a CamConfig reference do.
         */
        public boolean equals(CamConfig pCamConfig)

        {
            // All text fields, password included, compare without regard to case. Path, file name
            // and IniFile are left out of the comparison.
            return  (
                    (mName.equalsIgnoreCase(pCamConfig.mName)) &&
                    (mModel.equalsIgnoreCase(pCamConfig.mModel)) &&
                    (mLanIp.equalsIgnoreCase(pCamConfig.mLanIp)) &&
                    (mWanIp.equalsIgnoreCase(pCamConfig.mWanIp)) &&
                    (mUser.equalsIgnoreCase(pCamConfig.mUser)) &&
                    (mPassword.equalsIgnoreCase(pCamConfig.mPassword)) &&
                    (mUri.equalsIgnoreCase(pCamConfig.mUri)) &&
                    (mWanPort == pCamConfig.mWanPort) &&
                    (mLanPort == pCamConfig.mLanPort) &&
                    (mMode == pCamConfig.mMode));
        }

        /**
         * Applies the same trim and blank-to-UNDEFINED_VALUE rules as the full constructor, but
         * keeps this entry's IniFile, path and file name.
         */
        public void copyFrom(String pName, String pModel, String pLanIP, String pWanIP, int pLanPort, int pWanPort, String pUser, String pPassword, String pUri, int pMode)
        {
            pName = pName.trim();
            pModel = pModel.trim();
            pLanIP = pLanIP.trim();
            pWanIP = pWanIP.trim();
            pUser = pUser.trim();
            pPassword = pPassword.trim();
            pUri = pUri.trim();

            pName = pName.trim().isEmpty() ? UNDEFINED_VALUE : pName;
            pModel = pModel.trim().isEmpty() ? UNDEFINED_VALUE : pModel;
            pLanIP = pLanIP.trim().isEmpty() ? UNDEFINED_VALUE : pLanIP;
            pWanIP = pWanIP.trim().isEmpty() ? UNDEFINED_VALUE : pWanIP;
            pUser = pUser.trim().isEmpty() ? UNDEFINED_VALUE : pUser;
            pPassword = pPassword.trim().isEmpty() ? UNDEFINED_VALUE : pPassword;
            pUri = pUri.trim().isEmpty() ? UNDEFINED_VALUE : pUri;

            mName = pName;
            mModel = pModel;
            mLanIp = pLanIP;
            mWanIp = pWanIP;
            mWanPort = pWanPort;
            mLanPort = pLanPort;
            mUser = pUser;
            mPassword = pPassword;
            mUri = pUri;
            mMode = pMode;
        }

        /**
         * A field-by-field copy with no trimming, so values come over exactly as the source holds
         * them.
         */
        public void copyFrom(CamConfig pCamConfig)
        {
            mName = pCamConfig.mName;
            mModel = pCamConfig.mModel;
            mLanIp = pCamConfig.mLanIp;
            mWanIp = pCamConfig.mWanIp;
            mWanPort = pCamConfig.mWanPort;
            mLanPort = pCamConfig.mLanPort;
            mUser = pCamConfig.mUser;
            mPassword = pCamConfig.mPassword;
            mUri = pCamConfig.mUri;
            mMode = pCamConfig.mMode;
        }

        /**
         * Writes the group header and then each key; the order of writes does not matter for
         * reading back, because deserialize looks every value up by key.
         */
        private void serialize(int pIndex)
        {
            // The group name comes from the list position passed in by the outer serialize(), so
            // index 2 writes to "Camera_2".
            mIniFile.writeGroup("Camera_" + pIndex);
            mIniFile.writeInt("Camera_" + pIndex, "Mode", mMode);
            mIniFile.writeString("Camera_" + pIndex, "Uri", mUri);
            mIniFile.writeString("Camera_" + pIndex, "Password", mPassword);
            mIniFile.writeString("Camera_" + pIndex, "User", mUser);
            mIniFile.writeInt("Camera_" + pIndex, "WanPort", mWanPort);
            mIniFile.writeInt("Camera_" + pIndex, "LanPort", mLanPort);
            mIniFile.writeString("Camera_" + pIndex, "WanIp", mWanIp);
            mIniFile.writeString("Camera_" + pIndex, "LanIp", mLanIp);
            mIniFile.writeString("Camera_" + pIndex, "Model", mModel);
            mIniFile.writeString("Camera_" + pIndex, "Name", mName);
        }

        /**
         * Writes each field on its own debug log line; it is not gated by DEBUG.
         */
        public void displayInLog()
        {
            Log.d(TAG, "--> name " + mName);
            Log.d(TAG, "--> model " + mModel);
            Log.d(TAG, "--> lanIP " + mLanIp);
            Log.d(TAG, "--> wanIP " + mWanIp);
            Log.d(TAG, "--> lanPort " + mLanPort);
            Log.d(TAG, "--> wanPort " + mWanPort);
            Log.d(TAG, "--> user " + mUser);
            // The password itself is never written to the log
            Log.d(TAG, "--> password " + (mPassword.isEmpty() ? "" : "****"));
            Log.d(TAG, "--> uri " + mUri);
            Log.d(TAG, "--> mode " + mMode);
        }

        /**
         * Missing keys leave empty text and -1 numbers. This differs from the blank constructor,
         * which sets both ports to 80, so a file without LanPort reads back as -1, not 80. Values
         * are stored as the IniFile returns them, with no trimming.
         */
        private void deserialize(int pIndex) throws ConfigIntegerFormatException
        {
            mName = mIniFile.readString("Camera_" + pIndex, "Name", "");
            mModel = mIniFile.readString("Camera_" + pIndex, "Model", "");
            mLanIp = mIniFile.readString("Camera_" + pIndex, "LanIp", "");
            mWanIp = mIniFile.readString("Camera_" + pIndex, "WanIp", "");
            // If the IniFile's readInt throws a runtime exception on bad text, it passes through
            // here, since only CamConfig.ConfigIntegerFormatException is declared.
            mLanPort = mIniFile.readInt("Camera_" + pIndex, "LanPort", -1);
            mWanPort = mIniFile.readInt("Camera_" + pIndex, "WanPort", -1);
            mUser = mIniFile.readString("Camera_" + pIndex, "User", "");
            mPassword = mIniFile.readString("Camera_" + pIndex, "Password", "");
            mUri = mIniFile.readString("Camera_" + pIndex, "Uri", "");
            mMode = mIniFile.readInt("Camera_" + pIndex, "Mode", -1);
        }
    }
}
