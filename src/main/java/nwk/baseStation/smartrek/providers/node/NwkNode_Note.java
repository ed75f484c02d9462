/*
 * Keeps a map note's display settings in one NwkNoteDat and converts them to and from a
 * configuration text of key=value pairs joined by ';'. Decoding reads whatever recognised pairs
 * are present into the shared NwkNoteDat, and encoding always writes all six keys from it in a
 * fixed order, so the getters see the last decoded or set values.
 */
package nwk.baseStation.smartrek.providers.node;

/**
 * A note placed on the map (the row's name is its text). Its configuration text holds the
 * display settings of an NwkNoteDat under NwkNoteDat's keys.
 */
public class NwkNode_Note extends NwkNode_Long {
	final NwkNoteDat mNoteDat = new NwkNoteDat();

	@Override
	public void decodeConfigString(String str) {
		// Each item from splitItems is read as [key, value]; a key matching none of the six
		// NwkNoteDat keys is skipped without error.
		for (String[] item : splitItems(str)) {
			String key = item[0];
			String val = item[1];
			// A number that fails to parse is caught for that item only: the field keeps its
			// previous value and later items are still read. Boolean.parseBoolean never throws and
			// gives false for anything but "true" in any case.
			try {
				if (NwkNoteDat.USEDEFAULTVALUES.equals(key)) mNoteDat.setUsedefaultvalues(Boolean.parseBoolean(val));
				else if (NwkNoteDat.BKGCOLOR.equals(key)) mNoteDat.setBkgColor(val);
				else if (NwkNoteDat.FONTCOLOR.equals(key)) mNoteDat.setTxtColor(val);
				else if (NwkNoteDat.TRANSPARENCY.equals(key)) mNoteDat.setTransparency(Integer.parseInt(val));
				else if (NwkNoteDat.FONTSIZE.equals(key)) mNoteDat.setFontSize(Integer.parseInt(val));
				else if (NwkNoteDat.NBMAXCHAR.equals(key)) mNoteDat.setNbCharMax(Integer.parseInt(val));
			} catch (NumberFormatException e) {
			}
		}
	}

	@Override
	public String encodeConfigString() {
		// The result has no trailing ';', e.g. six pairs give five separators.
		return NwkNoteDat.USEDEFAULTVALUES + "=" + mNoteDat.getUseDefaultValues() + ";" + NwkNoteDat.BKGCOLOR + "=" + mNoteDat.getBkgColor()
				+ ";" + NwkNoteDat.FONTCOLOR + "=" + mNoteDat.getTxtColor() + ";" + NwkNoteDat.TRANSPARENCY + "=" + mNoteDat.getTransparency()
				+ ";" + NwkNoteDat.FONTSIZE + "=" + mNoteDat.getFontSize() + ";" + NwkNoteDat.NBMAXCHAR + "=" + mNoteDat.getNbCharMax();
	}

	public boolean getUseDefaultValues() { return mNoteDat.getUseDefaultValues(); }

	/** RGB of the text */
	public long getFontColor() { return mNoteDat.getTxtColor() & 0xFFFFFFFFL; }

	/** RGB of the background */
	public long getBkgColor() { return mNoteDat.getBkgColor() & 0xFFFFFFFFL; }

	public int getFontSize() { return mNoteDat.getFontSize(); }
}
