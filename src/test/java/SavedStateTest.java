/*
 * Saves state through the shared MIDlet and reads it back with a second LicenseMidlet that only
 * runs initialize on the same record store. The table, counters, flags and settings all share one
 * record. The second test writes records the next start must not accept and checks that it drops
 * the old data, keeps a single record and writes one the start after it can read.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 10 and 15: the saved record and settings come back at the next start. */
public class SavedStateTest extends MidletTest {

	/** A second MIDlet started on the same record store, up to its loaded state. */
	static LicenseMidlet restarted() {
		LicenseMidlet next = new LicenseMidlet();
		next.initialize();
		return next;
	}

	static RecordStore store() throws Exception {
		return RecordStore.openRecordStore("DataHS2002", false);
	}

	@Test
	public void everythingSavedComesBackAfterARestart() throws Exception {
		midlet.resetCounters();
		midlet.addEntry(90, "Bob");
		midlet.addEntry(40, "Eve");
		midlet.highScore = 90;
		midlet.hitCount = 3;
		midlet.remainingTries = 7;
		midlet.dirty = false;
		midlet.userInput = "Eve";
		// The timestamp comes back in whole seconds: 1797082718456 is read as 1797082718000.
		midlet.timestamp = 1797082718456L;
		midlet.unlockFlags[2] = 1;
		midlet.putSetting("sound", "off", true);
		// A binary setting is stored under its number and comes back as the text "ok" under the
		// key "_4".
		midlet.putBinarySetting(4, new byte[] { 'o', 'k' }, true);
		assertEquals(1, store().getNumRecords());

		LicenseMidlet next = restarted();
		assertEquals(2, next.recordCount);
		assertArrayEquals(new String[] { "Bob", "Eve", null, null, null }, next.entryNames);
		assertArrayEquals(new int[] { 90, 40, 0, 0, 0 }, next.entryScores);
		assertEquals(90, next.highScore);
		assertEquals(3, next.hitCount);
		assertEquals(7, next.remainingTries);
		assertFalse(next.dirty);
		assertEquals("Eve", next.userInput);
		assertEquals(1797082718000L, next.timestamp);
		assertEquals(1, next.unlockFlags[2]);
		assertEquals("off", next.settings.get("sound"));
		assertEquals("ok", next.settings.get("_4"));
	}

	@Test
	public void aForeignOrDamagedRecordIsDroppedForAFreshOne() throws Exception {
		for (int damage = 0; damage < 3; damage++) {
			midlet.resetCounters();
			midlet.addEntry(10, "Ann");
			midlet.unlockFlags[1] = 1;
			// Three ways to spoil the record: a different product code, six entries saved but read
			// with a limit of five, and the stored bytes cut short by one.
			if (damage == 0)
				midlet.productCode = "X";
			if (damage == 1) {
				midlet.maxRecords = 6;
				midlet.resetCounters();
				for (int i = 0; i < 6; i++)
					midlet.addEntry(i, "Ann");
			}
			midlet.saveState();
			midlet.productCode = "E";
			midlet.maxRecords = 5;
			if (damage == 2) {
				RecordStore store = store();
				int id = store.enumerateRecords(null, null, false).nextRecordId();
				byte[] record = store.getRecord(id);
				store.setRecord(id, record, 0, record.length - 1);
				store.closeRecordStore();
			}
			LicenseMidlet next = restarted();
			// Each spoiled record gives an empty table and cleared flags, and the store still
			// holds a single record.
			assertEquals(0, next.recordCount);
			assertEquals(0, next.unlockFlags[1]);
			assertEquals(1, store().getNumRecords());
			// The fresh record is whole: the next start keeps what it holds.
			assertEquals(next.timestamp / 1000 * 1000, restarted().timestamp);
		}
	}
}
