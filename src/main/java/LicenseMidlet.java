/*
 * Runs a small game as a MIDlet. It loads localised strings, restores one persistent state record
 * and switches between the screens of a shared GameScreen in response to commands. startApp starts
 * a thread that calls startApplication, which in turn calls initialize to load strings, state and
 * the resource archive, then builds the menu commands and shows the title screen. Static members
 * read numbered entries from an indexed archive held in memory, streamed from the JAR, or taken
 * from a record store. At the end of a game, validateAndSave asks for a name in a blocking dialog,
 * inserts the score into the table and saves. The byte layout written by saveState must match,
 * field for field, the order in which loadState reads it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LicenseMidlet extends MIDlet implements Runnable,
		CommandListener {

	public static final int STATE_INIT = 0;

	public String productCode = null;
	public String serialKey;
	public String aboutText = "\n(c) 2002\nSample Games\n\nwww.samplegames.example\n\nVersion: ";
	/**
	 * Record store holding the saved state: saveState creates it if needed, while loadState opens
	 * it without creating it and falls back to a reset when it is absent.
	 */
	private final String recordStoreName = "DataHS2002";

	/**
	 * Persisted as exactly this many raw bytes, and loadState reads back the same count, so
	 * changing the size changes the record layout.
	 */
	public byte[] unlockFlags = new byte[10];
	public Display display;
	public boolean ready = true;
	public boolean fullAccess = true;
	public boolean firstRun = true;
	/**
	 * True from the start of saveState until its new record has been added; showStartupStatus
	 * reports an error while it is set.
	 */
	boolean saving = false;

	/**
	 * Its bytes, cycled over the record, mask every saved state, so a record written under one key
	 * does not decode under another.
	 */
	private String xorKey = "XOR_KEY_PLACEHOLDER";

	public Command exitCommand;

	/**
	 * String name/value pairs written at the end of each saved record and merged back in by
	 * loadState.
	 */
	Hashtable settings = new Hashtable();

	Alert alertBox;

	/**
	 * String table indexed by id; loadStrings doubles its length when an id does not fit.
	 */
	String[] strings = new String[250];

	byte[] cachedBytes;

	// -------------------------------------------------------
	// Resources Reading
	// -------------------------------------------------------

	static Object resourceOwner;
	static String resourcePath;
	static int resourceLength;
	static int resourceType;
	static byte[] resourceBytes;
	/**
	 * Triples of resource id, resource type and record id, used whenever recordStore is non-null.
	 */
	static byte[] resourceIndex;
	static RecordStore recordStore;
	/**
	 * When set, setResourceSource keeps the whole archive in resourceBytes instead of reopening
	 * the resource on each lookup.
	 */
	static boolean cacheEnabled = true;
	/**
	 * Shared by every nextRandom call and seeded from the clock when the class loads.
	 */
	static long randomSeed = System.currentTimeMillis();

	public String userInput;
	/**
	 * Capacity of the score table; resetCounters sizes entryNames and entryScores to it.
	 */
	public int maxRecords = 5;
	public int recordCount;
	/**
	 * Held in milliseconds but stored as whole seconds, so any sub-second part is lost on a save
	 * and load round trip.
	 */
	public long timestamp;
	public String[] entryNames;
	public int[] entryScores;
	public int hitCount;
	public int highScore;
	/**
	 * Count of remaining tries; useTrialCredit refills it to 10 once it reaches zero.
	 */
	int remainingTries;

	public boolean dirty = true;
	public Command okInputCommand, saveInputCommand, backInputCommand;

	private TextBox inputBox;

	/**
	 * Written by handleInputCommand and polled by showInputDialog: 0 while pending, 1 for the
	 * login OK, 2 for save, 3 for back.
	 */
	private int dialogResult;

	public static final int SCREEN_TITLE = 0;
	public static final int SCREEN_MENU = 1;
	public static final int SCREEN_GAME = 2;
	public static final int SCREEN_HELP = 3;
	public static final int SCREEN_HIGH_SCORES = 4;
	public static final int SCREEN_ALT_MENU = 6;

	/**
	 * Remembered so that startApplication can return to this screen when the MIDlet is started
	 * again.
	 */
	int currentScreen;
	int screenState;

	Thread workerThread;
	Thread mainThread;

	public boolean isFree = false;
	public boolean isDemo = false;
	public Command newGameCommand;
	public Command resumeCommand;
	public Command continueCommand;
	public Command highScoresCommand;
	public Command optionsCommand;
	public Command settingsCommand;
	public Command sortCommand;
	public Command nextCommand;
	public Command prevCommand;
	public Command resetCommand;
	public Command helpCommand;
	public Command okCommand;
	public Command buyCommand;
	public Command extraCommand;
	public Command closeCommand;
	public Command[] menuCommands;
	public Command[] altMenuCommands;

	GameScreen mainScreen;
	GameScreen screenCache;

	// -------------------------------------------------------
	// General methods
	// -------------------------------------------------------

	public final boolean isLicensed() {
		// Returning true means showStartupStatus skips its license error branch.
		return true;
	}

	public boolean canUnlock(int slot) {
		// With true, unlockSlot succeeds for every slot inside the flag array.
		return true;
	}

	public boolean supportsLogin() {
		// With false, buildInputForm adds no login command and validateAndSave never takes its
		// login branch.
		return false;
	}

	public final boolean verifyUnlock(int slot) {
		return true;
	}

	public void handleOtherCommand(Command c, Displayable d) {
	}

	public String checkError() {
		// Null means there is no error to report, so callers fall back to their own message.
		return null;
	}

	// -------------------------------------------------------
	// String resource methods
	// -------------------------------------------------------

	public void loadStrings(DataInputStream input) {
		// The stream holds a locale table and then a table of (id, UTF string) pairs. Any read
		// error is swallowed, so the strings loaded up to that point stay in place.
		try {
			String locale = System.getProperty("microedition.locale");
			int count = input.readInt(); // Number of locale entries
			String name;
			int length, i;

			// The body runs before the test, so at least one locale entry is always read. If no
			// name matches the device locale, the last entry read is used.
			for (i = 0;;) {
				name = input.readUTF();
				length = input.readInt();
				++i;
				if ((name.equals(locale)) || i >= count)
					break;
			}

			// Skips length minus 8 per entry read minus 4; for example, a match at the second
			// entry with length 100 skips 100 - 16 - 4 = 80 bytes.
			input.skip(length - i * 8 - 4);
			count = input.readInt(); // Number of string entries

			int id, newLength;
			String oldStrings[];
			for (i = 0; i < count; ++i) {
				id = input.readInt();
				// Doubles the length until the id fits; for example, id 600 grows the array from
				// 250 to 500 to 1000, keeping the existing entries.
				if (id >= strings.length) {
					for (newLength = strings.length; id >= newLength;)
						newLength <<= 1;
					oldStrings = strings;
					strings = new String[newLength];
					System.arraycopy(oldStrings, 0, strings, 0,
							oldStrings.length);
				}
				strings[id] = input.readUTF();
			}
		} catch (Exception e) {
		}
	}

	public String getString(int id) {
		// Returns null for an id that no table entry set, and throws for an id beyond the array.
		return strings[id];
	}

	// -------------------------------------------------------
	// State methods
	// -------------------------------------------------------

	public void initialize() {
		// Strings must be loaded first, because loadState calls buildInputForm, which reads
		// strings 18 to 22 for its labels.
		DataInputStream input = new DataInputStream(getClass()
				.getResourceAsStream("/sr.ini"));
		loadStrings(input);
		try {
			input.close();
		} catch (Exception e) {
		}

		// buildInputForm allocates entryNames, so later starts skip the reload and keep the
		// in-memory state.
		if (entryNames == null)
			loadState();

		setResourceSource(this, "/res.raw");
	}

	public boolean unlockSlot(int slot) {
		// Out-of-range slots fail without touching the flags.
		if (slot >= unlockFlags.length)
			return false;
		if (canUnlock(slot)) {
			unlockFlags[slot] = 1;
			// Slot 0 is set without saving; useTrialCredit saves right after it.
			if (slot > 0)
				saveState();
			return true;
		}
		return false;
	}

	public void putSetting(String name, String value, boolean saveNow) {
		settings.put(name, value);
		if (saveNow)
			saveState();
	}

	public void putBinarySetting(int id, byte[] data, boolean saveNow) {
		// Binary data is turned into a String with the platform default encoding and stored under
		// the key "_" followed by the id.
		putSetting("_" + id, new String(data), saveNow);
	}

	private final void loadState() {
		// bool means the state must be reset and saved afresh; it stays true unless the record
		// passes every check below.
		RecordStore recordstore = null;
		boolean bool = true;

		buildInputForm();

		try {
			// With create set to false, a missing store throws, and the catch treats that as a
			// first run.
			recordstore = RecordStore.openRecordStore(recordStoreName, false);
			RecordEnumeration renum = recordstore.enumerateRecords(null, null,
					false);

			if (renum.numRecords() > 0) {
				byte buffer[] = null;
				// Reads the newest record, the one with the highest id, whatever the enumeration
				// order; saveState appends a new record before deleting older ones, so more than one
				// may exist if a save was cut short.
				int id = 0;
				while (renum.hasNextElement())
					id = Math.max(id, renum.nextRecordId());
				buffer = recordstore.getRecord(id);

				// Undoes the masking applied by saveState; xorWithKey is its own inverse.
				xorWithKey(buffer);
				DataInputStream idatastream = new DataInputStream(
						new ByteArrayInputStream(buffer));

				// The first short holds the total record length; a mismatch means the record is
				// damaged or was masked with another key.
				if (idatastream.readShort() != buffer.length)
					throw new IOException();

				String n = idatastream.readUTF();
				String k = idatastream.readUTF();
				// An empty stored code matches any current code; a non-empty one must equal
				// productCode or serialKey.
				if ((n.length() > 0 && !n.equals(productCode))
						|| (k.length() > 0 && !k.equals(serialKey)))
					throw new IOException();

				// The record is kept only if the device identity property is absent or equals the
				// stored value; any other value leaves bool true and forces the reset.
				String imei1 = idatastream.readUTF();
				String imei2 = System.getProperty("com.siemens.IMEI");
				if (imei2 == null)
					bool = false;
				else if (imei1.equals(imei2))
					bool = false;
				idatastream.readFully(unlockFlags);
				timestamp = idatastream.readInt() * 1000L;
				recordCount = idatastream.readInt();
				highScore = idatastream.readInt();
				hitCount = idatastream.readInt();

				// Entries are written into arrays already sized by resetCounters through
				// buildInputForm.
				for (int i = 0; i < recordCount; i++) {
					entryNames[i] = idatastream.readUTF();
					entryScores[i] = idatastream.readInt();
				}

				dirty = idatastream.readBoolean();
				userInput = idatastream.readUTF();
				remainingTries = idatastream.readInt();

				int settingsCount = idatastream.readInt();
				for (int i = 0; i < settingsCount; ++i) {
					settings.put(idatastream.readUTF(), idatastream.readUTF());
				}
			} else {
				bool = true;
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			try {
				if (recordstore != null) {
					recordstore.closeRecordStore();
				}
			} catch (RecordStoreException recordstoreexception) {
			}
			bool = true;
		}
		// The reset clears only the score entries, the timestamp and the unlock flags; settings
		// and counters that were read stay as they are.
		if (bool) {
			resetCounters();
			for (int i = 0; i < unlockFlags.length; ++i) {
				unlockFlags[i] = 0;
			}
			saveState();
		}
	}

	public void saveState() {
		// Builds the whole record in memory first, so nothing is written to the store if
		// serialising fails.
		RecordStore recordstore = null;

		try {
			saving = true;
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);

			// A two-byte placeholder, filled in below once the total length is known.
			dataoutputstream.writeShort(0);
			dataoutputstream.writeUTF(productCode != null ? productCode : "");
			dataoutputstream.writeUTF(serialKey != null ? serialKey : "");
			String imei = System.getProperty("com.siemens.IMEI");
			dataoutputstream.writeUTF(imei != null ? imei : "");

			dataoutputstream.write(unlockFlags);
			dataoutputstream.writeInt((int) (timestamp / 1000));
			dataoutputstream.writeInt(recordCount);
			dataoutputstream.writeInt(highScore);
			dataoutputstream.writeInt(hitCount);

			for (int i = 0; i < recordCount; ++i) {
				dataoutputstream.writeUTF(entryNames[i]);
				dataoutputstream.writeInt(entryScores[i]);
			}

			dataoutputstream.writeBoolean(dirty);
			dataoutputstream.writeUTF(userInput != null ? userInput : "");
			dataoutputstream.writeInt(remainingTries);

			dataoutputstream.writeInt(settings.size());
			if (!settings.isEmpty()) {
				Enumeration keys = settings.keys();
				Enumeration values = settings.elements();

				while (keys.hasMoreElements()) {
					dataoutputstream.writeUTF((String) keys.nextElement());
					dataoutputstream.writeUTF((String) values.nextElement());
				}
			}

			byte buffer[] = bytearrayoutputstream.toByteArray();
			// Writes the length big-endian into the placeholder; for example, a 300-byte record
			// gets the bytes 0x01 and 0x2C.
			buffer[0] = (byte) (buffer.length >> 8);
			buffer[1] = (byte) (buffer.length & 0xFF);

			xorWithKey(buffer);
			recordstore = RecordStore.openRecordStore(recordStoreName, true);

			// The new record is added before any old one is deleted, so a save cut short still
			// leaves a readable record for loadState.
			int newId = recordstore.addRecord(buffer, 0, buffer.length);
			recordstore.closeRecordStore();
			saving = false;

			recordstore = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration renum = recordstore.enumerateRecords(null, null,
					false);

			int count = recordstore.getNumRecords();
			// Deletes every record but the one just added, whatever the enumeration order;
			// loadState reads the newest record.
			for (int i = 0, id; i < count; ++i) {
				if ((id = renum.nextRecordId()) != newId)
					recordstore.deleteRecord(id);
			}

			recordstore.closeRecordStore();
		} catch (Exception exception) {
			try {
				if (recordstore != null) {
					recordstore.closeRecordStore();
				}
			} catch (RecordStoreException recordstoreexception) {
			}
		}
	}

	private final void xorWithKey(byte data[]) {
		// Each byte is XORed with the key byte at i modulo the key length and with the low 8 bits
		// of i; for example, index 257 also flips bit 0. Applying it twice restores the data.
		byte bytes[] = xorKey.getBytes();

		for (int i = 0; i < data.length; i++) {
			data[i] ^= bytes[i % bytes.length] ^ i;
		}
	}

	boolean useTrialCredit() {
		// At zero, slot 0 is unlocked again and the count refilled to 10; it fails only when the
		// unlock fails.
		if (remainingTries == 0) {
			if (!unlockSlot(0))
				return false;
			remainingTries = 10;
			saveState();
		}
		return true;
	}

	void decrementCredit() {
		// Saves at once, so a spent try survives the MIDlet being stopped.
		--remainingTries;
		saveState();
	}

	// -------------------------------------------------------
	// Management methods
	// -------------------------------------------------------

	public final void setProductCode(String productCode) {
		// Written into each saved record and compared by loadState.
		this.productCode = productCode;
	}

	public final boolean needsAuth() {
		// Always true, so validateAndSave always shows the input dialog.
		return true;
	}

	public void showMessage(String string) {
		// alertBox is created in showStartupStatus, so this must not run before it.
		alertBox.setString(string);
		Display.getDisplay(this).setCurrent(alertBox);
	}

	public boolean showStartupStatus(Canvas canvas) {
		// The checks run in this order: canvas readiness, then licensing, then an unfinished save;
		// only the first error found is shown.
		display = Display.getDisplay(this);
		alertBox = new Alert(getString(25), "", null, null);
		// Timeout in milliseconds, so alerts stay up for a minute unless they are dismissed.
		alertBox.setTimeout(60000);
		String error = null;

		if (!isCanvasReady(canvas))
			error = new StringBuffer().append(getString(15)).append(" ")
					.append(getString(17)).toString();
		else if (!isLicensed()) {
			error = checkError();
			if (error == null)
				error = new StringBuffer().append(getString(16)).append(" ")
						.append(getString(17)).toString();
		} else if (saving)
			error = getString(26);

		// Created even when there is no error, because the main menu reuses it as its last entry.
		exitCommand = new Command(getString(9), Command.CANCEL, 10);

		if (error != null) {
			// An error form is not stacked on top of a Form that is already showing.
			if (!(display.getCurrent() instanceof Form)) {
				Form f = new Form(getString(14));
				f.append(error);
				f.setCommandListener(this);
				f.addCommand(exitCommand);
				display.setCurrent(f);
			}

			return false;
		}

		return true;
	}

	// -------------------------------------------------------
	// Resource Reading static methods
	// -------------------------------------------------------

	public static byte[] readResourceBytes(Object resourceOwner, String name) {
		// The resource begins with an int length followed by that many bytes. Any Throwable,
		// including running out of memory on the allocation, yields null.
		try {
			DataInputStream stream = new DataInputStream(resourceOwner
					.getClass().getResourceAsStream(name));
			int length = stream.readInt();
			// Frees memory before a potentially large allocation.
			System.gc();
			byte data[] = new byte[length];
			stream.readFully(data);
			stream.close();
			return data;
		} catch (Throwable e) {
		}

		return null;
	}

	public static void readResourceInto(Object resourceOwner, String name,
			byte[] dest) {
		DataInputStream stream = new DataInputStream(resourceOwner.getClass()
				.getResourceAsStream(name));
		try {
			// Copies at most dest.length bytes, even when the stored length is larger.
			stream.readFully(dest, 0, Math.min(stream.readInt(), dest.length));
		} catch (Exception e) {
		}
		try {
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Records where the archive comes from and, when caching is on, keeps its bytes after the
	 * length prefix in memory.
	 */
	public static void setResourceSource(Object resourceOwner, String path) {
		releaseResources();
		LicenseMidlet.resourceOwner = resourceOwner;
		LicenseMidlet.resourcePath = path;
		// The archive is read through the owner's class, which sees the MIDlet's resources.
		if (cacheEnabled)
			resourceBytes = readResourceBytes(resourceOwner, path);
	}

	/**
	 * Drops the cached archive and index and closes any resource record store, so a new source
	 * starts from nothing.
	 */
	public static void releaseResources() {
		resourceBytes = null;
		resourceIndex = null;
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		System.gc();
	}

	/**
	 * Returns a stream positioned at the first byte of the resource and sets resourceLength and
	 * resourceType as side effects, or null if the id is not found. The archive starts with a
	 * one-byte entry count followed by 10-byte entries: id, type, int offset and int length.
	 */
	public static InputStream openResourceStream(int id) {
		DataInputStream input = null;
		try {
			if (resourceBytes != null) {
				input = new DataInputStream(new ByteArrayInputStream(
						resourceBytes));
			} else if (recordStore != null) {
				int i = 0;
				// Scans the index triples three bytes at a time; the matching triple gives the
				// type and the record id.
				for (; (0xff & resourceIndex[i]) != id
						&& i < resourceIndex.length; i += 3)
					;
				if (i >= resourceIndex.length) {
					return null;
				}
				resourceType = resourceIndex[i + 1] & 0xff;
				return new DataInputStream(new ByteArrayInputStream(recordStore
						.getRecord(resourceIndex[i + 2] & 0xff)));
			} else {
				input = new DataInputStream(resourceOwner.getClass()
						.getResourceAsStream(resourcePath));
				// Skips the int length prefix, so the stream and the cached bytes both begin at
				// the entry count.
				input.skip(4);
			}

			int n = input.read();
			int i = 0;

			int resId, resType, offset, len;

			do {
				resId = 0xff & input.readByte();
				resType = 0xff & input.readByte();
				offset = input.readInt();
				len = input.readInt();
				i++;
			} while (i < n && id != resId);

			if (id != resId) {
				input.close();
				return null;
			}

			// Skips the remaining entries and then the offset, which counts from the end of the
			// table; for example, with 3 entries, a match at the first and offset 50 skips 20 + 50
			// = 70 bytes.
			input.skip((n - i) * 10 + offset);
			resourceLength = len;
			resourceType = resType;
			return input;
		} catch (Exception e) {
			try {
				input.close();
			} catch (Exception closeError) {
			}
		}
		return null;
	}

	/**
	 * Returns a copy of the resource's bytes. It prefers the record store, then the cached archive
	 * parsed in place, then a streamed read. Errors yield null.
	 */
	public static byte[] loadResourceRecord(int id) {
		try {
			if (recordStore != null) {
				int i = 0;
				for (; (0xff & resourceIndex[i]) != id
						&& i < resourceIndex.length; i += 3)
					;
				if (i >= resourceIndex.length) {
					return null;
				}
				resourceType = resourceIndex[i + 1] & 0xff;
				return recordStore
						.getRecord(resourceIndex[i + 2] & 0xff);
			}

			if (resourceBytes != null) {

				int i, resId, resType, offset, len;

				// The entry count is read as a single byte; the entries start at index 1.
				int n = resourceBytes[0];
				i = 0;

				int j = 1;
				for (;;) {
					resId = 0xff & resourceBytes[j];
					resType = 0xff & resourceBytes[j + 1];
					// Offset and length are big-endian ints, matching what DataInputStream.readInt
					// reads on the stream path.
					offset = (0xff & resourceBytes[j + 2]) << 24
							| (0xff & resourceBytes[j + 3]) << 16
							| (0xff & resourceBytes[j + 4]) << 8
							| (0xff & resourceBytes[j + 5]);
					len = (0xff & resourceBytes[j + 6]) << 24
							| (0xff & resourceBytes[j + 7]) << 16
							| (0xff & resourceBytes[j + 8]) << 8
							| (0xff & resourceBytes[j + 9]);
					j += 10;
					i++;

					if (i >= n || id == resId)
						break;
				}

				if (id != resId) {
					return null;
				}

				resourceType = resType;
				byte data[] = new byte[len];
				// j lies just past the matched entry; for example, with 3 entries and a match at
				// the first, j is 11 and the data starts at 31 plus the offset, right after the
				// 30-byte table.
				System.arraycopy(resourceBytes, j + (n - i) * 10 + offset,
						data, 0, len);
				return data;
			} else {
				// Depends on openResourceStream having set resourceLength; a null stream throws
				// here and ends in the null return.
				DataInputStream din = (DataInputStream) openResourceStream(id);
				byte data[] = new byte[resourceLength];
				din.readFully(data);
				din.close();
				return data;
			}
		} catch (Exception e) {
		}

		return null;
	}

	// -------------------------------------------------------
	// Random int and String reading methods
	// -------------------------------------------------------

	public static int nextRandom(int max) {
		// A linear congruential step modulo 2^32; bits 16 to 31 are then scaled into 0 to max-1,
		// so 32768 with max 10 gives 32768 * 10 / 65536 = 5.
		randomSeed = (1091289595L * randomSeed + 2542161L) & 0xFFFFFFFFL;
		return (int) (((randomSeed >> 16 & 0xFFFF) * max) / 65536L);
	}

	/**
	 * Reads up to CR (13) or end of stream and drops LF (10). A 0 or 1 escapes the next char,
	 * adding 256 for a 1: 1 followed by 0x41 gives 0x141, and 0 followed by 13 puts a literal CR
	 * in the line.
	 */
	public static String readLine(InputStreamReader reader) throws IOException {
		StringBuffer result = new StringBuffer();
		int ch = reader.read();
		while (ch != -1 && ch != 13) {
			if (ch != 10) {
				if (ch == 0 || ch == 1)
					ch = (ch & 1) << 8 | reader.read();
				result.append((char) ch);
			}
			ch = reader.read();
		}

		return result.toString();
	}

	// -------------------------------------------------------
	// Score class methods
	// -------------------------------------------------------

	void buildInputForm() {
		// Input is capped at 12 characters with the email address constraint.
		userInput = "";
		inputBox = new TextBox(getString(18), userInput, 12, TextField.EMAILADDR);

		if (supportsLogin()) {
			okInputCommand = new Command(getString(20), Command.OK, 0);
			inputBox.addCommand(okInputCommand);
		}

		saveInputCommand = new Command(getString(21), Command.OK, 0);
		backInputCommand = new Command(getString(22), Command.BACK, 0);
		inputBox.addCommand(saveInputCommand);
		inputBox.addCommand(backInputCommand);
		inputBox.setCommandListener(this);
		// Also allocates the score arrays that loadState fills in.
		resetCounters();
	}

	public void resetCounters() {
		// Replaces the arrays rather than clearing them, which also applies a changed maxRecords.
		entryNames = new String[maxRecords];
		entryScores = new int[maxRecords];
		recordCount = 0;
		timestamp = System.currentTimeMillis();
	}

	public final boolean updateHighScore(int points) {
		// Only a strictly higher score counts, and it clears dirty.
		if (points > highScore) {
			highScore = points;
			dirty = false;
			return true;
		}
		return false;
	}

	public boolean showInputDialog(Alert alert) {
		// Blocks the calling thread, polling every 250 ms until handleInputCommand sets a result,
		// so commands must arrive on some other thread.
		dialogResult = 0;
		inputBox.setString(userInput != null ? userInput : "");
		if (alert != null)
			display.setCurrent(alert, inputBox);
		else
			display.setCurrent(inputBox);

		for (;;)
			try {
				if (dialogResult != 0)
					break;
				Thread.sleep(250L);
			} catch (Exception exception) {
				return false;
			}

		// True for the login OK (1) or save (2), false for back (3) or an interrupted wait.
		return dialogResult < 3;
	}

	public void handleInputCommand(Command cmd, Displayable disp) {
		if (cmd == okInputCommand || cmd == saveInputCommand) {
			// Keeps only the allowed characters before the length check.
			userInput = filterAlphanumeric(inputBox.getString());

			// Names under 3 characters leave dialogResult at 0, so the waiting dialog keeps
			// polling.
			if (userInput.length() < 3) {
				display
						.setCurrent(new Alert("Info", getString(23), null, null));
			} else {
				if (cmd == saveInputCommand)
					dialogResult = 2;
				else
					dialogResult = 1;
			}
		} else if (cmd == backInputCommand)
			dialogResult = 3;
		else
			handleOtherCommand(cmd, disp);
	}

	private String filterAlphanumeric(String s) {
		// Keeps ASCII digits and letters plus three Latin-1 letters given as octal escapes; every
		// other character is dropped.
		String result = "";
		char ch;
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z'
					|| ch >= 'a' && ch <= 'z' || ch == '\344'
					|| ch == '\366' || ch == '\374')
				result += ch;
		}

		return result;
	}

	public final boolean validateAndSave(int points) {
		// Returns false without adding or saving anything if the dialog is backed out.
		boolean valid = true;
		updateHighScore(points);

		if (needsAuth() && !showInputDialog(null))
			return false;

		String error = checkError();
		// Each completed dialog adds the score under the entered name, whether login follows or
		// not.
		addEntry(points, userInput);

		// Only the login command takes this path. It spends a try only after verifyUnlock succeeds
		// with no error; otherwise it shows a message.
		if (supportsLogin() && dialogResult == 1) {
			if (!useTrialCredit())
				return false;
			valid = verifyUnlock(points);
			error = checkError();

			if (error == null) {
				if (valid) {
					dirty = true;
					decrementCredit();
				} else {
					error = getString(24);
				}
			}

			if (error != null)
				showMessage(error);
		} else
			valid = true;

		// Saves on both paths, so the new entry and high score are kept.
		saveState();

		return valid;
	}

	public boolean addEntry(int points, String name) {
		// Finds the first entry with a lower score, so ties go after existing equal scores.
		int index;
		for (index = 0; index < recordCount; ++index) {
			if (points > entryScores[index])
				break;
		}

		// A full table whose entries all score at least as much rejects the new score.
		if (index == maxRecords)
			return false;

		if (recordCount < maxRecords)
			recordCount++;

		// Shifts lower entries down by one; for example, inserting 60 into [90, 70, 50] gives
		// index 2 and [90, 70, 60, 50]. When the table is full, the last entry drops off.
		for (int i = recordCount - 1; i > index; --i) {
			entryNames[i] = entryNames[i - 1];
			entryScores[i] = entryScores[i - 1];
		}

		entryScores[index] = points;
		entryNames[index] = name;
		return true;
	}

	public boolean isCanvasReady(Canvas canvas) {
		return true;
	}

	public GameScreen getMainScreen() {
		return mainScreen;
	}

	public void showMainMenu() {
		// Restores New Game as the first menu entry, after showScreen put Resume there during
		// play.
		menuCommands[0] = newGameCommand;
		validateAndSave(mainScreen.getScore());
		showScreen(SCREEN_HIGH_SCORES);
	}

	public void showScreen(int screen) {
		GameScreen gameScreen = getMainScreen();
		// Stops the running screen thread before another one starts; screen values without a case
		// below only do this and record the screen.
		gameScreen.stopThreads();

		currentScreen = screen;

		switch (screen) {
		case SCREEN_TITLE:
			display.setCurrent(mainScreen);
			mainScreen.loadTitle();
			break;
		case SCREEN_MENU:
			mainScreen.setCommands(menuCommands);
			mainScreen.startMenuThread();
			display.setCurrent(mainScreen);
			break;
		case SCREEN_GAME:
			// While a game is in progress, the menu's first entry resumes it instead of starting a
			// new one.
			menuCommands[0] = resumeCommand;
			display.setCurrent(gameScreen);
			gameScreen.startGameThread();
			break;
		case SCREEN_HELP:
			display.setCurrent(mainScreen);
			mainScreen.startHelpThread();
			break;
		case SCREEN_HIGH_SCORES:
			display.setCurrent(mainScreen);
			mainScreen.startHighScoreThread();
			break;
		case SCREEN_ALT_MENU:
			mainScreen.setCommands(altMenuCommands);
			display.setCurrent(mainScreen);
			mainScreen.startMenuThread();
			break;
		}
	}

	public void startWorker() {
		// This thread takes the other branch of run, loading assets and then showing the menu.
		workerThread = new Thread(this);
		workerThread.start();
	}

	public void run() {
		// The same run method serves two threads: the one from startApp starts the application,
		// any other initialises and shows the menu.
		if (Thread.currentThread() == mainThread) {
			startApplication();
		} else {
			mainScreen.loadAssets();
			showScreen(SCREEN_MENU);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Navigation commands pick a screen; every command, exit included, is then also passed to
		// handleInputCommand.
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (c == newGameCommand || c == continueCommand) {
			mainScreen.resetGame();
			showScreen(SCREEN_GAME);
		} else if (c == resumeCommand) {
			showScreen(SCREEN_GAME);
		} else if (c == okCommand || c == closeCommand) {
			showScreen(SCREEN_MENU);
		} else if (c == buyCommand) {
			showScreen(SCREEN_ALT_MENU);
		} else if (c == highScoresCommand) {
			showScreen(SCREEN_HIGH_SCORES);
		} else if (c == helpCommand) {
			showScreen(SCREEN_HELP);
		}

		handleInputCommand(c, d);
	}

	public void startApp() {
		// A new thread on each start keeps startup work off the thread that calls startApp.
		mainThread = new Thread(this);
		mainThread.start();
	}

	public void startApplication() {
		// Runs again on each restart: strings are reloaded, while the state is loaded only once.
		initialize();

		// On a restart after a pause, return to the last screen instead of rebuilding the
		// commands.
		if (mainScreen != null) {
			showScreen(currentScreen);
			return;
		}

		// The screen is created once and reused through screenCache.
		mainScreen = getOrCreateMainScreen();
		if (!showStartupStatus(mainScreen))
			return;

		newGameCommand = new Command(getString(31), Command.SCREEN, 0);
		continueCommand = new Command(getString(13), Command.SCREEN, 0);
		resumeCommand = new Command(getString(0), Command.SCREEN, 0);
		highScoresCommand = new Command(getString(1), Command.SCREEN, 0);
		buyCommand = new Command(getString(11), Command.OK, 0);
		helpCommand = new Command(getString(2), Command.SCREEN, 0);
		okCommand = new Command("OK", Command.OK, 0);
		closeCommand = new Command(getString(12), Command.OK, 0);

		int posCount = 0;

		optionsCommand = new Command(getString(3), Command.SCREEN, 3);
		settingsCommand = new Command(getString(4), Command.SCREEN, 2);
		sortCommand = new Command(getString(5), Command.SCREEN, 5);
		nextCommand = new Command(getString(6), Command.SCREEN, 4);
		prevCommand = new Command(getString(7), Command.SCREEN, 7);
		resetCommand = new Command(getString(8), Command.SCREEN, 6);

		// The demo drops the high-score entry, so it gives [new game, help, exit] and the full
		// menu has four entries.
		menuCommands = new Command[isDemo ? 3 : 4];
		// The free mode opens with Continue instead of New Game.
		menuCommands[posCount++] = isFree ? continueCommand : newGameCommand;

		if (!isDemo)
			menuCommands[posCount++] = highScoresCommand;

		menuCommands[posCount++] = helpCommand;
		menuCommands[posCount++] = exitCommand;

		showScreen(SCREEN_TITLE);
	}

	public void destroyApp(boolean unconditional) {
		// Stops the screen's threads; pauseApp calls this too, and startApp later restarts through
		// startApplication.
		if (mainScreen != null)
			mainScreen.stopThreads();
		if (getMainScreen() != null)
			getMainScreen().stopThreads();
	}

	public void pauseApp() {
		destroyApp(false);
	}

	public GameScreen getOrCreateMainScreen() {
		// Creates the screen on the first call only, then returns the same instance.
		if (screenCache == null)
			screenCache = new GameScreen(this);
		return screenCache;
	}

	// -------------------------------------------------------
	// Initialization
	// -------------------------------------------------------

	public LicenseMidlet() {
		// These codes go into each saved record, and loadState rejects a record whose non-empty
		// codes differ.
		setProductCode("E");
		serialKey = "A";
	}

}
