/*
 * Keeps an in-memory list of camera entries, each with a name, a set of mapping strings and a set
 * of default port numbers. It converts this list to and from INI text through one IniFile that the
 * list owns and shares with every entry it creates. serialize clears that IniFile, writes a
 * GeneralInfos group holding the camera count, then has each entry write its own Camera_<index>
 * group; deserialize reads the count back and rebuilds one entry per index. The load methods fill
 * the IniFile from a file, a string or a list of lines and then deserialize it, while saveToFile
 * either serializes the entries first or writes caller-supplied lines unchanged. Entries are
 * looked up by name ignoring case, and the name-based helpers edit an entry's lists in place.
 */
package nwk.baseStation.smartrek.util;

import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Being an ArrayList itself, its inherited add, get(int), clear and remove(int) act on entries
 * directly, and the overloads taking a name sit beside them.
 */
public class CamMappingSerializer extends ArrayList<CamMappingSerializer.CamMapping>
{

	//////////////////////////////////////////////// PUBLIC CLASSES
	//////////////////////////////////////////////// PUBLIC CLASSES
	public class IniFileNotFoundException extends Exception{}
	/**
	 * These exception types are inner, non-static classes, so they are created from inside a
	 * serializer instance, as the methods below do.
	 */
	public class MappingIllegalArgException extends Exception{}
	public class MappingIntegerFormatException extends Exception{}
	public class ExternalStorageNotAvailableException extends Exception{}
	
	
	//////////////////////////////////////////////// PUBLIC CLASS CamMapping
	//////////////////////////////////////////////// PUBLIC CLASS CamMapping
	
	public static class CamMapping
	{
		/**
		 * The empty name and empty mapping are what the getters and deserialize fall back to when
		 * an index or key is missing; -1 plays the same role for ports and for a missing port
		 * count.
		 */
		static final String UNDEFINED_CAMNAME = "";
		static final String UNDEFINED_MAPPING = "";
		static final int UNDEFINED_DEFAULT_PORT = -1;

		final static String CAMMAPPING_FILENAME = "CamMapping.ini";
		final static String CAMMAPPING_RELATIVE_STORAGE_PATH = "/Smartrek/Sugarheld/Cam/";
		final static String CAMMAPPING_RELATIVE_PATH_AND_FILENAME = CAMMAPPING_RELATIVE_STORAGE_PATH + CAMMAPPING_FILENAME;

		
		/**
		 * addMapping and addDefaultPort refuse duplicates, but deserialize and copyFrom append
		 * values without that check.
		 */
		private ArrayList<String> mMappings = new ArrayList<String>();
		private ArrayList<Integer> mDefaultPorts = new ArrayList<Integer>();
		private String mName = UNDEFINED_CAMNAME;
		/**
		 * Shared with the owning serializer and its other entries, so serialize writes into the
		 * same IniFile that the list later saves.
		 */
		private IniFile mIniFile;

		//CamMapping items are created by CamMappingSerializer and share its IniFile.
		public CamMapping(IniFile pIniFile)
		{
			mIniFile = pIniFile;
		}

		
		public String getName()
		{
			return mName;
		}

		public void ClearMappings()
		{
			mMappings.clear();
		}

		/**
		 * Trims before both the duplicate check and the store, so ' cam ' and 'cam' count as the
		 * same mapping while 'Cam' does not, since ArrayList.indexOf compares with equals; returns
		 * false when the value was already present.
		 */
		public boolean addMapping(String pName)
		{
			String lTrimmed = pName.trim();
			boolean lResult = (mMappings.indexOf(lTrimmed) == -1);
			if (lResult)
			{
				mMappings.add(lTrimmed);
			}
			return lResult;
		}
		
		public int getMappingsCount()
		{
			return mMappings.size();
		}
		
		/**
		 * Returns the live list, not a copy; the serializer's name-based helpers clear, add to and
		 * remove from it through this reference.
		 */
		public ArrayList<String> getMappings()
		{
			return mMappings;
		}
		
		public String getMapping(int pIndex)
		{
			// Any index outside 0..size-1, negative ones included, gives the empty
			// UNDEFINED_MAPPING instead of throwing.
			return ( (pIndex >= 0) && (pIndex < mMappings.size()) ) ? mMappings.get(pIndex) : UNDEFINED_MAPPING;
		}

		public void ClearDefaultPorts()
		{
			mDefaultPorts.clear();
		}

		public boolean addDefaultPort(int pDefaultPort)
		{
			// The int is boxed for indexOf, so the comparison is by Integer value: adding 8080
			// twice keeps one entry and the second call returns false.
			boolean lResult =  (mDefaultPorts.indexOf(pDefaultPort) == -1);
			if ( lResult )
			{
				mDefaultPorts.add(pDefaultPort);
			}
			return lResult;
		}

		public int getDefaultPortsCount()
		{
			return mDefaultPorts.size();
		}

		public ArrayList<Integer> getDefaultPorts()
		{
			return mDefaultPorts;
		}

		public int getDefaultPort(int pIndex)
		{
			// Returns UNDEFINED_DEFAULT_PORT (-1) for an index outside 0..size-1 instead of
			// throwing.
			return ( (pIndex >= 0) && (pIndex < mDefaultPorts.size()) ) ? mDefaultPorts.get(pIndex) : UNDEFINED_DEFAULT_PORT;
		}

		public void setName(String pName)
		{
			mName = pName.trim();
		}
		
		
		/**
		 * Copies values element by element into this entry's own lists, so later edits to the
		 * source's lists do not reach this entry; the IniFile reference stays as it was, and the
		 * name is taken without trimming again.
		 */
		public void copyFrom(CamMapping pCamMapping)
		{
			mName = pCamMapping.mName;
			
			//Clone vector of ports
			mDefaultPorts.clear();
			for (int lDefaultPort : pCamMapping.mDefaultPorts)
			{
				mDefaultPorts.add(lDefaultPort);
			}

			
			//Clone vector of mappings
			mMappings.clear();
			for (String lMapping : pCamMapping.mMappings)
			{
				mMappings.add(lMapping);
			}
		}
		
		
		
		/**
		 * Declared by deserialize and caught by the serializer, which rethrows it as
		 * MappingIntegerFormatException.
		 */
		public class MappingFormatException extends Exception
		{
			
		}
		
		
		
		//private serialize() will be accessible only by Cam Mappings List (CamMappingSerializer)
		private void serialize(int pIndex)
		{
			// Writes the group header, then every key of this entry under Camera_<pIndex>: with
			// pIndex 2 and mappings [a, b], the group Camera_2 gets Mapping_0=a, Mapping_1=b and
			// MappingsCount=2.
			mIniFile.writeGroup("Camera_" + pIndex);
			
			////////////// WRITE MAPPINGS
			int i = 0;
			for (String lMapping : mMappings)
			{
				mIniFile.writeString("Camera_" + pIndex, "Mapping_" + i, lMapping);
				++i;
			}
			
			
			//Save the count, it is read back by deserialize().
			mIniFile.writeInt("Camera_" + pIndex, "MappingsCount", mMappings.size());

			
			////////////// WRITE DEFAULT PORTS
			i = 0;
			for (int lDefaultPort : mDefaultPorts)
			{
				// Ports follow the same scheme, keyed DefaultPort_0, DefaultPort_1 and so on, in
				// list order.
				mIniFile.writeInt("Camera_" + pIndex, "DefaultPort_" + i, lDefaultPort);
				++i;
			}
			
			//Save the count, it is read back by deserialize().
			mIniFile.writeInt("Camera_" + pIndex, "DefaultPortsCount", mDefaultPorts.size());

			
			////////////// WRITE NAME
			mIniFile.writeString( ("Camera_" + pIndex), "Name", mName);
		}

		
		
		//private deserialize() will be accessible only by Cam Mappings List (CamMappingSerializer)	
		private void deserialize(int pIndex) throws MappingFormatException
		{
			// Keys are read by name, so the read order need not match the write order in
			// serialize; a missing Name leaves the empty UNDEFINED_CAMNAME.
			mName =  mIniFile.readString("Camera_" + pIndex, "Name", UNDEFINED_CAMNAME);
	
			////////////// LOAD DEFAULT PORTS
			//Clear all before loading
			mDefaultPorts.clear();
			
			// A missing count defaults to -1, so the loop below runs zero times; a DefaultPort_i
			// missing within the counted range is stored as -1.
			int lDefaultPortsCount = mIniFile.readInt("Camera_" + pIndex, "DefaultPortsCount", UNDEFINED_DEFAULT_PORT);
			
			for (int i = 0; i < lDefaultPortsCount; i++)
			{
				int lDefaultPort = mIniFile.readInt ("Camera_" + pIndex, "DefaultPort_" + i, UNDEFINED_DEFAULT_PORT);
				mDefaultPorts.add(lDefaultPort);
			}
			
			
			////////////// LOAD MAPPINGS
			mMappings.clear();
			
			// A missing MappingsCount defaults to 0, and a Mapping_i missing within the range is
			// stored as the empty UNDEFINED_MAPPING; values read here are neither trimmed nor
			// deduplicated.
			int lMappingsCount = mIniFile.readInt( "Camera_" + pIndex, "MappingsCount", 0);
			
			for (int i = 0; i < lMappingsCount; i++)
			{
				String lMapping = mIniFile.readString("Camera_" + pIndex, "Mapping_" + i, UNDEFINED_MAPPING);
				mMappings.add(lMapping);
			}
		}
	}
	

	//////////////////////////////////////////////// PRIVATE MEMBERS
	//////////////////////////////////////////////// PRIVATE MEMBERS
	final static boolean DEBUG = true;
	final static String TAG = "CamMappingSerializer";
	final static String CAMMAPPING_FILENAME = "CamMapping.ini";
	final static String CAMMAPPING_RELATIVE_STORAGE_PATH = "/Smartrek/Sugarheld/Cam/";
	final static String CAMMAPPING_RELATIVE_PATH_AND_FILENAME = CAMMAPPING_RELATIVE_STORAGE_PATH + CAMMAPPING_FILENAME;
	private String mFileName = CAMMAPPING_FILENAME;
	private String mRelativePath = CAMMAPPING_RELATIVE_STORAGE_PATH;
	/**
	 * Created once by each constructor and reused by every load and save; each load, each
	 * serialize and each line-based save clears it before refilling it.
	 */
	private IniFile mInifile;

	
	
	//////////////////////////////////////////////// PRIVATE METHODS
	//////////////////////////////////////////////// PRIVATE METHODS
	private String extractFilePath(String pFileString)
	{
		// A backslash is looked for first, and a forward slash only when there is none, so
		// 'dir\sub/x.ini' splits at the backslash. The kept prefix includes the separator, so
		// '/a/b/x.ini' gives '/a/b/', and text with no separator gives an empty path.
		String lTrimmed = pFileString.trim();
		int lSlashPos = lTrimmed.lastIndexOf("\\");
  
  	if (lSlashPos == -1)
    {
    	lSlashPos = lTrimmed.lastIndexOf("/");
    }

		return (lSlashPos == -1) ? "" : lTrimmed.substring(0, lSlashPos+1);
	}
	
	
	private String extractFileName(String pFileString)
	{
		// Uses the same separator choice as extractFilePath, so the two results rejoin to the
		// trimmed input: '/a/b/x.ini' gives 'x.ini', 'dir\sub/x.ini' gives 'sub/x.ini', and text
		// with no separator is returned whole.
		String lTrimmed = pFileString.trim();
		int lSlashPos = lTrimmed.lastIndexOf("\\");
    
    if (lSlashPos == -1)
    {
    	lSlashPos = lTrimmed.lastIndexOf("/");
    }

	  return (lSlashPos == -1) ? lTrimmed : lTrimmed.substring(lSlashPos+1, lTrimmed.length());
	}
	
	
	
	//////////////////////////////////////////////// PUBLIC METHODS
	//////////////////////////////////////////////// PUBLIC METHODS
	public CamMappingSerializer()
	{
		mFileName = CAMMAPPING_FILENAME;
		mRelativePath = CAMMAPPING_RELATIVE_STORAGE_PATH;
		
		// Built from the default relative path and file name held in the constants above.
		mInifile = new IniFile(mRelativePath, mFileName);
	}
	
	
	
  public CamMappingSerializer(String pFilename)
  {
    // Splits a single path string with extractFileName and extractFilePath; for 'cams.ini' alone,
    // the relative path is empty.
    mFileName = extractFileName(pFilename).trim();
    mRelativePath = extractFilePath(pFilename).trim();
    
    mInifile = new IniFile(mRelativePath, mFileName);
  }

  

	public CamMappingSerializer(String pRelativePath, String pFilename)
	{
	  mFileName = pFilename.trim();
	  mRelativePath = pRelativePath.trim();
	  
	  mInifile = new IniFile(mRelativePath, mFileName);
	 }

	
	
	//Create a new CamMapping item in order to be added to CamMapping List
	public CamMapping newCamMapping()
	{
		// The new entry shares this list's IniFile but is not added; a caller fills it and then
		// passes it to addOrReplace or add.
		return new CamMapping(mInifile);
	}



	public void addOrReplace(CamMapping pCamMapping)
	{
		boolean lIsfounded = false;
		
		// Names are compared ignoring case. An existing 'CAM1' takes the contents and the spelling
		// of a new 'Cam1' through copyFrom, the passed object itself is not stored, and only the
		// first match is updated; with no match, the object is appended as it is.
		for (CamMapping lCamMapping : this)
		{
			if ( lCamMapping.mName.equalsIgnoreCase(pCamMapping.mName) )
			{
				lCamMapping.copyFrom(pCamMapping);
				lIsfounded = true;
				break;
			}
		}
		
		if (!lIsfounded)
		{
			this.add(pCamMapping);
		}
	}
	
	
	
	public boolean remove(String pName)
	{
		boolean lIsfounded = false;
		int lIndex = 0;
		String lTrimmed = pName.trim();
		
		// Counts positions until the first entry whose name equals the trimmed argument ignoring
		// case, then removes by that position through ArrayList.remove(int); with no match, it
		// returns false and leaves the list unchanged.
		for (CamMapping lCamMapping : this)
		{
			if ( lCamMapping.mName.equalsIgnoreCase(lTrimmed) )
			{
				lIsfounded = true;
				break;
			}
			
			++lIndex;
		}
		
		if (lIsfounded)
		{
			this.remove(lIndex);
		}
		
		return lIsfounded;
	}
	
	
	
  public int indexOf(String pName)
  {
    int lIndex = 0;
    boolean lIsFounded = false;
    
    String lTrimmed = pName.trim();
    
    // Uses the same trimmed, case-insensitive match as remove; the -1 returned for no match falls
    // outside the range check of every index-based getter below.
    for (CamMapping lCamMapping : this)
    {
      if (lCamMapping.mName.equalsIgnoreCase(lTrimmed))
      {
        lIsFounded = true;
        break;
      }
      
      ++lIndex;
    }
    
    if (!lIsFounded)
      lIndex = -1;
    
    return lIndex;
  }
  
  
  
  public CamMapping get(String pName)
  {
    int lIndex = indexOf(pName);
    // An unknown name returns null instead of throwing.
    return (lIndex != -1) ? this.get(lIndex) : null;
  }
  
		

  public String getName(int pIndex)
  {
    String lName = null;
    int lMaxIndex = this.size() - 1;


    // Returns null for an index outside 0..size-1.
    if ( (pIndex <= lMaxIndex) && (pIndex >= 0))
    {
      CamMapping lCamMapping = this.get(pIndex);
      if (lCamMapping != null)
        lName = this.get(pIndex).getName();
    }
    
    return lName;
  }
  
  
  
	public int getMappingCount(String pName)
	{
	  // An unknown name gives index -1, which getMappingCount(int) turns into -1, so -1 means no
	  // such camera while 0 means a camera without mappings.
	  int lIndex = indexOf(pName);
	  return getMappingCount(lIndex);
	}

	
	
	public int getMappingCount(int pIndex)
	{
    int lCount = -1;

    if ( (pIndex >= 0) && (pIndex < this.size()) )
    {
      CamMapping lCamMapping = this.get(pIndex);
      if (lCamMapping != null)
        lCount = this.get(pIndex).getMappingsCount();
    }
    
    return lCount;
	}
	
	
	
	public ArrayList<String> getMappings(int pIndex)
	{
    ArrayList<String> lMappings = null;
    
    if ( (pIndex >= 0) && (pIndex < this.size()) )
    {
      CamMapping lCamMapping = this.get(pIndex);
      
      if (lCamMapping != null)
      {
      	lMappings = this.get(pIndex).getMappings();
      }
    }
    
    
    return lMappings;
	}
	
	
	
	public ArrayList<String> getMappings(String pName)
	{
    int lIndex = indexOf(pName);
    return getMappings(lIndex);
	}
	

	
	public String getMapping(String pName, int pItemIndex)
	{
    ArrayList<String> lMappings = getMappings(indexOf(pName));
    // The camera lookup is guarded, but pItemIndex goes straight to ArrayList.get, so it must lie
    // within that camera's mappings; an unknown camera name gives the empty UNDEFINED_MAPPING.
    return (lMappings != null) ? lMappings.get(pItemIndex) : CamMapping.UNDEFINED_MAPPING;
	}
	

	
  public int getDefaultPortsCount(String pName)
  {
    int lIndex = indexOf(pName);
    return getDefaultPortsCount(lIndex);
  }

  
  
  public int getDefaultPortsCount(int pIndex)
  {
    int lCount = -1;

    if ( (pIndex >= 0) && (pIndex < this.size()) )
    {
      CamMapping lCamMapping = this.get(pIndex);
      if (lCamMapping != null)
        lCount = this.get(pIndex).getDefaultPortsCount();
    }
    
    return lCount;
  }
  
  
  
  public ArrayList<Integer> getDefaultPorts(int pIndex)
  {
    ArrayList<Integer> lDefaultPorts = null;
    
    if ( (pIndex >= 0) && (pIndex < this.size()) )
    {
      CamMapping lCamMapping = this.get(pIndex);
      
      if (lCamMapping != null)
      {
      	lDefaultPorts = this.get(pIndex).getDefaultPorts();
      }
    }
    
    return lDefaultPorts;
  }
  
  
  
  public ArrayList<Integer> getDefaultPorts(String pName)
  {
    int lIndex = indexOf(pName);
    return getDefaultPorts(lIndex);
  }
  

  
  public int getDefaultPort(String pName, int pItemIndex)
  {
    ArrayList<Integer> lDefaultPorts = getDefaultPorts(indexOf(pName));
    // Same rule as getMapping: the port position must be valid, and an unknown camera name gives
    // -1.
    return (lDefaultPorts != null) ? lDefaultPorts.get(pItemIndex) : CamMapping.UNDEFINED_DEFAULT_PORT;
  }
  

  
  public boolean setName(int pIndex, String pName)
  {
  	String lTrimmed = pName.trim();
  	
  	// Returns false for an out-of-range index; the new name is not checked against other entries,
  	// so after a rename indexOf finds only the first of any entries that share a name.
  	boolean lResult = (pIndex >= 0 && pIndex < this.size());
  	if (lResult)
  	{
  		get(pIndex).setName(lTrimmed);
  	}
  	
  	return lResult;
  }
  

  
  public boolean setName(String pOldName, String pNewName)
  {
  	//Set the NEW name only if the OLD name is found.
  	String lOldName = pOldName.trim();
  	String lNewName = pNewName.trim();

  	// The old name is matched ignoring case; nothing is renamed and false is returned when it is
  	// absent.
  	int lItemIndex = indexOf(lOldName);
  	boolean lResult = (lItemIndex != -1);
  	if (lResult)
  	{
  		get(lItemIndex).setName(lNewName);
  	}
  	
  	return lResult;
  }
  

  
  public void clearDefaultPorts(int pIndex)
  {
  	// Works on the live list returned by getDefaultPorts, so clearing it empties the entry itself;
  	// an unknown index does nothing.
  	ArrayList<Integer> lDefaultPorts = getDefaultPorts(pIndex);
  	
  	if (lDefaultPorts != null)
  	{
  		lDefaultPorts.clear();
  	}
  }
  
  
  public void clearDefaultPorts(String pName)
  {
  	ArrayList<Integer> lDefaultPorts = getDefaultPorts(pName);
  	
  	if (lDefaultPorts != null)
  	{
  		lDefaultPorts.clear();
  	}
  }

  
  public void removeDefaultPort(String pName, int pIndex)
  {
    ArrayList<Integer> lDefaultPorts = getDefaultPorts(pName);
    
    if (lDefaultPorts != null)
    {
    	// ArrayList<Integer>.remove(int) removes by position, not by port value, so pIndex must
    	// lie within the camera's ports.
    	lDefaultPorts.remove(pIndex);
    }
  }


  public void removeDefaultPort(String pName, String pItemName)
  {
  	ArrayList<Integer> lDefaultPorts = getDefaultPorts(pName);

   if (lDefaultPorts != null)
    {
    	String lTrimmed = pItemName.trim();
    	int lIndex = -1;
    	try
    	{
    		// The text is parsed to an Integer so that indexOf(Object) matches by port value:
    		// '8080' removes the first 8080, while text that is not a number leaves lIndex at -1
    		// and changes nothing.
    		lIndex = lDefaultPorts.indexOf(Integer.valueOf(lTrimmed));
    	}
    	catch (NumberFormatException e)
    	{
    		// Text that is not a number cannot match any port.
    	}
    	if (lIndex != -1)
    	{
    		lDefaultPorts.remove(lIndex);
    	}
    }
  }
  

  
  public void addDefaultPort(int pIndex, int pItemValue)
  {
    // Applies the same duplicate rule as CamMapping.addDefaultPort directly to the live list; an
    // unknown index does nothing.
    ArrayList<Integer> lDefaultPorts = getDefaultPorts(pIndex);
    
    //Not duplicated entries  
    if (lDefaultPorts != null &&  lDefaultPorts.indexOf(pItemValue) == -1)
    {
    	lDefaultPorts.add(pItemValue);
    }
  }
  

  
  public void addDefaultPort(String pName, int pItemValue)
  {
  	ArrayList<Integer> lDefaultPorts = getDefaultPorts(pName);
  	
  	//Not duplicated entries
  	if (lDefaultPorts != null && lDefaultPorts.indexOf(pItemValue) == -1)
  	{
  		lDefaultPorts.add(pItemValue);
  	}
  }


  
  public void clearMappins(int pIndex)
  {
    // Empties the entry's mapping list in place; the name-based overload below does the same after
    // a case-insensitive lookup.
    ArrayList<String> lMappings = getMappings(pIndex);
    
    if (lMappings != null)
    {
    	lMappings.clear();
    }
  }
  
  
  
  public void clearMappins(String pName)
  {
  	ArrayList<String> lMappings = getMappings(pName);
  	
  	if (lMappings != null)
  	{
  		lMappings.clear();
  	}
  }

  

  public void removeMapping(String pName, int pIndex)
  {
    ArrayList<String> lMappings = getMappings(pName);
    
    if (lMappings != null)
    {
    	// Removes by position in the camera's mapping list, so pIndex must be a valid position.
    	lMappings.remove(pIndex);
    }
  }


  
  public void removeMapping(String pName, String pItemName)
  {
  	ArrayList<String> lMappings = getMappings(pName);

   if (lMappings != null)
    {
    	// Matches the text exactly as given, without trimming and with case, whereas stored
    	// mappings were trimmed when added, so ' a ' does not remove 'a'.
    	int lIndex = lMappings.indexOf(pItemName);
     if (lIndex != -1)
    	{
      	lMappings.remove(lIndex);
    	}
    }

  }
  

  
  public void addMapping(int pIndex, String pItemName)
  {
    ArrayList<String> lMappings = getMappings(pIndex);
    
    //Not duplicated entries
    if (lMappings != null)
    {
    	// Trims before the duplicate check, matching CamMapping.addMapping.
    	String lTrimmed = pItemName.trim();
  	  if ( lMappings.indexOf(lTrimmed) == -1)
    	{
    		lMappings.add(lTrimmed);
    	}
    }
  }
  
  

  
  public void addMapping(String pName, String pItemName)
  {
  	ArrayList<String> lMappings = getMappings(pName);
  	
  	//Not duplicated entries
  	if (lMappings != null)
  	{
  		String lTrimmed = pItemName.trim();
  		if ( lMappings.indexOf(lTrimmed) == -1)
  		{
  			lMappings.add(lTrimmed);
  		}
  	}
  }

  

  //Serialize also Mappings Count and Default Ports Count. 
  //Set this values every time before writing to the file, based on the actual number of items.
	public void serialize() throws MappingIllegalArgException
	{
		// The count is taken before writing, so NumberOfCams equals the number of Camera_<i>
		// groups written for indexes 0 to count-1, which is exactly the range deserialize reads
		// back.
		int lNumberOfCam = this.size(); 

		// Clearing first means the IniFile holds only what this call writes, not groups left from
		// earlier contents.
		mInifile.clear();
		mInifile.writeGroup("GeneralInfos");
		
		mInifile.writeInt("GeneralInfos", "NumberOfCams",  lNumberOfCam);
		
		int lMappingIndex = 0;
		//Write to inifile the parameters of every Camera
		for ( CamMapping lCamMapping : this)
		{
      Log.d(TAG, "--> serialize: Serializing CamMapping " + lMappingIndex);
      // Every entry writes into the shared IniFile, so the loop index alone ties an entry to its
      // Camera_<i> group.
      lCamMapping.serialize(lMappingIndex);
      ++lMappingIndex;
		}
	}
  
	
	
	//Load the given IniFile and deserialize it.
  public void deserialize(String pRelativePath, String pFileName) throws MappingIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
  {
    //Clear before loading
    clear();
    
    mInifile.clear();
    
    try
    {
      // loadFromFile already clears, loads, checks and deserializes; the clear below then drops
      // those entries, and the loop rebuilds them from the same IniFile contents.
      loadFromFile(pRelativePath.trim(), pFileName.trim());
    }
    catch (MappingIntegerFormatException e)
    {
      Log.d(TAG, "Error: CamMappingSerializer.loadFromFile catch a IniFileNotFoundException");
      e.printStackTrace();
      
      throw new MappingIntegerFormatException();
    }
    catch (ExternalStorageNotAvailableException e)
    {
      Log.d(TAG, "Error: CamMappingSerializer.loadFromFile catch a ExternalStorageNotAvailableException");
      e.printStackTrace();
      
      throw new ExternalStorageNotAvailableException();
    }
    ///////////////////////////////////////////////////////////////

    //Clear the items already added while loading
    clear();

    // A missing NumberOfCams gives -1, so the loop adds nothing and the list stays empty.
    int lNumberOfCam =  mInifile.readInt("GeneralInfos", "NumberOfCams", -1);
    
    Log.d(TAG, "--> Loading from IniFile " + this.mInifile.size() + " lines");
    //Load from inifile the parameters of every Camera
    for (int i = 0; i < lNumberOfCam; ++i)
    {
      // Each entry is bound to this list's IniFile before it reads its Camera_<i> group.
      CamMapping lCamMapping = new CamMapping(mInifile);
      
			try
			{
				lCamMapping.deserialize(i);
			}
			catch (CamMapping.MappingFormatException e)
			{
				Log.d(TAG, "Error: CamMappingSerializer.deserialize catch a MappingIntegerFormatException");
	     throw new MappingIntegerFormatException();
			}
      
      this.add(lCamMapping);
    }
  }

	
  
  //Deserialize the content already held by the IniFile.
	public void deserialize() throws MappingIntegerFormatException
	{
		//Clear before loading
		clear();
		
		// Called last by the loaders; it neither clears nor reloads the IniFile, and a missing
		// NumberOfCams gives -1, leaving the list empty after the clear above.
		int lNumberOfCam =  mInifile.readInt("GeneralInfos", "NumberOfCams", -1);
		
		Log.d(TAG, "--> Loading from IniFile " + this.mInifile.size() + " lines");
		//Load from inifile the parameters of every Camera
		for (int i = 0; i < lNumberOfCam; ++i)
		{
			CamMapping lCamMapping = new CamMapping(mInifile);

			try
			{
				lCamMapping.deserialize(i);
			}
			catch (CamMapping.MappingFormatException e)
			{
				Log.d(TAG, "Error: CamMappingSerializer.deserialize catch a MappingIntegerFormatException");
				throw new MappingIntegerFormatException();
			}

			this.add(lCamMapping);
		}
	}
	
	

	public void loadFromStringArray(ArrayList<String> pStrings) throws MappingIntegerFormatException, IniFileNotFoundException, ExternalStorageNotAvailableException
	{
	  //1.- Clear before loading
	  clear();
    mInifile.clear();
		
	  //2.- Load every IniFile line
	  for (String lString : pStrings)
	  {
	  	// Lines are trimmed as they are copied, so leading spaces or a trailing carriage return do
	  	// not reach the parser.
	  	mInifile.add(lString.trim());
	  }
	  
	  //3.- In order to check if the file contains the specific strings for this conversion 
	  try
	  {
	  	// The value is discarded; this read only turns any exception raised while reading the
	  	// count into MappingIntegerFormatException before the entries are rebuilt.
	  	mInifile.readInt("GeneralInfos", "NumberOfCams", -1);
	  }
	  catch (Exception e)
	  {
	    Log.d(TAG, "Error: MappingIntegerFormatException");
	    e.printStackTrace();
	    
	    throw new MappingIntegerFormatException();
	  }
	  
	  try
	  {
	  	deserialize();
	  }
	  catch (MappingIntegerFormatException e)
	  {
	    Log.d(TAG, "Error: MappingIntegerFormatException");
	    e.printStackTrace();
	    
	    // A failure while rebuilding is reported here as IniFileNotFoundException, while the check
	    // above reports MappingIntegerFormatException.
	    throw new IniFileNotFoundException();
	  }
	}
	
	

	public void loadFromFile() throws  MappingIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
	{
  	try
  	{
  		// Uses the relative path and file name set by the constructor.
  		loadFromFile(mRelativePath, mFileName);
  	}
  	 catch (MappingIntegerFormatException e)
    {
      Log.d(TAG, "Error: CamMappingSerializer.loadFromFile catch a IniFileNotFoundException");
      e.printStackTrace();
      
      throw new MappingIntegerFormatException();
    }
    catch (ExternalStorageNotAvailableException e)
    {
      Log.d(TAG, "Error: CamMappingSerializer.loadFromFile catch a ExternalStorageNotAvailableException");
      e.printStackTrace();
      
      throw new ExternalStorageNotAvailableException();
    }
	}
	  


	// Load from a 'full path and filename' string.
  public void loadFromFile(String pFileName) throws MappingIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
  {
  	// Splits the single string by the same rules as the one-string constructor.
  	String lExtractedRelativePath = extractFilePath(pFileName);
  	String lExtractedFileName = extractFileName(pFileName);
  	
    try
    {
      loadFromFile(lExtractedRelativePath, lExtractedFileName);
    }
    catch (MappingIntegerFormatException e)
    {
      Log.d(TAG, "Error: CamMappingSerializer.loadFromFile catch a IniFileNotFoundException");
      e.printStackTrace();
      
      throw new MappingIntegerFormatException();
    }
    catch (ExternalStorageNotAvailableException e)
    {
      Log.d(TAG, "Error: CamMappingSerializer.loadFromFile catch a ExternalStorageNotAvailableException");
      e.printStackTrace();
      
      throw new ExternalStorageNotAvailableException();
    }
  }
	  


	// Load from a 'full path' string and a 'filename' string.
  public void loadFromFile(String pRelativePath, String pFileName) throws MappingIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
  {
    //1.- Clear before loading
    clear();
    
    mInifile.clear();
    try
    {
      // Only IniFile's storage exception is converted to this class's type; FileNotFoundException,
      // declared by this method, is left to propagate.
      mInifile.loadFromFile(pRelativePath.trim(), pFileName.trim());
    }
    catch (IniFile.ExternalStorageNotAvailableException e)
    {
      Log.d(TAG, "Error: CamMappingSerializer.loadFromFile catch a ExternalStorageNotAvailableException");
      e.printStackTrace();
      
      throw new ExternalStorageNotAvailableException();
    }

    
    
    //2.- Check if this file contains the specific strings for this conversion 
    try
    {
    	// Same check as in loadFromStringArray: the count itself is discarded, and any exception
    	// from reading it becomes MappingIntegerFormatException.
    	mInifile.readInt("GeneralInfos", "NumberOfCams", -1);
    }
    catch (Exception e)
    {
      Log.d(TAG, "Error: MappingIntegerFormatException");
      e.printStackTrace();
      
      throw new MappingIntegerFormatException();
    }
    
    try
    {
      deserialize();
    }
    catch (MappingIntegerFormatException e)
    {
      Log.d(TAG, "Error: MappingIntegerFormatException");
      e.printStackTrace();
      
      throw new MappingIntegerFormatException();
    }
  }


  
	/**
	 * Splits on '\n' only, and trimming each line below removes a '\r' left by CRLF line endings;
	 * unlike loadFromStringArray, there is no separate NumberOfCams check before deserializing.
	 */
	public void loadFromString(String pSourceString) throws MappingIntegerFormatException, IniFileNotFoundException, ExternalStorageNotAvailableException
	{
	  //0.- Split String into multiline
	  String[] lStrings = pSourceString.split("\n");
		
	  //1.- Clear before loading
	  clear();
    mInifile.clear();
		
	  //2.- Load every IniFile line
	  for (String lString : lStrings)
	  {
	  	mInifile.add(lString.trim());
	  }
	  
	  //3.- Deserialize the loaded lines
	  
	  try
	  {
	  	deserialize();
	  }
	  catch (MappingIntegerFormatException e)
	  {
	    Log.d(TAG, "Error: MappingIntegerFormatException");
	    e.printStackTrace();
	    
	    throw new IniFileNotFoundException();
	  }
	}
	


	@Override
	public String toString()
	{
	  // Serializes first, so toString rewrites the shared IniFile from the current entries,
	  // dropping any lines loaded or saved earlier; a serialize failure is only logged, and the
	  // IniFile text is returned anyway.
	  try
	  {
	    serialize();
	  }
	  catch (MappingIllegalArgException e)
	  {
	    e.printStackTrace();
	    
	    Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a MappingIllegalArgException");
	  }
	  
		return mInifile.toString();
	}

  
	
	//PARAMETRIZED METHODS:
	
		
	public void saveToFile(ArrayList<String> pStrings) throws MappingIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
	{
	  //CamMappingSerializer -> mInifile  -> saveToFile
	  mInifile.clear();
	  
	  //2.- Load every IniFile line
	  for (String lString : pStrings)
	  {
	  	// Saves the given lines, trimmed, without serializing the entries; the IniFile then holds
	  	// these lines, so a later deserialize() reads them rather than the current list.
	  	mInifile.add(lString.trim());
	  }

	   try
	   {
	     // Written to the relative path and file name set by the constructor.
	     mInifile.saveToFile(mRelativePath, mFileName);
	   }
	   catch (IniFile.ExternalStorageNotAvailableException e)
	   {
	     Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a ExternalStorageNotAvailableException");
	     e.printStackTrace();
	     
	     throw new ExternalStorageNotAvailableException();
	   }
	}
	
		
		
	public void saveToFile(ArrayList<String> pStrings, String pFileName) throws MappingIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
	{
	  mInifile.clear();
	  
	  //2.- Load every IniFile line
	  for (String lString : pStrings)
	  {
	  	mInifile.add(lString.trim());
	  }

	   try
	   {
	   	// The single string is split into path and file name as in loadFromFile(String).
	   	String lExtractedRelativePath = extractFilePath(pFileName);
	   	String lExtractedFileName = extractFileName(pFileName);
	     mInifile.saveToFile(lExtractedRelativePath, lExtractedFileName);
	   }
	   catch (IniFile.ExternalStorageNotAvailableException e)
	   {
	     Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a ExternalStorageNotAvailableException");
	     e.printStackTrace();
	     
	     throw new ExternalStorageNotAvailableException();
	   }
	}

		
		
	public void saveToFile(ArrayList<String> pStrings, String pRelativePath, String pFileName) throws MappingIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
	{
	  mInifile.clear();
	  
	  //2.- Load every IniFile line
	  for (String lString : pStrings)
	  {
	  	mInifile.add(lString.trim());
	  }

	   try
	   {
	     // Both parts are trimmed, as the two-string constructor does.
	     mInifile.saveToFile(pRelativePath.trim(), pFileName.trim());
	   }
	   catch (IniFile.ExternalStorageNotAvailableException e)
	   {
	     Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a ExternalStorageNotAvailableException");
	     e.printStackTrace();
	     
	     throw new ExternalStorageNotAvailableException();
	   }
	}
	

	
	public void saveToFile() throws MappingIntegerFormatException, FileNotFoundException, ExternalStorageNotAvailableException
	{
	  try
		{
			// The IniFile is rebuilt from the entries before writing, so changes made through the
			// name-based helpers are included.
			serialize();
		}
		catch (MappingIllegalArgException e)
		{
	    e.printStackTrace();
	    
	    Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a MappingIllegalArgException");
	    
	    // A serialize failure is reported as MappingIntegerFormatException, the type the loaders
	    // also use for bad content.
	    throw new MappingIntegerFormatException();
		}
	  
	   try
	   {
	     mInifile.saveToFile(mRelativePath, mFileName);
	   }
	   catch (IniFile.ExternalStorageNotAvailableException e)
	   {
	     Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a ExternalStorageNotAvailableException");
	     e.printStackTrace();
	     
	     throw new ExternalStorageNotAvailableException();
	   }
	 }

		
		
	public void saveToFile(String pFileName) throws MappingIntegerFormatException, ExternalStorageNotAvailableException
	{
	  try
		{
			serialize();
		}
		catch (MappingIllegalArgException e)
		{
	    e.printStackTrace();
	    
	    Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a MappingIllegalArgException");
	    
	    throw new MappingIntegerFormatException();
		}
	  try
	  {
    	String lExtractedRelativePath = extractFilePath(pFileName);
    	String lExtractedFileName = extractFileName(pFileName);
	     // The target is split with extractFilePath and extractFileName, so 'x.ini' alone is saved
	     // with an empty relative path.
	     mInifile.saveToFile(lExtractedRelativePath, lExtractedFileName);
	  }
	  catch (IniFile.ExternalStorageNotAvailableException e)
	  {
	    Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a ExternalStorageNotAvailableException");
	    e.printStackTrace();
	     
	    throw new ExternalStorageNotAvailableException();
	  }
	}

		
		
	public void saveToFile(String pRelativePath, String pFileName) throws MappingIntegerFormatException, ExternalStorageNotAvailableException
	{
	  try
		{
			serialize();
		}
		catch (MappingIllegalArgException e)
		{
	    e.printStackTrace();
	    
	    Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a MappingIllegalArgException");
	    
	    throw new MappingIntegerFormatException();
		}
	  
	   try
	   {
	     // Both parts are trimmed before saving, matching loadFromFile(String, String).
	     mInifile.saveToFile(pRelativePath.trim(), pFileName.trim());
	   }
	   catch (IniFile.ExternalStorageNotAvailableException e)
	   {
	     Log.d(TAG, "Error: CamMappingSerializer.saveToFile catch a ExternalStorageNotAvailableException");
	     e.printStackTrace();
	     
	     throw new ExternalStorageNotAvailableException();
	   }
	}
	
}
