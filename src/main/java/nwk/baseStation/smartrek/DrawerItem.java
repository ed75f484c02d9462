package nwk.baseStation.smartrek;

/**
 * An entry of a screen's side drawer (the reverse osmosis screen keeps a list of them).
 */
public class DrawerItem {
}
