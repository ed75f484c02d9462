/*
 * Keeps an INI file as a list of trimmed lines and edits it in place. Lookups scan for the
 * "[group]" line, then for a "key=" line before the next header. Load replaces the list with the
 * file's lines, and save writes them back with a newline after each. Both check that external
 * storage is mounted first.
 */
package nwk.baseStation.smartrek.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import nwk.baseStation.smartrek.SDCard;

/**
 * The lines of an INI file ("[Group]" headers and "Key=Value" entries) kept on external storage.
 */
public class IniFile extends ArrayList<String>
{
	public final static String TAG = "IniFile";

	public static class ExternalStorageNotAvailableException extends Exception {}

	/** The serializers name the file again at each load and save. */
	public IniFile(String pRelativePath, String pFileName)
	{
	}

	private static File getFile(String pRelativePath, String pFileName) throws ExternalStorageNotAvailableException
	{
		// Checked on every load and save, so an unmounted card throws before the list is cleared.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new ExternalStorageNotAvailableException();
		return SDCard.getFileInSD(new File(pRelativePath, pFileName).getPath());
	}

	public void loadFromFile(String pRelativePath, String pFileName) throws FileNotFoundException, ExternalStorageNotAvailableException
	{
		File lFile = getFile(pRelativePath, pFileName);
		clear();
		try
		{
			for (String lLine : FileUtils.readLines(lFile, "UTF-8"))
				add(lLine.trim());
		}
		catch (IOException e)
		{
			// A read error also surfaces as FileNotFoundException, with the list already cleared
			// and left empty.
			throw new FileNotFoundException(lFile.getPath());
		}
	}

	public void saveToFile(String pRelativePath, String pFileName) throws ExternalStorageNotAvailableException
	{
		try
		{
			FileUtils.writeStringToFile(getFile(pRelativePath, pFileName), toString(), "UTF-8");
		}
		catch (IOException e)
		{
			throw new ExternalStorageNotAvailableException();
		}
	}

	/** Index of the "[group]" line, or -1. */
	private int findGroup(String pGroup)
	{
		// Exact, case-sensitive match on the first such line.
		return indexOf("[" + pGroup + "]");
	}

	/** Index of the "key=" line inside the group, or -1. */
	private int findKey(int pGroupIndex, String pKey)
	{
		// Matching "key=" as a prefix means a spaced "key = v" line is never found.
		for (int i = pGroupIndex + 1; i < size() && !get(i).startsWith("["); i++)
			if (get(i).startsWith(pKey + "="))
				return i;
		return -1;
	}

	public String readString(String pGroup, String pKey, String pDefault)
	{
		int lGroup = findGroup(pGroup);
		int lKey = (lGroup < 0) ? -1 : findKey(lGroup, pKey);
		// Example: under [Net], "Port=80" gives substring(5), which is "80"; the value is returned
		// untrimmed.
		return (lKey < 0) ? pDefault : get(lKey).substring(pKey.length() + 1);
	}

	/** A value that is not a number throws NumberFormatException. */
	public int readInt(String pGroup, String pKey, int pDefault)
	{
		String lValue = readString(pGroup, pKey, null);
		return (lValue == null) ? pDefault : Integer.parseInt(lValue.trim());
	}

	public void writeGroup(String pGroup)
	{
		if (findGroup(pGroup) < 0)
			add("[" + pGroup + "]");
	}

	public void writeString(String pGroup, String pKey, String pValue)
	{
		writeGroup(pGroup);
		int lGroup = findGroup(pGroup);
		int lKey = findKey(lGroup, pKey);
		if (lKey >= 0)
		{
			set(lKey, pKey + "=" + pValue);
			return;
		}
		// A new key goes after the group's last line, before the next header: [A], x=1, [B] plus
		// y=2 becomes [A], x=1, y=2, [B].
		int lEnd = lGroup + 1;
		while (lEnd < size() && !get(lEnd).startsWith("["))
			lEnd++;
		add(lEnd, pKey + "=" + pValue);
	}

	public void writeInt(String pGroup, String pKey, int pValue)
	{
		writeString(pGroup, pKey, Integer.toString(pValue));
	}

	@Override
	public String toString()
	{
		StringBuilder lText = new StringBuilder();
		for (String lLine : this)
			lText.append(lLine).append("\n");
		return lText.toString();
	}
}
