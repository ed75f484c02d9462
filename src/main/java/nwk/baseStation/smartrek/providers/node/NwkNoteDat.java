/*
 * Holds the text of a note and its display settings: background and text colours, font size,
 * maximum character count, transparency and a use-defaults flag. Each setting starts at its
 * default. The string constants name these settings as keys, while the class itself only stores
 * and returns field values.
 */
package nwk.baseStation.smartrek.providers.node;

public class NwkNoteDat {
	public static final String USEDEFAULTVALUES = "usedefaultvalues";
	public static final String BKGCOLOR = "bkgcolor";
	public static final String TRANSPARENCY = "transparency";
	public static final String FONTCOLOR = "fontcolor";
	public static final String FONTSIZE = "fontsize";
	public static final String NBMAXCHAR = "nbmaxchar";
	
	public static final String TEXT = "text";
	
	/**
	 * The defaults are instance fields, not static, so they can only be read through an object.
	 */
	public final int DEFAULT_BKGCOLOR = 0x00000000, 
					 DEFAULT_FONTCOLOR = 0x00FFFFFF, 
					 DEFAULT_FONTSIZE = 0x02, 
					 DEFAULT_NBCHARMAX = 0x19, 
					 DEFAULT_TRANSPARENCY = 0x40;
	public final boolean DEFAULT_USEDEFAULTVALUES = true; 
	
	private int 	mBkgColor = DEFAULT_BKGCOLOR, 
					mTxtColor = DEFAULT_FONTCOLOR, 
					mFontSize = DEFAULT_FONTSIZE, 
					mNbCharMax = DEFAULT_NBCHARMAX, 
					mTransparency = DEFAULT_TRANSPARENCY;
	private boolean mUseDefaultValues = DEFAULT_USEDEFAULTVALUES; 
	private String 	mText = "";
	
	public void setText(String pText){
		mText = pText;
	}
	public void setBkgColor(int pColor){
		mBkgColor = pColor;
	}
	/**
	 * Parses a base-10 integer. Input such as "ff" or null throws NumberFormatException, which is
	 * caught, and the background falls back to its default.
	 */
	public void setBkgColor(String pColor){
		mBkgColor = DEFAULT_BKGCOLOR;
		try{
			mBkgColor = Integer.parseInt(pColor);
		}catch(NumberFormatException e){
			mBkgColor = DEFAULT_BKGCOLOR;
			e.printStackTrace();
		}
	}
	public void setTxtColor(int pColor){
		mTxtColor = pColor;
	}
	/**
	 * Same rule as the background setter, falling back to the default font colour.
	 */
	public void setTxtColor(String pColor){
		mTxtColor = DEFAULT_FONTCOLOR;
		try{
			mTxtColor = Integer.parseInt(pColor);
		}catch(NumberFormatException e){
			mTxtColor = DEFAULT_FONTCOLOR;
			e.printStackTrace();
		}
	}
	/**
	 * This setter and the ones below store any int or boolean without a range check.
	 */
	public void setFontSize(int pFontSize){
		mFontSize = pFontSize;
	}
	public void setNbCharMax(int pNbCharMax){
		mNbCharMax = pNbCharMax;
	}
	public void setTransparency(int pTranparency){
		mTransparency = pTranparency;
	}
	public void setUsedefaultvalues(boolean pUseDefautlValues){
		mUseDefaultValues = pUseDefautlValues;
	}
	
	public String getText(){
		return mText;
	}
	public int getBkgColor(){
		return mBkgColor;
	}
	public int getTxtColor(){
		return mTxtColor;
	}
	public int getFontSize(){
		return mFontSize;
	}
	public int getNbCharMax(){
		return mNbCharMax;
	}
	public int getTransparency(){
		return mTransparency;
	}
	public boolean getUseDefaultValues(){
		return mUseDefaultValues;
	}
}
