package radiostandin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the radio module the base station talks to over Bluetooth (or the USB accessory
 * link): a gateway radio, or a handheld radio. It speaks the base station's framing on two streams
 * (FB lenLo lenHi message, both ways): it keeps the radio's registers (read 03, write 04, config
 * transfer 0B, reset 02, dyn write 0A), sends the end-of-broadcast marker (gateway 26 FF 00,
 * handheld 2A) each cycle, answers each poll frame (0C 00 ...) for a node MAC it holds with that
 * node's reading (2D phase rssi preamble mac data), and as a handheld answers the voltage/GPS
 * exec (0E) with 1E voltage and sends one overheard message per cycle. It carries mesh pipe messages
 * (26 ch ...): it confirms each chat message the host sends (26 00 'C' seq ... -> 26 00 'K' seq 01) and
 * then hands the host the pipe messages of other stations given to pipe(). Readings come from a small
 * text given to load(), one line each:
 *   node a.b.c.d HEX      the node's reply: its preamble byte, then its data bytes
 *   reg BANK ADDR HEX     a register's value (bank and address in hex)
 *   voltage N             handheld supply voltage byte (volts = N * 0.05)
 *   heard HEX             handheld: a message it overhears (2B... node packet, 2C... gateway command)
 */
public class RadioStandIn {
	public final static int RSSI = 200;

	final boolean mHandheld;
	final HashMap<Integer, byte[]> mRegisters = new HashMap<Integer, byte[]>();
	final HashMap<Integer, byte[]> mReadings = new HashMap<Integer, byte[]>();
	final ArrayList<byte[]> mHeard = new ArrayList<byte[]>();
	int mVoltage = 0;
	int mHeardIdx = 0;
	volatile boolean mRunning = false;
	OutputStream mToHost;
	InputStream mFromHost;
	final ArrayList<byte[]> mReceived = new ArrayList<byte[]>();
	final ArrayList<byte[]> mPipeToHost = new ArrayList<byte[]>();

	/** A radio with factory registers: 3 address bytes, this address, everything else 0, dyn 1 phase of 100 slots of 10 ms. */
	public RadioStandIn(boolean handheld, int radioMacInt) {
		mHandheld = handheld;
		setRegister(0, 0x01, new byte[] { 3 });
		byte[] addr = new byte[8];
		for (int i = 0; i < 4; i++) addr[i] = (byte) (radioMacInt >> (8 * i));
		setRegister(0, 0x00, addr);
		for (int a : new int[] { 0x03, 0x04, 0x07, 0x08, 0x0B, 0x10, 0x11 }) setRegister(0, a, new byte[] { 0 });
		setRegister(1, 0x02, new byte[] { 1, 1, 100, 0, 10, 0 });
	}

	public synchronized void setRegister(int bank, int addr, byte[] value) {
		mRegisters.put((bank << 8) | addr, value.clone());
	}

	public synchronized byte[] getRegister(int bank, int addr) {
		return mRegisters.get((bank << 8) | addr).clone();
	}

	static int parseMac(String s) {
		int mac = 0;
		for (String p : s.split("\\.")) mac = (mac << 8) | Integer.parseInt(p);
		return mac;
	}

	static byte[] hex(String s) {
		s = s.replaceAll("[^0-9A-Fa-f]", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Reads readings lines (see the class comment); a node line replaces that node's reading. */
	public synchronized void load(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			String[] f = line.trim().split("\\s+", 4);
			if (f[0].equals("node")) mReadings.put(parseMac(f[1]) & 0xFFFFFF, hex(line.trim().split("\\s+", 3)[2]));
			else if (f[0].equals("reg")) setRegister(Integer.parseInt(f[1], 16), Integer.parseInt(f[2], 16), hex(f[3]));
			else if (f[0].equals("voltage")) mVoltage = Integer.parseInt(f[1]);
			else if (f[0].equals("heard")) mHeard.add(hex(line.trim().split("\\s+", 2)[1]));
		}
	}

	/** Starts answering the host's frames on fromHost; a cycle marker is sent every cycleMsec (0: only on tick()). */
	public void start(InputStream fromHost, OutputStream toHost, final long cycleMsec) {
		mFromHost = fromHost;
		mToHost = toHost;
		mRunning = true;
		new Thread(new Runnable() {
			public void run() {
				DataInputStream in = new DataInputStream(mFromHost);
				try {
					while (mRunning) {
						// a pipe's reader is only woken once a second unless the writer flushes: look often
						if (in.available() == 0) {
							Thread.sleep(2);
							continue;
						}
						if (in.readUnsignedByte() != 0xFB) continue;
						byte[] msg = new byte[in.readUnsignedByte() | (in.readUnsignedByte() << 8)];
						in.readFully(msg);
						handle(msg);
					}
				} catch (IOException | InterruptedException e) {
					mRunning = false;
				}
			}
		}, "RadioStandIn-rx").start();
		if (cycleMsec > 0) {
			new Thread(new Runnable() {
				public void run() {
					while (mRunning) {
						try {
							Thread.sleep(cycleMsec);
						} catch (InterruptedException e) {
							return;
						}
						tick();
					}
				}
			}, "RadioStandIn-cycle").start();
		}
	}

	/** Switched off: the host's stream ends. */
	public void stop() {
		mRunning = false;
		try {
			mToHost.close();
		} catch (IOException e) {
		}
	}

	/** One broadcast cycle: the end marker (and, as a handheld, the next overheard message). */
	public synchronized void tick() {
		if (!mRunning) return;
		send(mHandheld ? new byte[] { 0x2A } : new byte[] { 0x26, (byte) 0xFF, 0x00 });
		if (mHandheld && !mHeard.isEmpty()) send(mHeard.get(mHeardIdx++ % mHeard.size()));
	}

	/** Queues a mesh pipe message (26 ch ...) of another station, handed to the host after its next pipe message. */
	public synchronized void pipe(byte[] msg) {
		mPipeToHost.add(msg.clone());
	}

	/** The messages the host sent so far (each without its FB lenLo lenHi header). */
	public synchronized ArrayList<byte[]> getReceived() {
		return new ArrayList<byte[]>(mReceived);
	}

	synchronized void send(byte[] msg) {
		byte[] frame = new byte[msg.length + 3];
		frame[0] = (byte) 0xFB;
		frame[1] = (byte) msg.length;
		frame[2] = (byte) (msg.length >> 8);
		System.arraycopy(msg, 0, frame, 3, msg.length);
		try {
			mToHost.write(frame);
			mToHost.flush();
		} catch (IOException e) {
			mRunning = false;
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	synchronized void handle(byte[] m) {
		mReceived.add(m);
		int type = m[0] & 0xFF;
		if (type == 0x02) {
			send(new byte[] { 0x12 });
		} else if (type == 0x03 && m.length == 4) {
			send(concat(new byte[] { 0x13, m[1], m[2], m[3] }, getRegister(m[1], m[2] & 0xFF)));
		} else if (type == 0x04 && m.length >= 5) {
			setRegister(m[1], m[2] & 0xFF, new byte[] { m[4] });
			send(new byte[] { 0x14 });
		} else if (type == 0x0B) {
			send(new byte[] { 0x1B });
		} else if (type == 0x0A && m.length == 7) {
			byte[] dyn = new byte[6];
			System.arraycopy(m, 1, dyn, 0, 6);
			setRegister(1, 0x02, dyn);
			send(new byte[] { 0x1A });
		} else if (type == 0x26 && m.length > 3) {
			if (m[2] == 'C') send(new byte[] { 0x26, 0, 'K', m[3], 1 });
			for (byte[] p : mPipeToHost) send(p);
			mPipeToHost.clear();
		} else if (type == 0x0E) {
			send(new byte[] { 0x1E, (byte) mVoltage });
		} else if (type == 0x0C && m.length >= 6 && !mHandheld) {
			boolean multi = (m[2] & 0xFF) == 0x0F;
			int phases = multi ? getRegister(1, 0x02)[0] : 1;
			for (int i = 0; i < phases; i++) {
				int off = 3 + 3 * i;
				int mac = (m[off] & 0xFF) | ((m[off + 1] & 0xFF) << 8) | ((m[off + 2] & 0xFF) << 16);
				byte[] reading = mReadings.get(mac);
				if (reading != null) {
					byte[] head = { 0x2D, (byte) i, (byte) RSSI, reading[0], m[off], m[off + 1], m[off + 2] };
					send(concat(head, java.util.Arrays.copyOfRange(reading, 1, reading.length)));
				}
			}
		}
	}
}
