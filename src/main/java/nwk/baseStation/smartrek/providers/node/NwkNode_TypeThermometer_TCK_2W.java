/*
 * Thermocouple node built on the RTD thermometer, with its own temperature scaling, bit position
 * and validity check.
 */
package nwk.baseStation.smartrek.providers.node;

public class NwkNode_TypeThermometer_TCK_2W extends NwkNode_TypeThermometer_RTD {
	
	public NwkNode_TypeThermometer_TCK_2W(){
		super();
		
		mTemperature.setScaling(0.25); 
		mTemperature.setBitsPosition(24, 16);
	}

	@Override
	public boolean isTemperatureValid(){
		double toDouble = mTemperature.toDouble();
		// Valid only at or above -273.15 and without a conversion error flag.
		return toDouble >= -273.15 && !mErrorConversion.toBoolean();
	}
}
