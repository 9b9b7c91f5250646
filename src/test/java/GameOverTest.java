/*
 * Drives a game to its end through the shared MIDlet and checks what follows: the name box, the
 * alert for a refused name, the saved entry, the high score and the high-score screen. A second
 * game leaves the box with Back, which adds no entry but still raises the high score. The last
 * test calls addEntry directly to check order, ties and the five-entry limit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Jobs 6 and 7: game over, the name box, the top-5 table and the high-score screen. */
public class GameOverTest extends MidletTest {

	/** Plays a new game to its end with the given score: the spawn column fills, then FIRE. */
	static TextBox endGame(int score) throws Exception {
		toMenu();
		midlet.commandAction(midlet.newGameCommand, screen);
		waitFor(() -> screen.gameThread != null);
		screen.score = score;
		// Rows 4 to 13 of column 2 alternate colours 1 and 2, so no three of one colour line up to
		// clear, while the filled cell at row 4 leaves no room for a new piece.
		for (int row = 4; row < 14; row++)
			screen.grid[row][2] = (byte) (1 + row % 2);
		// The game-over flag is set by the game loop; FIRE on the game-over screen then opens the
		// name box.
		waitFor(() -> screen.gameOver);
		press(Canvas.FIRE);
		waitFor(() -> midlet.display.getCurrent() instanceof TextBox);
		return (TextBox) midlet.display.getCurrent();
	}

	@Test
	public void gameOverTakesANameIntoTheTable() throws Exception {
		// Clears the table and the high score so that the 120 below becomes both the first entry
		// and the new best.
		midlet.resetCounters();
		midlet.highScore = 0;
		TextBox box = endGame(120);
		// The name "a-b" is refused: the alert shows string 23 and no high-score screen starts,
		// and the same box is then used for a second try.
		box.setString("a-b");
		midlet.commandAction(midlet.saveInputCommand, box);
		waitFor(() -> midlet.display.getCurrent() instanceof Alert);
		assertEquals(midlet.getString(23), ((Alert) midlet.display.getCurrent()).getString());
		assertNull(screen.highScoreThread);
		// The hyphen is dropped when the name is stored, so "Ann-99" is kept as "Ann99".
		box.setString("Ann-99");
		midlet.commandAction(midlet.saveInputCommand, box);
		waitFor(() -> screen.highScoreThread != null);
		assertEquals(1, midlet.recordCount);
		assertEquals("Ann99", midlet.entryNames[0]);
		assertEquals(120, midlet.entryScores[0]);
		assertEquals(120, midlet.highScore);
		// With the game finished, the first menu entry is New game again rather than Continue.
		assertSame(midlet.newGameCommand, midlet.menuCommands[0]);
		press(Canvas.FIRE);
		waitFor(() -> screen.menuThread != null);
		assertEquals("New game", label(0));

		// Back on the name box adds no entry to the table, yet the score of 300 still becomes the
		// high score.
		box = endGame(300);
		midlet.commandAction(midlet.backInputCommand, box);
		waitFor(() -> screen.highScoreThread != null);
		assertEquals(1, midlet.recordCount);
		assertEquals(300, midlet.highScore);
	}

	@Test
	public void addEntryKeepsTheTopFiveInOrder() throws Exception {
		toMenu();
		midlet.resetCounters();
		// Equal scores keep the order they arrived in, so C's 50 goes below A's 50. Once five
		// entries are held, 5 is below the lowest and is refused, while 55 goes between 60 and 50
		// and pushes D's 10 out.
		midlet.addEntry(50, "A");
		midlet.addEntry(70, "B");
		midlet.addEntry(50, "C");
		midlet.addEntry(10, "D");
		midlet.addEntry(60, "E");
		assertArrayEquals(new String[] { "B", "E", "A", "C", "D" }, midlet.entryNames);
		assertFalse(midlet.addEntry(5, "F"));
		assertTrue(midlet.addEntry(55, "G"));
		assertArrayEquals(new String[] { "B", "E", "G", "A", "C" }, midlet.entryNames);
		assertArrayEquals(new int[] { 70, 60, 55, 50, 50 }, midlet.entryScores);
		assertEquals(5, midlet.recordCount);
	}
}
