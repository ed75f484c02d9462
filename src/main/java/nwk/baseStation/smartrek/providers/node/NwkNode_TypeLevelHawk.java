package nwk.baseStation.smartrek.providers.node;

/** Level node whose sensor reports millimetres (raw field in mm, value in inches); else as NwkNode_TypeLevel. */
public class NwkNode_TypeLevelHawk extends NwkNode_TypeLevel {
	NwkNodeDat_DoubleSensor mLevelConversion_type_mm_to_inch = mProcessedAbsoluteLevel;

	public NwkNode_TypeLevelHawk() {
		super(0x07);
		mLevelConversion_type_mm_to_inch.setScaling(1 / 25.4);
		mLevelRange.fromDouble(315);
		mRelativeThreshold.fromDouble(315);
		mRelativeThreshold2.fromDouble(315);
		mRelativeThresholdLow.fromDouble(-315);
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeLevelHawk_Activity.class; }
}
