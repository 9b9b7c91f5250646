/*
 * Checks the screens that share the one canvas: the state after start and the loaded images, menu
 * movement and its wrap, the help scroller, pause and resume, and the error form shown while a
 * save is running. Each test that leaves the menu returns to it, so the next test finds it there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1, 2, 8, 11 and 12: start, menu, help, pause and resume, the startup error form. */
public class ScreensTest extends MidletTest {

	@Test
	public void startReachesTheMenu() throws Exception {
		assertEquals("New game", label(0));
		assertEquals("High scores", label(1));
		assertEquals("Help", label(2));
		assertEquals("Exit", label(3));
		// The canvas takes the 101 x 80 size of the device file, and the title image fills it.
		assertEquals(101, screen.getWidth());
		assertEquals(80, screen.getHeight());
		assertEquals(101, screen.titleImage.getWidth());
		assertEquals(80, screen.titleImage.getHeight());
		assertNotNull(screen.logoImage);
		assertNotNull(screen.pitBackground);
		assertEquals(127, screen.waveTable[64]);
		for (int i = 0; i < 5; i++)
			assertEquals(8, screen.pieceImages[i].getWidth());
		assertEquals(41, screen.previewFrame.getHeight());
		assertNotNull(screen.digitImages[9]);
		assertNotNull(screen.wildcardImages[2]);
		assertNotNull(screen.gameOverImage);
		// Right after start the store already holds one record.
		RecordStore store = RecordStore.openRecordStore("DataHS2002", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void menuMovesWrapsAndRunsTheSelection() throws Exception {
		toMenu();
		while (screen.selectedIndex != 0)
			press(Canvas.DOWN);
		// From the first entry UP wraps to the last, index 3, and DOWN wraps back to 0.
		press(Canvas.UP);
		assertEquals(3, screen.selectedIndex);
		press(Canvas.DOWN);
		assertEquals(0, screen.selectedIndex);
		// Key 8 moves down and key 2 moves up: two 8s reach Help at index 2, and one 2 reaches
		// High scores.
		tap(Canvas.KEY_NUM8);
		tap(Canvas.KEY_NUM8);
		assertEquals(2, screen.selectedIndex);
		tap(Canvas.KEY_NUM2);
		assertSame(midlet.highScoresCommand, screen.selectedCommand);
		press(Canvas.FIRE);
		waitFor(() -> screen.highScoreThread != null && screen.menuThread == null);
		// The high-score screen runs on the same canvas, and FIRE there goes back to the menu.
		assertSame(screen, midlet.display.getCurrent());
		press(Canvas.FIRE);
		waitFor(() -> screen.menuThread != null && screen.highScoreThread == null);
	}

	@Test
	public void helpScrollsAndReturns() throws Exception {
		toMenu();
		while (screen.selectedCommand != midlet.helpCommand)
			press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitFor(() -> screen.helpThread != null);
		assertEquals(0, screen.scrollOffset);
		press(Canvas.DOWN);
		int scrolled = screen.scrollOffset;
		// Each DOWN scrolls by a whole number of 8-pixel steps.
		assertTrue(scrolled > 0 && scrolled % 8 == 0);
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		Thread.sleep(1500);
		screen.keyReleased(screen.getKeyCode(Canvas.DOWN));
		int end = screen.scrollOffset;
		// The help text, the about text and the version make more lines than a few steps.
		assertTrue(end > scrolled + 40);
		// At the end of the text DOWN scrolls no further.
		press(Canvas.DOWN);
		assertEquals(end, screen.scrollOffset);
		screen.keyPressed(screen.getKeyCode(Canvas.UP));
		waitFor(() -> screen.scrollOffset == 0);
		screen.keyReleased(screen.getKeyCode(Canvas.UP));
		press(Canvas.FIRE);
		waitFor(() -> screen.menuThread != null && screen.helpThread == null);
	}

	@Test
	public void pauseThenResumeShowsTheLastScreen() throws Exception {
		midlet.showScreen(LicenseMidlet.SCREEN_HELP);
		waitFor(() -> screen.helpThread != null);
		// Pausing stops the screen threads; starting again brings back the help screen on the same
		// canvas, as currentScreen still records it.
		midlet.pauseApp();
		assertNull(screen.helpThread);
		assertNull(screen.menuThread);
		midlet.startApp();
		waitFor(() -> screen.helpThread != null);
		assertSame(screen, midlet.getMainScreen());
		assertEquals(LicenseMidlet.SCREEN_HELP, midlet.currentScreen);
		// Leaves the menu showing for the next test.
		toMenu();
	}

	@Test
	public void aRunningSaveShowsTheErrorFormInsteadOfTheGame() throws Exception {
		// While a save is marked as running, showStartupStatus returns false and shows a form with
		// title string 14 and text string 26 instead of the game.
		midlet.saving = true;
		try {
			assertFalse(midlet.showStartupStatus(screen));
			waitFor(() -> midlet.display.getCurrent() instanceof Form);
			Form form = (Form) midlet.display.getCurrent();
			assertEquals(midlet.getString(14), form.getTitle());
			assertEquals(midlet.getString(26), ((StringItem) form.get(0)).getText());
		} finally {
			midlet.saving = false;
			toMenu();
		}
	}
}
