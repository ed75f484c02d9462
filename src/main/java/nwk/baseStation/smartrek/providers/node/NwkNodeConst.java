package nwk.baseStation.smartrek.providers.node;

/**
 * Constants shared by the node models: how a raw bit field is read, and the radio properties
 * a node type expects from the radio module that serves it.
 */
public class NwkNodeConst {
	public enum Conversion { UNSIGNED, SIGNED }

	/** Role of a radio module in the mesh; the id is the value of its RF node type register. */
	public enum MeshNodeType {
		ENDNODE(0), ROUTER(1), GATEWAY(2), HANDHELD(3);
		private final int mID;
		MeshNodeType(int id) { mID = id; }
		public int getID() { return mID; }
	}

	/** RF preset register value. */
	public enum PresetRF {
		LONGRANGE(1);
		private final int mID;
		PresetRF(int id) { mID = id; }
		public int getID() { return mID; }
	}

	public enum MeshNodeTransceiver { NONE, DNT }
}
