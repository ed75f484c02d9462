/*
 * Node type that adds no data fields and sets only its refresh-delay limits: -1 for the maximum
 * delay and 45 minutes for the error threshold. The string constructor runs the no-argument
 * constructor first, then passes the string to loadXMLProgram.
 */
package nwk.baseStation.smartrek.providers.node;

public class NwkNode_TypeCustom extends NwkNode_Long {
    public final static long MAX_REFRESH_DELAY_MSEC = -1;
    @Override
    public long getMaxRefreshDelayMsec() { return MAX_REFRESH_DELAY_MSEC; }

    public final static long ERROR_REFRESH_DELAY_THRESHOLD_MSEC = 45 * 60 * 1000;
    @Override
    public long getErrorRefreshDelayThresholdMsec() { return ERROR_REFRESH_DELAY_THRESHOLD_MSEC; }

    public NwkNode_TypeCustom() {

    }

    public NwkNode_TypeCustom(String jsonString ){
        this();
        loadXMLProgram(jsonString);


    }

    public void loadXMLProgram(String xmlProgram) {

    }
}
