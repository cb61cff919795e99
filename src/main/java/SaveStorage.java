/*
 * Keeps the game's settings and progress in static fields, packs them into a fixed byte layout and
 * stores that buffer as the only record of an MIDP record store, writing defaults when no usable
 * record exists. loadState reads the record and unpacks it into the fields, and saveState packs
 * the fields and rewrites the record. Instance methods read bundled resources named with a ".png"
 * suffix, can XOR them with a rising key, and turn them into text split by '=' characters.
 * Separate helpers encode and decode a simple run-length format.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStorage {
	public static SaveStorage instance;
	/**
	 * Holds the packed state; packState and unpackState use its first 10 bytes, so bufferSize must
	 * be at least 10.
	 */
	static byte[] stateBuffer;
	static byte[] spareBuffer;
	static byte format = ZombieDefenseCanvas.reservedByte;
	static int textLength = ZombieDefenseCanvas.dataSize;
	static int bufferSize = ZombieDefenseCanvas.bufferLimit;
	private static String storeName = ZombieDefenseCanvas.storeName;
	static int unlockedSlot = 1;
	static boolean soundOn = true;
	static boolean vibroOn = true;
	static boolean lightOn = true;
	static int slot = 1;
	static int savedSlot = 0;
	static int sectorSaved = 0;

	static {
		SaveStorage.stateBuffer = new byte[SaveStorage.bufferSize];
		SaveStorage.spareBuffer = new byte[SaveStorage.bufferSize];
	}

	private static final void resetState() {
		SaveStorage.unlockedSlot = 1;
		SaveStorage.soundOn = true;
		SaveStorage.vibroOn = true;
		SaveStorage.lightOn = true;
		SaveStorage.slot = 1;
		ZombieDefenseCanvas.completionFlag = 0;
		ZombieDefenseCanvas.zombieKills = 0;
		SaveStorage.sectorSaved = 0;
		SaveStorage.savedSlot = 0;
	}

	/**
	 * Reads record 1 into data only when the store holds exactly one record. Any other count, or
	 * any exception, resets the fields to defaults, packs them into the same array and writes it
	 * back, so the caller always gets a filled buffer.
	 */
	static final byte[] loadRecord(final String s, byte[] data) {
		boolean loaded = false;
		try {
			final RecordStore open = RecordStore.openRecordStore(s, true);
			if (open.getNumRecords() == 1) {
				open.getRecord(1, data, 0);
				loaded = true;
			}
			open.closeRecordStore();
		} catch (Exception ex) {
		}
		// nothing stored yet: write the defaults
		if (!loaded) {
			resetState();
			data = packState(data);
			saveRecord(s, data);
		}
		return data;
	}

	/**
	 * A store that already holds one record is deleted and reopened, so the new record again gets
	 * id 1, which loadRecord reads. If opening fails, store stays null and the close in the
	 * handler throws, which the inner catch swallows.
	 */
	private static final void saveRecord(final String s, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(s, true);
			if (store.getNumRecords() == 1) {
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(s);
				}
				store = RecordStore.openRecordStore(s, true);
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
		store = null;
	}

	/**
	 * A non-negative byte followed by a count byte expands to count copies, and a negative byte
	 * stands for one copy of its negation; for example {0,1,-9,4,3} decodes to {0,9,4,4,4}. A
	 * value with no count byte after it ends decoding, and output must fit in 4096 bytes.
	 */
	public static byte[] rleDecode(final byte[] data) {
		final int length = data.length;
		final byte[] buffer = new byte[4096];
		int out = 0;
		int i = 0;
		int end = 0;
		while (i < length) {
			byte value = data[i];
			byte count;
			if (value >= 0) {
				++i;
				if (i >= length) {
					break;
				}
				count = data[i];
				++i;
			} else {
				value = (byte) -value;
				++i;
				count = 1;
			}
			end = out + count;
			while (out < end) {
				buffer[out] = value;
				++out;
			}
		}
		final byte[] result = new byte[end];
		for (int j = 0; j < end; ++j) {
			result[j] = buffer[j];
		}
		return result;
	}

	static final void loadState() {
		SaveStorage.stateBuffer = loadRecord(SaveStorage.storeName, SaveStorage.stateBuffer);
		SaveStorage.stateBuffer = unpackState(SaveStorage.stateBuffer);
	}

	static final void saveState() {
		SaveStorage.stateBuffer = packState(SaveStorage.stateBuffer);
		saveRecord(SaveStorage.storeName, SaveStorage.stateBuffer);
	}

	public final void pause() {
	}

	// Frees memory before a saved sector is rebuilt; the saved data stays as it is.
	static final void releaseResources() {
		System.gc();
	}

	/**
	 * Returns a size-byte array whether or not the resource exists; reading stops when the array
	 * is full or the stream ends, and any byte not read stays zero.
	 */
	public final byte[] readResource(final String s, final int size) {
		final byte[] data = new byte[size];
		int offset = 0;
		try {
			final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + s + ".png");
			if (resourceAsStream == null) {
				return data;
			}
			final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
			int read = 0;
			do {
				read = dataInputStream.read(data, offset, data.length - offset);
				offset += read;
			} while (read != -1 && offset < data.length);
			dataInputStream.close();
			return data;
		} catch (Exception ex) {
			return data;
		}
	}

	/**
	 * The key byte rises by one after each byte and wraps at 8 bits, so key 3 XORs the bytes with
	 * 3, 4, 5 and so on.
	 */
	protected final byte[] readXorResource(final String s, final int size, int key) {
		final byte[] resource = this.readResource(s, size);
		byte b = (byte) key;
		for (int i = 0; i < size; ++i) {
			resource[i] ^= b;
			++b;
		}
		return resource;
	}

	// Text after the n-th '=' up to the next '=' (or the end of the text)
	public final String getValue(final String s, final int n) {
		String substring = null;
		final String text = this.readText(s);
		final int length = text.length();
		int count = 0;
		int start = -1;
		int end = -1;
		if (n == 0) {
			start = 0;
		}
		int i = 0;
		while (i < length) {
			// count counts every '='; once it reaches n, the first such '=' sets start and the
			// next sets end. For "a=b=c", n 0 gives "a" (start is preset), n 1 gives "b", and n 2
			// gives "c" because end falls back to the text length.
			if (text.substring(i, i + 1).charAt(0) == '=' && ++count >= n) {
				if (start < 0) {
					start = i + 1;
				} else if (end < 0) {
					end = i;
				}
			}
			++i;
		}
		if (start >= 0 && end < 0) {
			end = i;
		}
		// No match, or an empty value at the very start, leaves the result null.
		if (start >= 0 && end > 0) {
			substring = text.substring(start, end);
		}
		return substring;
	}

	public final String readText(final String s) {
		String string = "";
		int i = 0;
		final byte[] resource = this.readResource(s, SaveStorage.textLength);
		while (i < SaveStorage.textLength) {
			int c = resource[i];
			// Makes the byte unsigned (0..255) so the zero end marker and the Cyrillic range test
			// work.
			if (c < 0) {
				c += 256;
			}
			if (c == 0) {
				break;
			}
			// single-byte 0xC0..0xFF maps onto Cyrillic U+0410..U+044F
			if (c >= 192 && c <= 255) {
				c += 848;
			}
			// Every byte after the two-byte header is appended as one char until a zero byte or
			// textLength.
			if (i != 0) {
				string += (char) c;
				++i;
				continue;
			}
			// text must start with "_^" or "_&"
			if (c != 95) {
				break;
			}
			if (resource[1] == 94) {
				i = 2;
				continue;
			}
			if (resource[1] != 38) {
				break;
			}
			i = 2;
		}
		return string;
	}

	// Run-length encoding; negative bytes are clamped to zero first
	public static byte[] rleEncode(final byte[] data) {
		final int length = data.length;
		int i = 0;
		while (i < length) {
			if (data[i] < 0) {
				data[i] = 0;
			}
			++i;
		}
		// Worst case is two output bytes per input byte, when every run is a zero or has length
		// two or more.
		final byte[] buffer = new byte[length + length + 7];
		int out = 0;
		int runEnd = 0;
		for (int runStart = 0; runStart < length && runEnd < length; runStart = runEnd) {
			final byte value = data[runStart];
			// Runs are capped at 126 so the count always fits in a positive byte.
			while (runEnd < length && runEnd - runStart < 126 && value == data[runEnd]) {
				++runEnd;
			}
			// A lone non-zero byte is written negated in one byte; zero cannot be told apart by
			// negation, so it always takes a value and count pair. For example {0,9,4,4,4} encodes
			// to {0,1,-9,4,3}.
			if (runEnd - runStart <= 1 && value != 0) {
				buffer[out] = (byte) -value;
				++out;
			} else {
				buffer[out] = value;
				++out;
				buffer[out] = (byte) (runEnd - runStart);
				++out;
			}
		}
		final byte[] result = new byte[out];
		for (int j = 0; j < out; ++j) {
			result[j] = buffer[j];
		}
		return result;
	}

	private static final byte[] unpackState(final byte[] data) {
		// Byte layout: 0 unlocked slot, 1..3 flags, 4 slot, 5 completion flag, 6..7 kill count, 8 saved
		// sector, 9 saved slot; packState must write the same order.
		SaveStorage.unlockedSlot = data[0];
		SaveStorage.soundOn = (data[1] > 0);
		SaveStorage.vibroOn = (data[2] > 0);
		SaveStorage.lightOn = (data[3] > 0);
		SaveStorage.slot = data[4];
		ZombieDefenseCanvas.completionFlag = data[5];
		ZombieDefenseCanvas.zombieKills = ZombieDefenseCanvas.readShort(data[6], data[7]);
		SaveStorage.sectorSaved = data[8];
		SaveStorage.savedSlot = data[9];
		return data;
	}

	/**
	 * Stops all tracks and drops the shared instance; init must run again before the instance is
	 * used.
	 */
	public static final void shutdown() {
		ZombieDefenseCanvas.stopAllTracks();
		SaveStorage.instance = null;
	}

	public static final void init() {
		SaveStorage.instance = new SaveStorage();
	}

	/**
	 * Flags are stored as 1 or 0, and the int fields are cut to one byte each, so only values from
	 * -128 to 127 survive a round trip.
	 */
	private static final byte[] packState(final byte[] data) {
		data[0] = (byte) SaveStorage.unlockedSlot;
		data[1] = 0;
		if (SaveStorage.soundOn) {
			data[1] = 1;
		}
		data[2] = 0;
		if (SaveStorage.vibroOn) {
			data[2] = 1;
		}
		data[3] = 0;
		if (SaveStorage.lightOn) {
			data[3] = 1;
		}
		data[4] = (byte) SaveStorage.slot;
		data[5] = ZombieDefenseCanvas.completionFlag;
		final byte[] shortToBytes = ZombieDefenseCanvas.shortToBytes(ZombieDefenseCanvas.zombieKills);
		data[6] = shortToBytes[0];
		data[7] = shortToBytes[1];
		data[8] = (byte) SaveStorage.sectorSaved;
		data[9] = (byte) SaveStorage.savedSlot;
		return data;
	}

	public final void onResume() {
	}
}
