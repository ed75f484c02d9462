package nwk.baseStation.smartrek.providers.node;

/**
 * A node whose graphs are read by index (graph g, set s) instead of through GraphObj; the
 * node log screen handles both. No node type implements it at present.
 */
public interface NativeNwkNode {
	int graphObjLen();

	int graphObjSetLen(int g);

	String graphObjSetName(int g, int s);

	int graphObjSetColor(int g, int s);

	/** the value of the set in the record last loaded by decodeDataLog */
	double graphObjSetValue(int g, int s);

	String graphObjUnitName(int g);

	double graphObjMin(int g);

	double graphObjMax(int g);

	long decodeDataLog(byte[] record);
}
