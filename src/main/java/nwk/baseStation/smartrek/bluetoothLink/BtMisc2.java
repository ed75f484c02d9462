package nwk.baseStation.smartrek.bluetoothLink;

/** Radio node addresses on air: the three low bytes of the MAC integer, least significant first. */
public class BtMisc2 {
	public static int decodeMac(byte[] buf, int off) {
		return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8) | ((buf[off + 2] & 0xFF) << 16);
	}

	public static void encodeMac(int mac, byte[] buf, int off) {
		buf[off] = (byte) mac;
		buf[off + 1] = (byte) (mac >> 8);
		buf[off + 2] = (byte) (mac >> 16);
	}
}
