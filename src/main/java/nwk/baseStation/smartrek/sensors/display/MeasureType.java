package nwk.baseStation.smartrek.sensors.display;

// MEASTYPE Types of measures available.
public enum MeasureType
{
    /**
     * type of sensor pressure transmitter
     **/
    TYPE_PRESSURE,

    /**
     * type of sensor level transmitter
     **/
    TYPE_LEVEL,

    /**
     * type of sensor temperature
     **/
    TYPE_TEMPERATURE,

    /**
     * type of fired sensor, for starting or stopping a relay or a pump
     **/
    TYPE_RELAY,

    /**
     * type of the sensor that manages the radio
     **/
    TYPE_RADIO,

    /**
     * type of a High voltage monitor
     **/
    TYPE_HVMONITOR,

    /**
     * type of the extended sensor pressure transmitter
     **/
    TYPE_PRESSURE_EXTENDED,

    /**
     * type sensor LevelHawk
     **/
    TYPE_LEVELHAWK,

    /**
     * type of humidity sensors
     **/
    TYPE_HUMIDITY,

    /**
     * type sensor Tensiometer
     **/
    TYPE_TENSIOMETER,

    /**
     * type sensor Refractometer
     **/
    TYPE_REFRACTOMETER,

    /**
     * type sensor pressure Anfield
     **/
    TYPE_PRESSURE_ANFIELD,

    /**
     * type sensor Piezometer
     **/
    TYPE_PIEZOMETER,

    /**
     * type sensor flowmeter
     **/
    TYPE_FLOWMETER,

    /**
     * type sensor NONC
     **/
    TYPE_NONC,

    /**
     * type sensor Watermark
     **/
    TYPE_WATERMARK,

    /**
     * type sensor Hygrometer
     **/
    TYPE_HYGROMETER,

    /**
     * type sensor Conductivity
     **/
    TYPE_CONDUCTIVITY,

    /**
     * type sensor Conductivity1
     **/
    TYPE_CONDUCTIVITY1,

    /**
     * type sensor Tensiometer MPS6
     **/
    TYPE_TENSIOMETER_MPS6,

    /**
     * type sensor PH
     **/
    TYPE_PH,

    /**
     * type sensor RedoxPotential
     **/
    TYPE_REDOXPOTENTIAL,

    /**
     * type sensor DissolvedOxygen
     **/
    TYPE_DISSOLVEDOXYGEN,

    /**
     * type sensor 4-20mA transmitter
     **/
    TYPE_4_20MAT,

    /**
     * type sensor 4-20mA receiver
     **/
    TYPE_4_20MAR,

    /**
     * type sensor AirQuality
     **/
    TYPE_AIRQUALITY,

    /**
     * type sensor demo mV
     **/
    TYPE_DEMOMV,

    /**
     * type sensor multilevel strain
     **/
    TYPE_STRAIN,

    /**
     * type sensor CO2
     **/
    TYPE_CO2;

}
