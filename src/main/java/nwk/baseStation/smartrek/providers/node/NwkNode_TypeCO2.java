/*
 * Models a CO2 sensor node on top of NwkNode_Long. The constructor registers the raw reading
 * fields (CO2, RSSI, supply voltage) in the data map and the low/high CO2 alarm thresholds in the
 * config map, sets their defaults and adds CO2 and both thresholds to the table export. The
 * status, speech, icon, graph and short-description methods all read those same fields.
 * createStatusString and createTTSString first defer to the base status, then compare the CO2
 * reading against the thresholds and the voltage and RSSI against fixed minimums. Battery
 * percentage is derived from the voltage through a chained offset and scale.
 */
package nwk.baseStation.smartrek.providers.node;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import javax.measure.Measure;
import javax.measure.quantity.Dimensionless;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.displayV2.PressureThermoView;
import nwk.baseStation.smartrek.tts.TTS;
import nwk.baseStation.smartrek.units.SICustom;
import nwk.baseStation.smartrek.units.UnitBundle;
import nwk.baseStation.smartrek.units.UnitMap;

public class NwkNode_TypeCO2 extends NwkNode_Long {
	/**
	 * Valid CO2 range in ppm. isCO2Valid, the graph bounds and the threshold defaults use these
	 * limits, and the activity's dialog editors use them as input bounds.
	 */
	public final static int CO2THRESHOLD_MIN = 400;
	
	public final static int CO2THRESHOLD_MAX = 5000;
	
	public final static long MAX_REFRESH_DELAY_MSEC = -1;
	@Override
	public long getMaxRefreshDelayMsec() { return MAX_REFRESH_DELAY_MSEC; }

	/**
	 * 45 * 60 * 1000 = 2,700,000 ms, i.e. 45 minutes.
	 */
	public final static long ERROR_REFRESH_DELAY_THRESHOLD_MSEC = 45 * 60 * 1000;
	@Override
	public long getErrorRefreshDelayThresholdMsec() { return ERROR_REFRESH_DELAY_THRESHOLD_MSEC; }
	
	/**
	 * Unit of the raw CO2 reading; every conversion to the user's gas concentration unit, here and
	 * in the activity, starts from it.
	 */
	public final static Unit<Dimensionless> UNIT_CO2 = SICustom.PPM; 
	
    /** CO2 config for trigger alarms */
    NwkNodeDat_Number       mCO2Lo              = new NwkNodeDat_Number( NwkNodeConst.Conversion.UNSIGNED, 0,16);
    NwkNodeDat_Number       mCO2Hi              = new NwkNodeDat_Number( NwkNodeConst.Conversion.UNSIGNED,16,16);
	
	/** received signal strength */
	NwkNodeDat_Number       mRSSI               = new NwkNodeDat_Number( NwkNodeConst.Conversion.UNSIGNED, 0, 8);
	
	/** supply voltage */
    NwkNodeDat_DoubleSensor mVoltage            = new NwkNodeDat_DoubleSensor(NwkNodeConst.Conversion.UNSIGNED, 8, 8, 0.05, 0.0);
    
    /** CO2 measures */
    NwkNodeDat_Number mCO2                      = new NwkNodeDat_Number( NwkNodeConst.Conversion.UNSIGNED,16,16);
    
    /** voltage is used to deduce node battery power */
    NwkNodeDat_ArithNumber_DblAddConstant   mCalcVoltage2Power  = new NwkNodeDat_ArithNumber_DblAddConstant     (-3.3,mVoltage);
    /**
     * Battery percentage = (voltage − 3.3) × 83.333, so 4.5 V gives 1.2 × 83.333 ≈ 100 and 3.3 V
     * gives 0. Results outside 0–100 are possible and are clamped only in createTTSString.
     */
    NwkNodeDat_ArithNumber_DblMultConstant  mPower              = new NwkNodeDat_ArithNumber_DblMultConstant    (83.333,mCalcVoltage2Power);
    
    /** RSSI thresholds */
    NwkNodeDat_ArithNumber_Long mMinRSSI    = new NwkNodeDat_ArithNumber_Long();
    
    /** battery thresholds */
    NwkNodeDat_ArithNumber_Dbl  mMinVoltage = new NwkNodeDat_ArithNumber_Dbl();
    
    /**
     * Constructor
     */
    public NwkNode_TypeCO2() {
    	setLateralTransferTemplateSizes(4, 4);
    	setUnwrappedRegexFilter("\\x9E", "[\\x00-\\xFF]{0,6}");
    	byte cmd[] = {(byte)0x0E, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    	setUnwrappedCommandTemplate(cmd, 2);
    	setUnwrappedReplyOffset(1);
    	
    	mDataMap.put(  "CO2",    mCO2    .enableWriteRaw(false).enableReadRaw(true).enableLateralTransferRaw(true) );
    	mDataMap.put(  "RSSI",   mRSSI   .enableWriteRaw(false).enableReadRaw(true).enableLateralTransferRaw(true).isLowPassFilterable(true) );
    	mDataMap.put(  "VOLTAGE"  ,mVoltage    .enableWriteRaw(false).enableReadRaw(true).enableLateralTransferRaw(true) );

    	// Only the two thresholds are writable to the node; the measured CO2, RSSI and voltage are
    	// read-only.
    	mConfigMap.put("CO2LOWTHRESHOLD" ,   mCO2Lo  .enableWriteRaw(true).enableReadRaw(true).enableLateralTransferRaw(true));
    	mConfigMap.put("CO2HITHRESHOLD" ,   mCO2Hi  .enableWriteRaw(true).enableReadRaw(true).enableLateralTransferRaw(true));
        
    	
    	
    	// Defaults until the first reading: 4.5 V and RSSI 255 pass the minimum checks, and CO2 0
    	// is outside the valid range, so a fresh node raises no warnings.
    	mVoltage    .fromDouble(4.500);
    	mRSSI       .fromInt(255);
    	mCO2        .fromInt(0);
    	
    	// Fixed warning minimums: RSSI below 30 and voltage below 3.4 V each trigger a warning.
    	mMinRSSI    .fromDouble(30.00);
    	mMinVoltage .fromDouble(3.4);

    	mCO2Lo      .fromInt(CO2THRESHOLD_MIN);
    	mCO2Hi      .fromInt(CO2THRESHOLD_MAX);
    	
    	addToTableExport(R.string.tableexport_tag_co2,  mCO2);
    	addToTableExport(R.string.tableexport_tag_co2lo,  mCO2Lo);
    	addToTableExport(R.string.tableexport_tag_co2hi,  mCO2Hi);
    }
    
    /**
     * True for readings in 400..5000 inclusive. A reading such as 0 (the constructor default) or
     * 6000 is invalid, and this suppresses the CO2 threshold warnings in createStatusString and
     * createTTSString.
     */
    public boolean isCO2Valid() {
    	return( mCO2.toInt()>=CO2THRESHOLD_MIN && mCO2.toInt()<=CO2THRESHOLD_MAX );
    }
    
    public int getRSSI() {
    	return mRSSI.toInt();
    }
    
    /**
     * Get node specific activity class
     * @return NwkNode_TypeCO2_Activity class
     */
    @Override
    public Class<?> getActivityClass() {
    	return NwkNode_TypeCO2_Activity.class;
    }
	
	/**
	 * A base status of 1 or 2 is returned unchanged. Otherwise status keeps the base value (0 if
	 * the base returned null) with message ok, and each failing check sets status 1 and overwrites
	 * the message. When several checks fail, the last one wins, in the order CO2 low, CO2 high,
	 * voltage, RSSI. For example, voltage 3.2 V together with RSSI 20 reports only the low-RSSI
	 * message.
	 */
	@Override
	public String createStatusString() {
	    // node specific warnings are added on top of the base status
		
        int status = 0;
		int msg = R.string.ok;
		
		String retval = super.createStatusString();
		if( retval !=null ) {
            status = NwkSensor.Constants.Status.fetchStatus(retval);
			if( status==2  ||
                status==1 )
				return retval;
		}
		
		// CO2 alarm configuration
		if( isCO2Valid() && mCO2.toInt()<mCO2Lo.toInt() ) {
			status = 1;
			msg    = R.string.status_warning_lowCO2;
		}
		if( isCO2Valid() && mCO2.toInt()>mCO2Hi.toInt() ) {
			status = 1;
			msg    = R.string.status_warning_hiCO2;
		}
		
		// battery power
		if( mVoltage.toDouble()<mMinVoltage.toDouble() ) {
			status = 1;
			msg    = R.string.status_warning_lowVoltage;
		}
		
		// rssi
		if( mRSSI.toDouble()<mMinRSSI.toDouble() ) {
			status = 1;
			msg = R.string.status_warning_lowRSSI;
		}
		
		Log.d("NwkNode", "--> createStatusString : " +Integer.toString(status));
        return NwkSensor.Constants.Status.constructRawStatus(status, msg);
	}
	
	/**
	 * Returns null when the superclass status (not this class's override) is 1 or 2, so nothing is
	 * spoken then. Each triggered warning adds a (string resource, value) pair. The named title
	 * pair is prepended only for long messages that have at least one entry.
	 */
	@Override
	public String createTTSString(Context c,String name,boolean isLongMsg) {
		String retval = super.createStatusString();
		if( retval != null ) {
            int status = NwkSensor.Constants.Status.fetchStatus(retval);
			if( status==2  ||
                status==1 )
				return null;
		}
		
		ArrayList<Pair<Integer,Object>>     TTSList = new ArrayList<>();
		
		if( isCO2Valid() && mCO2.toInt()>mCO2Hi.toInt() ) {
            String str = UnitMap.constructReadableValue(c, Measure.valueOf((float) mCO2.toDouble(),UNIT_CO2).to(NwkGlobals.getUnitBundle().gasConcentration));
		    TTSList.add(new Pair<>(R.string.str_TTSForNode_longGenericValue,str));
		}
		if( isCO2Valid() && mCO2.toInt()<mCO2Lo.toInt() ) {
            String str = UnitMap.constructReadableValue(c, Measure.valueOf((float) mCO2.toDouble(),UNIT_CO2).to(NwkGlobals.getUnitBundle().gasConcentration));
            TTSList.add(new Pair<>(R.string.str_TTSForNode_longGenericValue,str));
		}
		// battery power
		if( mVoltage.toDouble()<mMinVoltage.toDouble() ) {
		    // Clamped to 0–100. This branch runs only below 3.4 V, where the formula gives at most
		    // about 8; for example, 3.2 V gives about −8 and is spoken as 0.
		    int power = mPower.toInt();
		    
		    if( power<0 )   power = 0;
		    if( power>100)  power = 100;
		    
            TTSList.add(new Pair<>(R.string.str_TTSForNode_longPressure_power,power));
            
            String str = UnitMap.constructReadableValue(c, Measure.valueOf((float) mVoltage.toDouble(),SI.VOLT).to(NwkGlobals.getUnitBundle().electricPotential));
            TTSList.add(new Pair<>(R.string.str_TTSForNode_longPressure_voltage,str));
		}
		
		if( TTSList.size()>0 )  {
			if( isLongMsg ) TTSList.add(0,new Pair<Integer, Object>(R.string.str_TTSForNode_longPressure_title,name));
		}
		
		if( isLongMsg ) {
			return( TTS.createTTSMessageForNodeInfo(c, TTSList) );
		} else {
			// The short form keeps only each pair's value under the generic short-message
			// template, dropping the per-item wording.
			ArrayList<Pair<Integer,Object>>     TTSListShort = new ArrayList<>();
			for( int i=0; i<TTSList.size(); i++ ) {
				TTSListShort.add( new Pair<Integer,Object>(R.string.str_TTS_shortmsg,TTSList.get(i).second) );
			}
			return( TTS.createTTSMessageForNodeInfo(c, TTSListShort) );
		}
	}
	
	/**
	 * Provides dynamic icon with pressure-temp widget renderer.
	 * 
	 * @param c
	 *            context to get the Resources from
	 * @param width
	 *            the width of the icon in pixel
	 * @param height
	 *            the height of the icon in pixel
     * @param fgnd foreground color
	 * @return the icon to be used
	 */
	@Override
	public Drawable getIconDynamic(Context c,int width,int height,int fgnd) {
		Drawable iconDrawable = null;

		// Non-positive sizes fall back to the base icon. Otherwise the pressure/thermometer
		// renderer is reused, with the CO2 reading passed as its first quantity in pascal and a
		// fixed 0 °C as the second.
		if (width > 0 && height > 0) {
			double CO2Val = mCO2.toDouble();
			double Temp   = 0;
			
			PictureDrawable pictureDrawable = new PictureDrawable(PressureThermoView.generateIcon(
					width, height,
					javax.measure.Measure.valueOf((float) CO2Val, SI.PASCAL),
					javax.measure.Measure.valueOf((float) Temp, SI.CELSIUS),NwkGlobals.getUnitBundle(),fgnd
			));

			iconDrawable = pictureDrawable;
		} else {
			iconDrawable = super.getIconDynamic(c, width, height, fgnd);
		}

		return iconDrawable;
	}
	
	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		// Returns null for a null context; otherwise one blue CO2 trace bounded to the 400–5000
		// valid range.
		List<GraphObj> retval = null;
		
		if( c!=null ) {
			Resources res = c.getApplicationContext().getResources();
		 
			retval = new ArrayList<>();
			Unit<Dimensionless> ppmUnit = NwkGlobals.getUnitBundle().gasConcentration;
			GraphObj CO2 = new GraphObj(new NwkNodeDat_ArithNumber[]{
			    mCO2,
		    }, new String[] { 
		    	res.getString(R.string.unitread_ppm),
	    	}, new int[] {
	    		Color.BLUE,
			},
		    	CO2THRESHOLD_MIN,
		    	CO2THRESHOLD_MAX,
		    	res.getString(R.string.unitread_ppm),
		    	UNIT_CO2,
		    	NwkGlobals.Units.getUnit("ppm"),UnitFormat.getInstance().format(ppmUnit));
			retval.add(CO2);
		}
		return retval;
	}
	
    /** 
     * Short description: the CO2 value in the display unit.
     */
	@Override
    public String getShortDescription(Context c,boolean isBigDisplay) {
        // Converts the integer ppm reading to the user's gas concentration unit, truncates it to
        // int, and appends that unit's formatted symbol; for example, 850 ppm shown in ppm becomes
        // 850 followed by the ppm symbol.
        UnitBundle  unitBundle          = NwkGlobals.getUnitBundle();
        
        StringBuffer buf                = null;
        
            int         POD1Display     = (int) Measure.valueOf( mCO2.toInt()        , UNIT_CO2 )
                                        .to( unitBundle.gasConcentration )
                                        .getValue();
                                 
            
            buf = new StringBuffer();
            buf.append(String.format("%d", POD1Display ) );
            buf.append( UnitFormat.getInstance().format( unitBundle.gasConcentration ) );

        Log.d("NwkNode", "--> getShortDescription  : "+buf.toString() );
        return( buf.toString() );
    }
}
