package nwk.baseStation.smartrek.bluetoothLink;

/**
 * Host to radio commands, each a whole frame: FB lenLo lenHi (len = bytes after these three),
 * then the command type and its payload. The radio answers with the type + 0x10 (reset 02 -> 12,
 * register read 03 -> 13 echoing bank, address and length before the value, register write
 * 04 -> 14, dyn write 0A -> 1A, config transfer 0B -> 1B, local exec 0E -> 1E voltage).
 * Register writes end with the value byte, the dyn write with the 6 dyn bytes, the handheld
 * voltage/GPS exec with the 8 GPS bytes; callers clone and fill them.
 */
public class BtConst {
	private static final byte[] BLUETOOTH_DEFAULT_PIN = {'1', '2', '3', '4'};

	public static byte[] getBluetoothDefaultPin() {
		return (byte[]) BLUETOOTH_DEFAULT_PIN.clone();
	}

	/** A whole frame: FB lenLo lenHi, the type, then the payload (as the gateway commands and the mesh pipe send them). */
	public static byte[] frame(int type, byte[] payload) {
		byte[] cmd = new byte[4 + payload.length];
		cmd[0] = (byte) 0xFB;
		cmd[1] = (byte) (payload.length + 1);
		cmd[2] = (byte) ((payload.length + 1) >> 8);
		cmd[3] = (byte) type;
		System.arraycopy(payload, 0, cmd, 4, payload.length);
		return cmd;
	}

	static byte[] frame(int type, int... payload) {
		byte[] bytes = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) bytes[i] = (byte) payload[i];
		return frame(type, bytes);
	}

	public static final int TYPE_GATEWAYCMD = 0x0C;
	private static final int TYPE_RESET = 0x02, TYPE_READREGISTER = 0x03, TYPE_WRITEREGISTER = 0x04,
			TYPE_WRITEDYN = 0x0A, TYPE_TRANSFERCONFIG = 0x0B, TYPE_LOCALEXEC = 0x0E;

	// register bank, address, length
	private static final int[] REG_ADDRESSLEN = {0x00, 0x01, 0x01}, REG_ADDRESS = {0x00, 0x00, 0x08},
			REG_SLEEPMODE = {0x00, 0x08, 0x01}, REG_NWK = {0x00, 0x03, 0x01}, REG_CHANNEL = {0x00, 0x04, 0x01},
			REG_RFNODETYPE = {0x00, 0x07, 0x01}, REG_PRESETRF = {0x00, 0x0B, 0x01}, REG_SNIFFBCASTIN = {0x00, 0x10, 0x01},
			REG_NOTIFICATIONFLAGSMASK = {0x00, 0x11, 0x01}, REG_DYN = {0x01, 0x02, 0x06};

	static byte[] write(int[] reg) {
		return frame(TYPE_WRITEREGISTER, reg[0], reg[1], reg[2], 0);
	}

	public static final byte[] CMD_RESET = frame(TYPE_RESET);
	public static final byte[] CMD_READREGISTER_ADDRESSLEN = frame(TYPE_READREGISTER, REG_ADDRESSLEN);
	public static final byte[] CMD_READREGISTER_ADDRESS = frame(TYPE_READREGISTER, REG_ADDRESS);
	public static final byte[] CMD_READREGISTER_SLEEPMODE = frame(TYPE_READREGISTER, REG_SLEEPMODE);
	public static final byte[] CMD_READREGISTER_NWK = frame(TYPE_READREGISTER, REG_NWK);
	public static final byte[] CMD_READREGISTER_CHANNEL = frame(TYPE_READREGISTER, REG_CHANNEL);
	public static final byte[] CMD_READREGISTER_RFNODETYPE = frame(TYPE_READREGISTER, REG_RFNODETYPE);
	public static final byte[] CMD_READREGISTER_PRESETRF = frame(TYPE_READREGISTER, REG_PRESETRF);
	public static final byte[] CMD_READREGISTER_SNIFFBCASTIN = frame(TYPE_READREGISTER, REG_SNIFFBCASTIN);
	public static final byte[] CMD_READREGISTER_MODIFYENABLENOTIFICATIONFLAGSMASK = frame(TYPE_READREGISTER, REG_NOTIFICATIONFLAGSMASK);
	public static final byte[] CMD_READREGISTER_DYN = frame(TYPE_READREGISTER, REG_DYN);

	public static final byte[] CMD_WRITEREGISTER_SLEEPMODE = write(REG_SLEEPMODE);
	public static final byte[] CMD_WRITEREGISTER_NWK = write(REG_NWK);
	public static final byte[] CMD_WRITEREGISTER_CHANNEL = write(REG_CHANNEL);
	public static final byte[] CMD_WRITEREGISTER_RFNODETYPE = write(REG_RFNODETYPE);
	public static final byte[] CMD_WRITEREGISTER_PRESETRF = write(REG_PRESETRF);
	public static final byte[] CMD_WRITEREGISTER_SNIFFBCASTIN = write(REG_SNIFFBCASTIN);
	public static final byte[] CMD_WRITEREGISTER_MODIFYENABLENOTIFICATIONFLAGSMASK = write(REG_NOTIFICATIONFLAGSMASK);

	public static final byte[] CMD_TRANSFERCONFIGCOMMAND_TMP2RAM = frame(TYPE_TRANSFERCONFIG, 0x01);
	public static final byte[] CMD_TRANSFERCONFIGCOMMAND_TMP2EEPROM = frame(TYPE_TRANSFERCONFIG, 0x02);
	public static final byte[] CMD_WRITEDYN = frame(TYPE_WRITEDYN, 0, 0, 0, 0, 0, 0);

	public static final byte[] CMD_HANDHELD_VOLTAGEGPS_EXEC = frame(TYPE_LOCALEXEC, 0, 0, 0, 0, 0, 0, 0, 0);
	public static final byte[] CMD_LOCAL_EXEC = frame(TYPE_LOCALEXEC);
}
