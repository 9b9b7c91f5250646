/*
 * Plays the game on the shared canvas, at times stopping its loop and setting fields directly to
 * build exact positions. pieceX and pieceY are in pixels at 8 per cell, so x 16 is column 2 and y
 * 104 is row 13 of the grid. stopGame and placePiece give the test a still board, and showing the
 * game screen again restarts the loop from the fields as set.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 3, 4 and 5: play, the matching rules, back to the menu and Continue. */
public class PlayTest extends MidletTest {

	static void newGame() throws Exception {
		toMenu();
		midlet.commandAction(midlet.newGameCommand, screen);
		// y 32 is row 4, the cell spawnPiece checks for room, so the new piece is in play before
		// the test acts.
		waitFor(() -> screen.gameThread != null && screen.pieceY >= 32);
	}

	static void stopGame() throws Exception {
		Thread game = screen.gameThread;
		midlet.showScreen(LicenseMidlet.SCREEN_MENU);
		// join returns only after the loop thread has ended, so the fields set next are not
		// changed by the loop while the test writes them.
		game.join();
	}

	/** Stops the game loop, sets the piece and starts the loop again, as Continue does. */
	static void placePiece(int x, int y, int key) throws Exception {
		stopGame();
		screen.pieceX = x;
		screen.pieceY = y;
		// The key is handled once the loop runs again; the tests pass -1 where no key should act.
		screen.pendingKey = key;
		screen.dropBudget = 0;
		// With no drop budget and this timer the piece stays where it is set while the test works;
		// setting the timer to 0 later lets it fall and land.
		screen.fallTimer = 5000;
		midlet.showScreen(LicenseMidlet.SCREEN_GAME);
	}

	@Test
	public void piecesFallMoveTurnAndLand() throws Exception {
		newGame();
		assertEquals(0, screen.score);
		assertEquals(1, screen.level);
		byte[] colours = screen.currentPiece.clone();
		press(Canvas.UP);
		waitFor(() -> screen.currentPiece[0] == colours[1]);
		// UP turns the colours: a, b, c becomes b, c, a.
		assertArrayEquals(new byte[] { colours[1], colours[2], colours[0] }, screen.currentPiece);
		press(Canvas.LEFT);
		waitFor(() -> screen.pieceX == 8);
		press(Canvas.RIGHT);
		waitFor(() -> screen.pieceX == 16);
		int y = screen.pieceY;
		// Held DOWN moves the piece two more cells (16 px), or lands it first, which counts one
		// piece in the level.
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		waitFor(() -> screen.pieceY >= y + 16 || screen.piecesInLevel > 0);
		screen.keyReleased(screen.getKeyCode(Canvas.DOWN));

		// A flat piece one row above the floor moves left, and not right into a filled cell.
		newGame();
		// FIRE at x 16, y 64 lays the piece flat; it is then set at x 8, y 96, over columns 1 to 3
		// of row 12, beside the cells filled in column 4.
		placePiece(16, 64, Canvas.FIRE);
		waitFor(() -> screen.flipped);
		placePiece(8, 96, -1);
		screen.grid[12][4] = 5;
		screen.grid[13][4] = 4;
		press(Canvas.LEFT);
		waitFor(() -> screen.pieceX == 0);
		press(Canvas.RIGHT);
		waitFor(() -> screen.pieceX == 8);
		// Column 4 is filled at row 12, so this right press is refused and x stays 8, without
		// ending the game.
		press(Canvas.RIGHT);
		Thread.sleep(100);
		assertEquals(8, screen.pieceX);
		assertNotNull(screen.gameThread);
		byte[] piece = screen.currentPiece.clone();
		screen.fallTimer = 0;
		waitFor(() -> screen.piecesInLevel == 1);
		// The piece lands one row down, on columns 1 to 3 of row 13, with its colours in the same
		// order.
		assertArrayEquals(piece, new byte[] { screen.grid[13][1], screen.grid[13][2], screen.grid[13][3] });

		// On the floor a flat piece does not turn upright; it lands.
		newGame();
		placePiece(16, 64, Canvas.FIRE);
		waitFor(() -> screen.flipped);
		// At x 0 on row 13 FIRE does not turn the piece; it lands across columns 0 to 2, and the
		// product is non-zero only if both end cells are filled.
		placePiece(0, 104, Canvas.FIRE);
		waitFor(() -> screen.piecesInLevel == 1);
		assertNotEquals(0, screen.grid[13][0] * screen.grid[13][2]);
	}

	/**
	 * Each triple in cells is row, column, colour. Combo is set to score / 30 - 1, so 30 gives
	 * combo 0 and 60 gives combo 1; the values used fit a clear scoring 30 × (combo + 1).
	 */
	static void clears(int score, int... cells) {
		screen.score = 0;
		screen.combo = score / 30 - 1;
		for (int i = 0; i < cells.length; i += 3)
			screen.grid[cells[i]][cells[i + 1]] = (byte) cells[i + 2];
		assertTrue(screen.clearLines());
		for (int i = 0; i < cells.length; i += 3)
			assertEquals(0, screen.grid[cells[i]][cells[i + 1]]);
		assertEquals(score, screen.score);
	}

	@Test
	public void threeOfAColourClearDropAndScore() throws Exception {
		newGame();
		stopGame();
		for (byte[] row : screen.grid)
			java.util.Arrays.fill(row, (byte) 0);
		// A row, then a column, then both diagonals, each of one colour. The 60 case runs with
		// combo 1, the value the first clear leaves.
		clears(30, 13, 0, 1, 13, 1, 1, 13, 2, 1);
		assertEquals(1, screen.combo);
		clears(60, 11, 5, 2, 12, 5, 2, 13, 5, 2);
		clears(30, 11, 0, 3, 12, 1, 3, 13, 2, 3);
		clears(30, 13, 0, 4, 12, 1, 4, 11, 2, 4);
		// Colour 6 between two 2s completes the run; below, 2, 6, 3 does not clear and the 6
		// stays.
		clears(30, 13, 3, 2, 13, 4, 6, 13, 5, 2);
		screen.grid[13][0] = 2;
		screen.grid[13][1] = 6;
		screen.grid[13][2] = 3;
		screen.grid[10][4] = 5;
		assertFalse(screen.clearLines());
		assertEquals(6, screen.grid[13][1]);

		// dropBlocks lets the lone block at row 10 fall to row 13 in column 4, and the floor cell
		// in column 0 stays put.
		screen.dropBlocks();
		assertEquals(5, screen.grid[13][4]);
		assertEquals(0, screen.grid[10][4]);
		assertEquals(2, screen.grid[13][0]);

		midlet.showScreen(LicenseMidlet.SCREEN_GAME);
		// With 8 pieces counted in level 1 and combo 3, the loop reaches level 2 with a fall delay
		// of 1100; the piece count starts over and the pending combo is 2.
		screen.piecesInLevel = 8;
		screen.combo = 3;
		screen.lockDelay = 0;
		screen.clearDelay = 1;
		waitFor(() -> screen.level == 2);
		assertEquals(1100, screen.fallDelay);
		assertEquals(0, screen.piecesInLevel);
		assertEquals(2, screen.pendingCombo);

		stopGame();
		screen.gameOver = false;
		// An empty cell at row 4, column 2 lets a new piece come in; a filled one ends the game.
		screen.spawnPiece();
		assertFalse(screen.gameOver);
		screen.grid[4][2] = 1;
		screen.spawnPiece();
		assertTrue(screen.gameOver);
	}

	@Test
	public void backToTheMenuThenContinueResumesTheGame() throws Exception {
		newGame();
		screen.score = 77;
		screen.grid[13][0] = 3;
		// Raw key code -20 leaves the running game for the menu, whose first entry then reads
		// Continue.
		tap(-20);
		waitFor(() -> screen.menuThread != null);
		assertEquals("Continue", label(0));
		byte[] piece = screen.currentPiece.clone();
		int y = screen.pieceY;
		while (screen.selectedIndex != 0)
			press(Canvas.UP);
		press(Canvas.FIRE);
		waitFor(() -> screen.gameThread != null);
		assertFalse("the menu's FIRE does not turn the piece", screen.flipped);
		assertEquals(77, screen.score);
		assertEquals(3, screen.grid[13][0]);
		assertArrayEquals(piece, screen.currentPiece);
		// Continue keeps the same piece, which can only have fallen further in the meantime.
		assertTrue(screen.pieceY >= y);
	}
}
