package nwk.baseStation.smartrek.snifferComm;

import java.util.HashSet;

/**
 * The nodes whose configuration the handheld is sending back through the mesh pipe (the chat's
 * config sync fills it); their configuration must not be overwritten by the gateway commands the
 * handheld overhears meanwhile.
 */
public class MeshPipeAndroid_ConfigSyncBackendStatic {
	static final HashSet<Integer> sMacsBeingSentBack = new HashSet<Integer>();

	public static synchronized boolean isMacBeingSentBack(int macInt) {
		return sMacsBeingSentBack.contains(macInt);
	}
}
