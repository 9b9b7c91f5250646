/*
 * Runs one of four loops on its own thread: a falling-block puzzle game, a command menu, a
 * high-score list and scrolling help. The file also holds a GIF decoder and image loaders. Each
 * start method stores its new thread in a field, and run() picks the loop by comparing the current
 * thread with those fields; a loop ends once its field no longer holds it, so stopThreads() or a
 * later start stops it. keyPressed writes pendingKey, which the running loop reads and resets to
 * -1. Loops draw into screenImage through screenGraphics, often over a static backBuffer, then
 * call repaint and serviceRepaints so paint only copies screenImage out; loadTitle must run before
 * loadAssets, which takes its sizes and graphics from screenImage.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {
    public static LicenseMidlet host;
    /**
     * Entry n has the low n bits set, so readCode can mask a code of any width from 0 to 12 bits;
     * 12 is also the width cap in decodeGif.
     */
    final static int BIT_MASKS[] = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095 };
    /**
     * These setters write into row 0 of the given array: slots 0 and 1 take x and y, slot 2 an
     * index and slot 3 a 0 or 1 flag; the short casts keep only the low 16 bits.
     */
    public void setFlag(short mask[][], boolean on) { mask[0][3] = (short)(on ? 1 : 0); }
    public void setPosition(short coord[][], int x, int y) { coord[0][0] = (short) x; coord[0][1] = (short) y; }
    public void setIndex(short mask[][], int idx) { mask[0][2] = (short) idx; }
    /** Returns next LZW code from the input stream. **/
    static int readCode(InputStream in)
	throws IOException {
	// Bits are taken least significant first: b_blockBits holds the current byte and b_bitPos
	// counts how many of its high bits are still unread. When none are left the next byte is
	// fetched, first reading a new sub-block (a length byte, then that many bytes) into b_block
	// once the old one's b_blockSize bytes are used up.
	if (b_bitPos == 0) {
	    if (b_blockSize <= 0) {
		b_blockIdx = 0;
		b_blockSize = in.read();
		if (b_blockSize > 0) {
		    int idx = 0;
		    while (idx < b_blockSize) { b_block[idx++] = (byte)in.read(); }
		}
	    }
	    b_blockBits = b_block[b_blockIdx++] & 255;
	    b_bitPos = 8;
	    b_blockSize--;
	}
	// Example with 3-bit codes over bytes 0xB5 then 0x01: the first call loads 0xB5 and returns
	// 0xB5 & 7 = 5, leaving 5 bits; the second gets 0xB5 >> 3 = 0x16, returns 6 and leaves 2; the
	// third has only the value 2, so the loop ORs in 0x01 << 2 and returns 6, leaving 7 bits.
	b_codeBits = b_blockBits >> 8 - b_bitPos;
	while (b_codeSize > b_bitPos) {
	    if (b_blockSize <= 0) {
		b_blockIdx = 0;
		b_blockSize = in.read();
		if (b_blockSize > 0) {
		    int idx = 0;
		    while (idx < b_blockSize) { b_block[idx++] = (byte)in.read(); }
		}
	    }
	    b_blockBits = b_block[b_blockIdx++] & 255;
	    // Each further byte lands above the bits already gathered; at most two are needed even for
	    // a 12-bit code.
	    b_codeBits |= b_blockBits << b_bitPos;
	    b_bitPos += 8;
	    b_blockSize--;
	}
	// Leftover bits need no storing, since the next call re-reads them as the high bits of
	// b_blockBits using b_bitPos.
	b_bitPos -= b_codeSize;
	return b_codeBits & BIT_MASKS[b_codeSize];
    }
    /** Helper method for loading a GIF file. **/
    static int readShort(InputStream in) throws IOException { return (in.read() | in.read() << 8); }
    /**
     * Decoder state shared by decodeGif and readCode; being static, it is common to all callers
     * and carried from one call to the next. A sub-block's length byte allows at most 255 bytes.
     */
    static byte b_block[] = new byte[257], b_pixelStack[], b_suffix[]; // * gif Loader *;
    static short b_prefix[]; // * gif Loader *;
    /**
     * b_blockSize counts unread bytes left in b_block and b_blockIdx is the next one to take;
     * b_codeBits is the code being assembled and b_codeSize its width.
     */
    static int b_bitPos, b_codeBits, b_codeSize, b_blockSize, b_blockIdx, b_blockBits;
    static int b_nextCode, b_maxCode, b_clearCode, b_endCode, b_firstCode; // * gif loader *
    /** Creates an image from a stored resource record. */
    public static Image loadImage(int recordId) {
	byte bytes[] = LicenseMidlet.loadResourceRecord(recordId);
	// The whole record is handed to the platform, so it must hold one complete image file in a
	// format createImage decodes.
	return Image.createImage(bytes, 0, bytes.length);
    }
    /**
     * Any failure, including a missing resource, gives null instead of an exception, so callers
     * must accept a null image.
     */
    public static Image loadImageOrNull(Object unused, String fileName) {
	Image result = null;
	try { result = Image.createImage(fileName); } catch (Exception ex) {}
	return result;
    }
    /**
     * Loads an image stored as a GIF file. The result is returned
     * as a 16-bit image where the top 4 bits correspond to the red value,
     * the next four bits correspond to the green value, and the last
     * four bits correspond to the blue value. As well, the first
     * three values in the image array correspond to the width and height
     * of the image, and whether the image should use chroma masking -
     * respectively.
     * @param in a valid GIF87a or GIF89a file.
     * @return null if the image couldn't be loaded, otherwise the function returns the image data.
     * @throws Throwable if reading from the stream fails.
     */
    public static short[] decodeGif(InputStream in)
	throws Throwable
    {
	byte blk[] = new byte[12]; // * gif *
	in.read(blk, 0, 6); // * GIF87a or GIF89a *
	in.read(blk, 0, 7); // * logical screen descriptor *
	// Byte 4 of the logical screen descriptor is its packed field; its low 3 bits n give 2 << n
	// colour entries, so n = 7 gives 256.
	short clut[] = new short[2 << (blk[4] & 7)]; // * global color table *
	int idx;
	// Each RGB triple keeps the top 4 bits of each channel, packed as 0x0RGB: (255, 128, 16)
	// becomes 0x0F81.
	for(idx = 0; idx < clut.length; idx++)
	    clut[idx] = (short)(0x00000000 | ((in.read() >> 4) << 8) | ((in.read() >> 4) << 4) | (in.read() >> 4));
	boolean chroma = false;
	// * check block type *
	if (in.read() == 0x21) {
	    // After an extension introducer the 12 bytes are read as a graphic control extension
	    // (label, size, flags, delay, transparent index, terminator) followed by the image
	    // separator and the image's left and top, so blk[2] bit 0 is the transparency flag and
	    // blk[5] the transparent index.
	    in.read(blk, 0, 12);
	    // 0xf000 sets only the top nibble, which no 0x0RGB entry above can have, so the masked
	    // colour stays distinct.
	    if ((chroma = ((blk[2] & 0x00000001) > 0)))
		clut[blk[5] & 255] = (short)0xf000;
	} else in.read(blk, 0, 4);
	// The output holds a 3-value header plus one short per pixel, so a 10 by 4 image needs 43
	// entries.
	int width = readShort(in), height = readShort(in);
	short data[] = new short[3 + width * height];
	data[0] = (short)width;
	data[1] = (short)height;
	data[2] = (short)(chroma ? 1 : 0);
	idx = 3;
	// Skips the image descriptor's packed byte; pixels are looked up in the global table.
	in.read(blk, 1, 1);
	int codeSize = in.read();
	// Only minimum code sizes 2 to 9 are decoded; others return null before any decoder state is
	// touched.
	if (codeSize < 2 || codeSize > 9) return null;
	int tableSize = 4096;
	// Allocated once with 4097 slots and reused; 4096 is the most codes a 12-bit width can name.
	if (b_pixelStack == null) {
	    b_pixelStack = new byte[tableSize+1];
	    b_suffix = new byte[tableSize+1];
	    b_prefix = new short[tableSize+1];
	}
	// Example with minimum size 2: codes start 3 bits wide, clear is 4, end is 5, the first table
	// code is 6, and the width grows when the next free code reaches 8.
	b_codeSize = codeSize+1;
	b_maxCode = (1 << b_codeSize);
	b_clearCode = 1 << codeSize;
	b_endCode = b_clearCode+1;
	b_firstCode = b_endCode+1;
	b_nextCode = b_firstCode;
	// Zeroing both counters makes the first readCode call fetch a fresh sub-block.
	b_bitPos = b_blockSize = 0;
	int firstByte = 0, stackPtr = 0, code;
	int oldcode = 0;
	// Each code's string is pushed on b_pixelStack back to front and then popped into data, so
	// pixels come out in stream order.
	while ((code = readCode(in)) != b_endCode) {
	    // A clear code resets width and table, skips repeated clears and emits the next code as a
	    // single root pixel, treating a code outside the table as 0.
	    if (code == b_clearCode) {
		b_codeSize = codeSize+1;
		b_nextCode = b_firstCode;
		b_maxCode = (1 << b_codeSize);
		while ((code = readCode(in)) == b_clearCode)
		    ;
		if (code == b_endCode) break;
		if (code >= b_nextCode)
		    code = 0;
		firstByte = code;
		oldcode = code;
		data[idx++] = clut[code];
		continue;
	    }
	    int curcode = code;
	    // This code is not in the table yet. Its string is the previous string plus that string's
	    // first byte, held in firstByte.
	    if (curcode >= b_nextCode) {
		curcode = oldcode;
		b_pixelStack[stackPtr++] = (byte)firstByte;
	    }
	    // Follow the prefix chain, pushing each suffix, until a root code below b_firstCode is
	    // left; that root is the string's first pixel.
	    while (curcode >= b_firstCode) {
		b_pixelStack[stackPtr++] = b_suffix[curcode];
		curcode = b_prefix[curcode];
	    }
	    b_pixelStack[stackPtr++] = (byte)curcode;
	    // The new entry is the previous string plus this string's first pixel. Once the table is
	    // full no entry is added, and oldcode and firstByte keep their values.
	    if (b_nextCode < b_maxCode) {
		firstByte = curcode;
		b_suffix[b_nextCode] = (byte)firstByte;
		b_prefix[b_nextCode++] = (short)oldcode;
		oldcode = code;
	    }
	    // Width grows by one bit each time the table reaches its limit, stopping at 12 bits with
	    // the limit at 4096.
	    if (b_nextCode >= b_maxCode && b_codeSize < 12) { b_maxCode <<= 1; b_codeSize++; }
	    while (stackPtr > 0) data[idx++] = clut[b_pixelStack[--stackPtr] & 255];
	}
	in.close();
	return data;
    }
    int previewX = 79, previewY = 5;
    public void setHost(LicenseMidlet midlet) { host = midlet; }
    public int getScore() { return score; }
    /**
     * Storing the thread before start() lets run() match it; overwriting the field of an older
     * thread ends that older loop at its next check.
     */
    public void startGameThread() { (gameThread = new Thread(this)).start(); }
    /**
     * The menu loop sees commandsChanged and rebuilds its background from newCommands while it
     * runs.
     */
    public void setCommands(Command cmds[]) { newCommands = cmds; commandsChanged = true; }
    public void startMenuThread() { (menuThread = new Thread(this)).start(); }
    public void startHighScoreThread() { ( highScoreThread = new Thread(this)).start(); }
    public void startHelpThread() { (helpThread = new Thread(this)).start(); }
    public GameScreen(LicenseMidlet midlet) { setHost(midlet); }
    /**
     * Every loop leaves its while condition after its current frame; runGame then shows the main
     * menu if the game had ended.
     */
    public void stopThreads() { helpThread = highScoreThread = menuThread = gameThread = null; }
    // * loading progress hook, does nothing here *
    public void onTick(int progress) { return; }
    Thread gameThread, menuThread, highScoreThread, helpThread;
    Image backBuffer, screenImage;
    Graphics bufferGraphics, screenGraphics;
    int frameCount; // * frame counter driving the animations *
    byte waveTable[]; // * sine table loaded from resource record 64 *
    /*    Clip size of the play screen.  */
    final static int PIT_WIDTH = 101, PIT_HEIGHT = 80;
    /**
     * Six columns of 8-pixel cells drawn from x = 16; grid row ROW_TOP is drawn at screen y = 0.
     */
    static final int LAST_PIT_COL = 5, PIT_COLS = 6, PIT_X = 16, START_Y = 0;
    static final int SOFT_DROP_FRAMES = 6, PIT_ROWS_VISIBLE = 10;
    static final int SPRITE_SIZE = 8, BLOCK_SIZE = 8, MAX_PARTICLES = 45;
    /**
     * Indexed by cell value: 0 (empty) has no bits, 1 to 5 one bit each, 6 (wildcard) all bits.
     * Three cells match when the AND is nonzero: 3, 6, 3 gives 4 & -1 & 4 = 4, a match, while 3,
     * 6, 2 gives 0.
     */
    static final int MASK_TABLE[] = {0, 1, 2, 4, 8, 16, -1};
    static final int HIGHLIGHT_COLOR = 0xffba58, SCORE_Y = PIT_HEIGHT - 6, LEVEL_Y = PIT_HEIGHT - 25;
    byte grid[][] = new byte[ROW_TOP + PIT_ROWS_VISIBLE][PIT_COLS]; // * play field, 4 hidden rows above the visible ones *
    Image pitBackground, previewFrame, flashImages[], wildcardImages[], comboImages[], digitImages[]; 
    Image pieceImages[], particleImages[], titleImage, logoImage, gameOverImage;
    final static int ROW_TOP = 4, ROW_MIN = 4;
    /**
     * Index 0 is the top block of an upright piece or the left block of a flat one.
     */
    byte currentPiece[] = new byte[3], nextPiece[] = new byte[3]; // * 3 block pieces *
    boolean needsRedraw = true, cleared[][] = new boolean[ROW_TOP + PIT_ROWS_VISIBLE][PIT_COLS];
    boolean gameOver, flipped; // * Game over flag and horizontally laid 3 block piece *
    /**
     * pieceX and pieceY are pixel offsets from column 0 and hidden row 0, changed in 4-pixel
     * steps; dropBudget is how far the piece may still fall and moveDir is -1, 0 or 1 during a
     * sideways move.
     */
    int pieceX, pieceY, dropBudget, moveDir; // * Piece position & descending *
    /**
     * pendingKey holds the last game action or -1; the three delays are millisecond countdowns for
     * the lock, drop and clear phases.
     */
    int pendingKey, level, score, fallTimer, fallDelay, lockDelay, clearDelay; // * Game State *
    /**
     * Each particle row is x, y and image index, then two values used differently per loop: fall
     * speed in the menu, wave phase and age in the game.
     */
    int particles[][] = new int[MAX_PARTICLES][5], particleCount, combo, piecesInLevel, pendingCombo;
    int flashX, flashY, flashTimer = 1000; // * Position and duration for a sparkle effect *
    Command[] commands, newCommands;
    Command selectedCommand;
    int selectedIndex, scrollOffset;
    boolean commandsChanged;
    /**
     * Draws nothing until loadTitle has created screenImage.
     */
    @Override public void paint(Graphics g) { if (screenImage != null) { g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT); } }
    @Override public void run() { // * Thread Handling *
	// A thread found in none of the fields returns at once.
	if (Thread.currentThread() == gameThread) runGame(); else
	if (Thread.currentThread() == menuThread) showMenu(); else
	if (Thread.currentThread() == highScoreThread) showHighScores(); else
	if (Thread.currentThread() == helpThread) showHelp();
    }
    /**
     * Wraps the help text into lines once, then redraws them each frame until helpThread changes.
     * UP and DOWN scroll 8 pixels per frame while held, since this loop never resets pendingKey.
     */
    void showHelp() {
	final int MARGIN = 2, WIDTH = 93, HEIGHT = 54, TOP = 16;
	Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	final int FONT_HEIGHT = font.getHeight();
	// A large frame count puts drawOutlineText's wave index at its clamp of 64 from the first
	// frame, so the help text does not slide in.
	frameCount = 1000;
	drawSprite(bufferGraphics, titleImage, 0, 0, 0);
	String helpText = host.getString(200) + host.aboutText
	    + host.getAppProperty("MIDlet-Version");
	String label = host.getString(2);
	// A backslash in the strings marks a line break.
	helpText = helpText.replace('\\', '\n');
	Vector paragraphs = new Vector();
	int idx = 0, helpEnd = 0;
	scrollOffset = 0;
	// * split the text into lines that fit the width *
	while (idx < helpText.length())
	{
	    // idx counts within the remaining text, which is cut after each emitted line.
	    helpText = helpText.substring(idx);
	    if ((idx = helpText.indexOf('\n')) != -1
		&& font.stringWidth(helpText.substring(0, idx)) <= WIDTH)
	    {
		paragraphs.addElement(helpText.substring(0, idx));
		idx++; // * skip newline *
	    } else {
		// Break at spaces: idx steps to just past each next space while the text up to it fits,
		// and lastGood trails one step behind, so the line ends just after the last space that
		// fitted. If the first word alone is too wide, the line is that word without its space; a
		// remainder that fits becomes one line.
		if ((idx = helpText.indexOf(' ')) != -1)
		{
		    int lastGood = idx;
		    do {
			lastGood = idx;
			if (idx < helpText.length() && (helpEnd = helpText
			      .substring(idx).indexOf(' ')) != -1) 
			{
			    idx += helpEnd+1;
			} else {
			    idx = helpText.length();
			}
		    } while (lastGood < helpText.length() && font.stringWidth(helpText.substring(0, idx)) <= WIDTH);
		    idx = lastGood;
		} else {
		    // * handle single long word *
		    idx = 0;
		    // A text with no space is cut one character at a time until the prefix is too wide or
		    // the text ends.
		    do {
			idx++;
		    } while (idx < helpText.length() && helpText.charAt(idx-1) == '\\' ||
			(idx < helpText.length() && font.stringWidth
			       (helpText.substring(0, idx)) <= WIDTH));
		}
		paragraphs.addElement(helpText.substring(0, idx));
	    }
	}
  	// helpEnd becomes the largest scroll offset: text height plus one spare line, minus the
  	// 54-pixel view. With 12 lines of an 11-pixel font, 13 * 11 - 54 = 89.
  	helpEnd = (paragraphs.size() + 1) * FONT_HEIGHT - HEIGHT;
	while (helpThread == Thread.currentThread()) {
	    if (pendingKey == Canvas.UP) scrollOffset = Math.max(0, scrollOffset - 8); else
	    if (pendingKey == Canvas.DOWN) scrollOffset = Math.min(helpEnd, scrollOffset + 8);
	    screenGraphics.drawImage (backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	    screenGraphics.setFont (font);
	    drawShadowText(screenGraphics, HIGHLIGHT_COLOR, label, MARGIN, MARGIN,
		Graphics.TOP | Graphics.LEFT);
	    screenGraphics.setColor(HIGHLIGHT_COLOR);
	    // A 16-pixel thumb moves along the 54-pixel track in proportion: offset 45 of 90 puts it
	    // 45 * 38 / 90 = 19 pixels down.
	    screenGraphics.drawRect(getWidth()-8, TOP, 6, HEIGHT);
	    screenGraphics.fillRect(getWidth()-8, TOP
	      + scrollOffset * (HEIGHT - 16) / helpEnd, 6, 16);
	    screenGraphics.setClip(MARGIN, TOP, WIDTH, HEIGHT);
	    // Starts at the line holding scrollOffset and shifts up by the part scrolled past, so
	    // scrolling is by pixel; the clip hides the cut line.
	    int y = TOP - scrollOffset % FONT_HEIGHT;
	    idx = scrollOffset / FONT_HEIGHT;
	    while (y < TOP + HEIGHT && idx < paragraphs.size())
	    {
		drawOutlineText(screenGraphics, 0xffffffff
		    , (String)paragraphs.elementAt(idx), MARGIN, y
		    , Graphics.TOP | Graphics.LEFT);
		idx++; y += FONT_HEIGHT;
	    }
	    screenGraphics.setClip(0, 0, PIT_WIDTH, PIT_HEIGHT);
	    repaint(); serviceRepaints();
	    frameCount++;
	    try { Thread.currentThread().sleep(5); } catch (Exception ex) {}
	}
    }
    /**
     * Fills list once, then each frame draws the entries in the same order, so the recordCount and
     * hitCount tests in both halves must agree. 25 slots hold up to 5 header lines plus 3 per
     * record, enough for 6 records.
     */
    void showHighScores() {
	final int WIDTH = getWidth(), HALF_WIDTH = WIDTH / 2, FONT_HEIGHT = 9;
	// Frame 0 makes each line slide in through drawShadowText, lower lines later.
	frameCount = 0; 
	String list[] = new String[25];
	int lineCount = 0, idx;
	list[lineCount++] = host.getString(1);
	list[lineCount++] = host.getString(32);
	list[lineCount++] = host.highScore + "";
	if (host.recordCount != 0)
	{
	    if (host.hitCount > 0)
		list[lineCount++] = host.getString(30)+" "+host.hitCount;
	    list[lineCount++] = "TOP "+host.recordCount;
	    for (idx = 0; idx < host.recordCount; idx++)
	    {
		list[lineCount++] = (idx + 1)+"";
	        // Names over 12 characters keep their first 10 plus two dots.
	        if (host.entryNames[idx].length() > 12)
		    list[lineCount++] = host.entryNames[idx].substring(0, 10) +"..";
		else list[lineCount++] = host.entryNames[idx];
		list[lineCount++] = host.entryScores[idx]+"";
	    }
	} else list[lineCount++] = "";
	while (highScoreThread == Thread.currentThread()) {
	    drawSprite(screenGraphics, titleImage, 0, 0, 0);
	    idx = 0;
	    drawShadowText(screenGraphics, -1, list[idx++], HALF_WIDTH, 2
	      , Graphics.HCENTER | Graphics.TOP);
	    int y = 3 + FONT_HEIGHT;
	    drawShadowText(screenGraphics, HIGHLIGHT_COLOR, list[idx++], HALF_WIDTH, y
	      , Graphics.HCENTER | Graphics.TOP);
	    y += FONT_HEIGHT;
	    drawShadowText(screenGraphics, -1, list[idx++], HALF_WIDTH, y
	      , Graphics.HCENTER | Graphics.TOP);
	    y += FONT_HEIGHT;
	    if (host.recordCount != 0) {
		if (host.hitCount > 0) {
		    drawShadowText(screenGraphics, HIGHLIGHT_COLOR, list[idx++]
		      , HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
		    y += FONT_HEIGHT;
		}
		y += FONT_HEIGHT / 2;
		drawShadowText(screenGraphics, -1, list[idx++], HALF_WIDTH, y
		  , Graphics.HCENTER | Graphics.TOP);
		y += FONT_HEIGHT;
		// Each record row has the rank right-aligned at x 12, the name from x 15 and the score at
		// the right edge.
		for (int r = 0; r < host.recordCount; r++, y += FONT_HEIGHT) {
		    // * rank, name, value *
		    drawShadowText(screenGraphics, HIGHLIGHT_COLOR, list[idx++], 12, y
		      , Graphics.RIGHT | Graphics.TOP);
		    drawShadowText(screenGraphics, -1, list[idx++], 15, y
		      , Graphics.LEFT | Graphics.TOP);
		    drawShadowText(screenGraphics, HIGHLIGHT_COLOR, list[idx++]
		      , WIDTH - 2, y
		      , Graphics.RIGHT | Graphics.TOP);
		}
	    } else drawShadowText(screenGraphics, -1, list[idx++], HALF_WIDTH, y + FONT_HEIGHT
	      , Graphics.HCENTER | Graphics.TOP);
	    repaint(); serviceRepaints();
	    frameCount++;
	    try { Thread.currentThread().sleep(5); } catch (Exception ex) {}
	}
    }
    /**
     * A back buffer holding title, logo and black label shadows is rebuilt only when
     * commandsChanged is set; each frame adds the coloured labels, two bobbing marker blocks
     * beside the selected row and falling particles. FIRE is handled in keyPressed through
     * selectedCommand.
     */
    void showMenu() {
	final int WIDTH = getWidth(), HEIGHT = getHeight();
	try {
	    commandsChanged = true;
	    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    while (menuThread == Thread.currentThread()) {
		if (commandsChanged) { /* * new list of commands */
		commandsChanged = false;
		// The selection survives a new list of the same length and otherwise returns to row 0.
		if (commands == null || newCommands.length != commands.length)
		    selectedIndex = 0;
		commands = newCommands;
		drawSprite (bufferGraphics, titleImage, 0, 0, 0);
		drawSprite (bufferGraphics, logoImage, 0, 0, 0);
		bufferGraphics.setColor(0);
		bufferGraphics.setFont (font);
		for (int idx = 0; idx < commands.length; idx++)
		{
		    // Rows are 14 pixels apart from y = 15; five black copies around each spot form the
		    // shadow.
		    int y = 1 + 14 + idx * 14;
		    bufferGraphics.drawString(commands[idx].getLabel(), WIDTH/2-1, y-1
		      , Graphics.HCENTER | Graphics.TOP);
		    bufferGraphics.drawString(commands[idx].getLabel(), WIDTH/2+1,y-1
		      , Graphics.HCENTER | Graphics.TOP);
		    bufferGraphics.drawString(commands[idx].getLabel(), WIDTH/2-1, y
		      , Graphics.HCENTER | Graphics.TOP);
		    bufferGraphics.drawString(commands[idx].getLabel(),WIDTH/2,y+1
		      , Graphics.HCENTER | Graphics.TOP);
		    bufferGraphics.drawString(commands[idx].getLabel(), WIDTH/2+2, y+2
		      , Graphics.HCENTER | Graphics.TOP);
		}
		} // * redraw the background only if the command list changed *
		// With 3 commands, UP from row 0 gives (0 + 3 - 1) % 3 = 2 and DOWN from row 2 gives 0.
		if (pendingKey == Canvas.UP) selectedIndex = (selectedIndex + commands.length - 1) % commands.length; else
		if (pendingKey == Canvas.DOWN) selectedIndex = (selectedIndex + 1) % commands.length;
		selectedCommand = commands[selectedIndex];
		// Consumed every frame, so each press moves one row.
		pendingKey = -1;
		screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		screenGraphics.setFont(font);
		for (int idx = 0; idx < commands.length; idx++)
		{
		    screenGraphics.setColor(idx != selectedIndex ? HIGHLIGHT_COLOR : -1);
		    screenGraphics.drawString(commands[idx].getLabel(), WIDTH/2
		      , 1 + 14 + idx * 14, Graphics.HCENTER | Graphics.TOP);
		}
		// Markers sit 20 pixels left and 14 right of the label and move out and in together by up
		// to 6 pixels; frameCount << 4 steps the masked wave index by 16 per frame.
		int width = Font.getDefaultFont().stringWidth(selectedCommand.getLabel());
		int leftX = (WIDTH - width) / 2 - 20 - (waveTable[frameCount << 4 & 0xff] * 6 >> 7);
		int y = 1 + 14 + selectedIndex * 14;
		int rightX = (WIDTH + width) / 2 + 14 + (waveTable[frameCount<<4&0xff]*6>>7);
		drawSprite (screenGraphics, pieceImages[0], leftX, y, 0);
		drawSprite (screenGraphics, pieceImages[0], rightX, y, 0);
		// A new particle starts every other frame, alternating between the left and right marker;
		// x of 0 marks a free slot.
		if ((frameCount&1) == 0)
		{
		    // * Find Unused Particle Slot *
		    int slot = 0;
		    while (slot < MAX_PARTICLES && particles[slot][0] != 0) slot++;
		    if (slot < MAX_PARTICLES)
		    {
			particles[slot][0] = ((frameCount >> 1 & 1) == 0 ? leftX : rightX) + LicenseMidlet.nextRandom(8) - 8;
			particles[slot][1] = y + LicenseMidlet.nextRandom(8) - 8;
			particles[slot][2] = LicenseMidlet.nextRandom(5);
			particles[slot][3] = LicenseMidlet.nextRandom(3);
		    }
		}
		for (int slot = 0; slot < MAX_PARTICLES; slot++)
		{
		    if (particles[slot][0] == 0) continue;
		    drawSprite (screenGraphics, particleImages[particles[slot][2]]
		      , particles[slot][0], particles[slot][1]
		      , 0);
		    // * draw sprite and apply gravity until off screen *
		    if ((particles[slot][1] += particles[slot][3]) >= HEIGHT)
			particles[slot][0] = 0;
		    particles[slot][3]++;
		}
		repaint(); serviceRepaints();
		frameCount++;
		try { Thread.currentThread().sleep(5); } catch (Exception ex) {}
	    }
	} catch (Exception ex) { ex.printStackTrace(); } 
    } // * showMenu *
    /**
     * Text slides in horizontally, from the right where bit 4 of y is set and from the left
     * otherwise, so 16-pixel bands alternate. The wave index (frameCount - y/2 + 10) * 8 is
     * clamped to 0..64, so motion stops at 64: for y = 20 at frame 8, later for lower rows. A
     * black copy one pixel down-right is the shadow.
     */
    void drawShadowText(Graphics g, int rgb, String text, int x, int y, int align) {
	int slideX = (y >> 4 & 1) != 0 ? x + 174
	    - (waveTable[Math.max(0, Math.min(64, (frameCount-(y/2)+10) * 8))] * 176 >> 7)
	    : x - 174 + (waveTable[Math.max(0, Math.min(64, (frameCount-(y/2)+10) * 8))] * 176 >> 7);
	g.setColor(0);
	g.drawString(text, slideX + 1, y + 1, align);
	g.setColor(rgb);
	g.drawString(text, slideX, y, align);
    }
    /**
     * Same slide as drawShadowText, with black copies up-left and down-right as an outline.
     */
    void drawOutlineText(Graphics g, int rgb, String text, int x, int y, int align) {
	int slideX = (y >> 4 & 1) != 0 ? x + 174
	    - (waveTable[Math.max(0, Math.min(64, (frameCount - (y / 2) + 10) * 8))] * 176 >> 7)
	    : x - 174 + (waveTable[Math.max(0, Math.min(64, (frameCount-(y/2)+10) * 8))] * 176 >> 7);
	g.setColor(0);
	g.drawString(text, slideX - 1, y - 1, align);
	g.drawString(text, slideX + 1, y + 1, align);
	g.setColor(rgb);
	g.drawString(text, slideX, y, align);
    }
    /**
     * Skips hidden rows 0 to 3, drawing only the visible rows, then the level and score counters.
     */
    void drawBoard() {
	drawSprite (bufferGraphics, pitBackground, 0, 0, 0);
	bufferGraphics.setClip (0, 0, PIT_WIDTH, PIT_HEIGHT);
	for (int r = 0; r < PIT_ROWS_VISIBLE; r++)
	    for (int c = 0; c < PIT_COLS; c++)
		if (grid[r + ROW_TOP][c] > 0)
		    drawPiece(bufferGraphics, grid[r + ROW_TOP][c], PIT_X + c * SPRITE_SIZE, START_Y + r * BLOCK_SIZE);
	bufferGraphics.setClip (0, 0, PIT_WIDTH, PIT_HEIGHT);
	// * level, two digits *
	drawSprite (bufferGraphics, digitImages[level / 10], 83, LEVEL_Y, 0);
	drawSprite (bufferGraphics, digitImages[level % 10], 89, LEVEL_Y, 0);
	// * score, five digits from the right *
	for (int n = score, x = 95; x >= 71; x -= 6)
	{
	    // Digits go right to left at x 95, 89, 83, 77 and 71, so only the low five show: 1234
	    // shows as 01234.
	    drawSprite (bufferGraphics, digitImages[n % 10], x, SCORE_Y, 0);
	    n /= 10;
	}
    }
    /**
     * Moves the preview into play and rolls a new preview. Each block is 1 plus nextRandom of 4 at
     * levels 1 and 2 and of 5 from level 3; three equal blocks are rolled again.
     */
    void spawnPiece() {
	// * clone of the next piece *
	for (int i = 0; i < currentPiece.length; i++) currentPiece[i] = nextPiece[i];
	for(;;) {
	    for (int i = 0; i < nextPiece.length; i++) nextPiece[i] = (byte)
		(1 + LicenseMidlet.nextRandom(Math.min(5, 4 + level / 3)));
	    if (nextPiece[0] != nextPiece[1] || nextPiece[0] != nextPiece[2])
		break;
	}
	// * chance of a wildcard block grows with the last combo *
	if (LicenseMidlet.nextRandom(6) < pendingCombo)
	    nextPiece[1] = 6;
	// New pieces enter at column 2, so a block in that column's top visible row ends the game;
	// frameCount restarts the game-over slide.
	if (grid[ROW_TOP][2] > 0)
	{
	    gameOver = true;
	    frameCount = 0;
	}
	// A 32-pixel budget carries the piece through the four hidden rows at 4 pixels a frame.
	pieceX = PIT_X;
	pieceY = 0;
	dropBudget = 32;
	// The wildcard chance is spent until the next chain sets it.
	pendingCombo = 0;
	flipped = false;
    }
    public void resetGame() // * Reset Game State *
    {
	pendingKey = -1;
	level = 1;
	score = 0;
	piecesInLevel = 0;
	fallDelay = 1500;
	fallTimer = 1500;
	gameOver = false;
	needsRedraw = true;
	// * clear any old game play *
	for (int r = 0; r < ROW_TOP + PIT_ROWS_VISIBLE; r++)
	    for (int c = 0; c < PIT_COLS; c++) grid[r][c] = 0;
	// The first call only fills the preview, since the old nextPiece is what it moves into play.
	spawnPiece();
	spawnPiece(); // * Ensures 2 pieces in preview window *
    }
    boolean clearLines() { // * Removes runs of three matching blocks *
	// Points per cell rise by 5 with each cell in the pass and are multiplied by 1 + combo: a
	// first pass of three cells scores 5 + 10 + 15 = 30, the next step of a chain double that.
	int cellPoints = 5;
	boolean clearedAny = false;
	for (int r = ROW_TOP; r < ROW_TOP + PIT_ROWS_VISIBLE; r++)
	    for (int c = 0; c < PIT_COLS; c++) cleared[r][c] = false;
	// * Check each block for matches horizontally, vertically and diagonally *
	for (int r = ROW_TOP; r < ROW_TOP + PIT_ROWS_VISIBLE; r++)
	{
	    for (int c = 0, v; c < PIT_COLS; c++) {
		if ((v = grid[r][c]) == 0) continue;
		// Each occupied cell is tested as the middle of three across, down and on both diagonals;
		// marking into cleared lets overlapping runs share cells, each removed once. At the top
		// visible row the tests read the last hidden row.
		if (c > 0 && c < LAST_PIT_COL && (MASK_TABLE[grid[r][c - 1]] & MASK_TABLE[v] & MASK_TABLE[grid[r][c + 1]]) != 0)
		    cleared[r][c] = cleared[r][c + 1] = cleared[r][c - 1] = true;
		if (r < ROW_TOP + (PIT_ROWS_VISIBLE - 1) && (MASK_TABLE[grid[r - 1][c]] & MASK_TABLE[v] & MASK_TABLE[grid[r + 1][c]]) != 0)
		    cleared[r][c] = cleared[r - 1][c] = cleared[r + 1][c] = true;
		if (c > 0 && c < LAST_PIT_COL && r < ROW_TOP + (PIT_ROWS_VISIBLE - 1) && (MASK_TABLE[grid[r - 1][c - 1]] & MASK_TABLE[v] & MASK_TABLE[grid[r + 1][c + 1]]) != 0)
		    cleared[r][c] = cleared[r + 1][c + 1] = cleared[r - 1][c - 1] = true;
		if (c > 0 && c < LAST_PIT_COL && r < ROW_TOP + (PIT_ROWS_VISIBLE - 1) && (MASK_TABLE[grid[r + 1][c - 1]] & MASK_TABLE[v] & MASK_TABLE[grid[r - 1][c + 1]]) != 0)
		    cleared[r][c] = cleared[r - 1][c + 1] = cleared[r + 1][c - 1] = true;
	    }
	}
	// Each pass starts a fresh particle burst in place of any earlier one.
	particleCount = 0;
	for (int r = ROW_TOP; r < ROW_TOP + PIT_ROWS_VISIBLE; r++)
	    for (int c = 0; c < PIT_COLS; c++)
		if (cleared[r][c])
		{
		    int v = grid[r][c];
		    // * Add 3 new particles out from this position *
		    for (int i = 0; i < 3; i++)
			if (particleCount < MAX_PARTICLES)
			{
			    particles[particleCount][0] = PIT_X + c * SPRITE_SIZE + LicenseMidlet.nextRandom(8) - 8;
			    particles[particleCount][1] = START_Y + (r - ROW_TOP) * BLOCK_SIZE + LicenseMidlet.nextRandom(8) - 8;
			    particles[particleCount][2]
				= (v == 6 ? LicenseMidlet.nextRandom(5) : v - 1);
			    particles[particleCount][3] = 64 + LicenseMidlet.nextRandom(128);
			    particles[particleCount++][4] = 0; // * age *
			}
		    score += cellPoints * (1 + combo);
		    cellPoints = cellPoints + 5;
		    grid[r][c] = 0;
		    clearedAny = true;
		}
	if (clearedAny) {
	    // 1000 also hides any sparkle, which shows only below 300.
	    flashTimer = 1000;
	    // The cap of 4 keeps comboImages[combo - 2] at index 2 or below.
	    if (++combo > 4)
		combo = 4;
	    lockDelay = 1000;
	}
	return clearedAny;
    }
    void dropBlocks() { // * Drops all floating blocks in the level *
	for (int c = 0, l, d, cellBelow = 0
	   , floating = 0; c < PIT_COLS; c++)
	{
	    // Per column, l reads from the bottom visible row up and d writes to the lowest free row,
	    // so blocks keep their order and close every gap; cells above d are emptied. Hidden rows
	    // are not touched.
	    d = ROW_TOP + PIT_ROWS_VISIBLE - 1;
	    l = ROW_TOP + PIT_ROWS_VISIBLE - 1;
	    while (l >= ROW_TOP) {
		if (grid[l][c] != 0)
		{
		    grid[d--][c] = grid[l][c];
		    if (cellBelow == 0)
			floating = 1;
		}
		cellBelow = grid[l][c];
		l--;
	    }
	    while (d >= ROW_TOP)
		// * Fill the emptied cells above *
	        grid[d--][c] = 0;
	}
	// Ends the particle burst and waits 500 ms before the next clearLines pass.
	particleCount = 0;
	clearDelay = 500;
    }
    void drawPiece(Graphics g, int index, int x, int y) {
	// Each of the three wildcard frames is held for 4 frames; values 1 to 5 map to pieceImages 0
	// to 4.
	if (index == 6) { // * animated wildcard block *
	    drawSprite (g, wildcardImages[(frameCount >> 2) % 3], x, y, 0);
	} else {
	    drawSprite (g, pieceImages[index - 1], x, y, 0);
	}
    }
    public void loadTitle() {
	try {
	    titleImage = Image.createImage("/title.png");
	    logoImage = Image.createImage("/logo.png");
	} catch (Exception ex) {}
	// screenImage takes the title image's size, which loadAssets copies for the back buffer.
	screenImage = Image.createImage(titleImage.getWidth(), titleImage.getHeight());
	Graphics g = screenImage.getGraphics();
	g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	repaint(); serviceRepaints();
	try { Thread.currentThread().sleep(10); } catch (Exception ex) {}
	host.startWorker();
    }
    public void loadAssets() {
	// Set on every call; the loading below happens only once, guarded by backBuffer.
	host.screenState = 3;
	if (backBuffer != null) return; //* load only once *
	waveTable = LicenseMidlet.loadResourceRecord(64);
	int progress = 0;
	screenGraphics = screenImage.getGraphics();
	backBuffer = Image.createImage(screenImage.getWidth(), screenImage.getHeight());
	bufferGraphics = backBuffer.getGraphics();
	progress += 7;
	onTick(progress); // * loading progress *
	try {
	    pitBackground = Image.createImage("/pit.png");
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	progress += 7;
	onTick(progress);
 	// Records used: pieces 4 to 8, particles 9 to 13, preview frame 14, sparkles 15 to 17, combos
 	// 20 to 23, wildcards 24 to 26, digits 33 to 42; progress ends at 127.
 	pieceImages = new Image[5]; // * piece Sprites *
	particleImages = new Image[5]; // * piece particle Sprites *
	for (int i = 0; i < 5; i++)
	{
	    pieceImages[i] = loadImage(4 + i);
	    progress += 3;
	    onTick(progress);
	    particleImages[i] = loadImage(9 + i);
	    progress += 3;
	    onTick(progress);
	}
	previewFrame = loadImage(14);
	progress += 4;
	onTick(progress);
	flashImages = new Image[3];
	for (int i = 0; i < 3; i++)
	{
	    flashImages[i] = loadImage(15 + i);
	    progress += 4;
	    onTick(progress);
	}
	comboImages = new Image[4];
	for (int i = 0; i < 4; i++)
	{
	    comboImages[i] = loadImage(20 + i);
	    progress += 5;
	    onTick(progress);
	}
	wildcardImages = new Image[3]; // * wildcard block Sprites *
	for (int i = 0; i < 3; i++)
	{
	    wildcardImages[i] = loadImage(24 + i);
	    progress += 4;
	    onTick(progress);
	}
	digitImages = new Image[10];
	for (int i = 0; i < 10; i++)
	{
	    digitImages[i] = loadImage(33 + i);
	    progress += 3;
	    onTick(progress);
	}
	gameOverImage = loadImageOrNull(this, "/gameover.png");
	progress += 5;
	onTick(progress);
    }
    /**
     * Each pass is one frame, with dt in milliseconds driving every timer. A landed piece sets
     * lockDelay, dropBlocks then starts clearDelay, and clearLines either restarts lockDelay for
     * the next chain step or ends the chain; the piece moves only while both delays are zero.
     */
    void runGame() {
	try { // * Main Game Loop *
	    // Starting 10 ms back gives the first frame a nonzero dt.
	    long prevTime = System.currentTimeMillis() - 10;
	    long ticks = 0;
	    needsRedraw = true;
	    while (gameThread == Thread.currentThread()) {
		long time = System.currentTimeMillis();
		long dt = time - prevTime;
		prevTime = time;
		ticks += dt;
		flashTimer += dt;
		// * Sparkle now and then on a random occupied cell *
		if (flashTimer > 300 && LicenseMidlet.nextRandom(5) == 0)
		{
		    int c = LicenseMidlet.nextRandom(PIT_COLS)
		      , r = LicenseMidlet.nextRandom(PIT_ROWS_VISIBLE);
		    if (grid[r + ROW_TOP][c] != 0)
		    {
			flashX = PIT_X + c * SPRITE_SIZE + LicenseMidlet.nextRandom(8) - 4;
			flashY = START_Y + r * SPRITE_SIZE + LicenseMidlet.nextRandom(8) - 4;
			flashTimer = 0;
		    }
		}
		if (!gameOver) {
		    if (clearDelay > 0) {
			clearDelay -= dt;
			if (clearDelay <= 0) {
			    if (clearLines())
			      needsRedraw = true;
			    else {
				// combo - 1 feeds spawnPiece's wildcard roll: a chain of two clearing passes
				// leaves 1, no clear leaves -1.
				pendingCombo = combo - 1;
				combo = 0;
				// The level rises only on exactly 8 placed pieces, checked after each chain ends.
				if (piecesInLevel == 8) {
				    piecesInLevel = 0;
				    level = Math.min(level + 1, 99);
				    // Row delay is 1100 ms at level 2, 800 at 3, 500 at 4, 200 at 5 and the 100 ms
				    // floor from level 6.
				    fallDelay = Math.max(100, 1700 - level * 300);
				    needsRedraw = true;
			        }
			    }
			}
		    } else if (lockDelay > 0) {
			if ((lockDelay -= dt) <= 0) {
			    dropBlocks();
			    needsRedraw = true;
			}
		    } else {
			// The row timer runs only once the piece is wholly visible; each expiry grants one
			// more 8-pixel row of budget.
			if (pieceY >= 32)
			    if ((fallTimer -= dt) < 0) {
				fallTimer += fallDelay;
				dropBudget += 8;
			    }
			// The piece falls only while no sideways move runs, 4 pixels per frame from its
			// budget.
			if (moveDir == 0) {
			    if (dropBudget > 0) { dropBudget -= 4; pieceY += 4; }
			} else if (moveDir < 0) pieceX -= 4;
			else if (moveDir > 0) pieceX += 4;
			// An upright piece checks three rows beside it; a flat one checks the single cell
			// beside its end, with right = 3 reaching past its third block.
			int currentCol = pieceX / BLOCK_SIZE
			  , currentRow = pieceY / BLOCK_SIZE
			  , below = flipped ? 0 : 1, right = flipped ? 3 : 1; // * cells beside the piece *
			// UP turns [a, b, c] into [b, c, a] on any frame.
			if (pendingKey == Canvas.UP) { // * cycle the blocks of the piece *
			    byte t = currentPiece[0];
			    currentPiece[0] = currentPiece[1];
			    currentPiece[1] = currentPiece[2];
			    currentPiece[2] = t;
			    pendingKey = -1;
			}
			// With 4-pixel steps this holds only when the piece sits exactly on a cell. Input is
			// taken only here, and a blocked LEFT or RIGHT stays pending.
			if (pieceX % SPRITE_SIZE < 4 && pieceY % SPRITE_SIZE < 4)
			{
			    if (dropBudget < 0) dropBudget = 0;
			    pieceX -= pieceX % SPRITE_SIZE;
			    pieceY -= pieceY % SPRITE_SIZE;
			    moveDir = 0;
			    if (pendingKey == Canvas.LEFT && currentCol > 0
			      && grid[currentRow][currentCol - 1] == 0
			      && grid[below + currentRow][currentCol - 1] == 0
			      && grid[2 * below + currentRow][currentCol - 1] == 0)
			    {
				// A sideways move takes two 4-pixel frames and pauses falling until the next cell
				// is reached.
				moveDir = -1;
				pendingKey = -1;
			    } else if (pendingKey == Canvas.RIGHT
			      && (!flipped && currentCol < PIT_COLS - 1
			      || flipped && currentCol < PIT_COLS - 3)
			      && grid[currentRow][currentCol + right] == 0
			      && grid[below + currentRow][currentCol + right] == 0
			      && grid[2 * below + currentRow][currentCol + right] == 0)
			    {
				moveDir = 1;
				pendingKey = -1;
			    } else if (pendingKey == Canvas.DOWN)
			    {
				// DOWN is not reset here, so while held it adds a row of budget at each cell until
				// keyReleased clears it.
				dropBudget += 8;
			    } else if (pendingKey == Canvas.FIRE)
			    {
				// * Rotate when possible *
				if (!flipped && currentCol > 0 && currentCol < PIT_COLS - 1
				  && grid[currentRow+1][currentCol - 1] == 0
				  && grid[currentRow+1][currentCol] == 0 && grid[currentRow+1][currentCol+1] == 0)
				{
				  // Turning flat keeps the middle block in place: upright at column 2, rows 5 to 7
				  // becomes flat at row 6, columns 1 to 3.
				  pieceX -= BLOCK_SIZE;
				  pieceY += BLOCK_SIZE;
				  flipped = true;
				  currentCol = pieceX / BLOCK_SIZE;
				  currentRow = pieceY / BLOCK_SIZE;
				} else if (flipped && currentRow < ROW_TOP + PIT_ROWS_VISIBLE - 1
				  && grid[currentRow - 1][currentCol + 1] == 0
				  && grid[currentRow][currentCol + 1] == 0 && grid[currentRow + 1][currentCol + 1] == 0)
				{
				  // Standing up reverses that shift, again keeping the middle block.
				  pieceX += BLOCK_SIZE;
				  pieceY -= BLOCK_SIZE;
				  flipped = false;
				  currentCol = pieceX / BLOCK_SIZE;
				  currentRow = pieceY/BLOCK_SIZE;
				}
				pendingKey = -1;
			    }
			}
			// An upright piece lands when its top reaches row 11 (bottom on the last row) or the
			// cell under it is filled; a flat one when on the last row or any cell under its
			// blocks is filled.
			if ((!flipped && (currentRow == ROW_TOP + PIT_ROWS_VISIBLE - 3 || grid[1 + 2 + currentRow][currentCol] != /*4th*/ 0))
			|| (flipped && (currentRow == ROW_TOP + PIT_ROWS_VISIBLE - 1 || grid[1 + currentRow][currentCol] != 0
			  || grid[1 + currentRow][currentCol + 1] != 0 || grid[1 + currentRow][currentCol + 2] != 0)))
			{
			    // * landed, store the piece in the grid *
			    if (!flipped) {
				grid[currentRow][currentCol]
				  = currentPiece[0];
				grid[1 + currentRow][currentCol]
				  = currentPiece[1];
				grid[2 + currentRow][currentCol]
				  = currentPiece[2];
			    } else {
				grid[currentRow][currentCol]
				  = currentPiece[0];
				grid[currentRow][1 + currentCol]
				  = currentPiece[1];
				grid[currentRow][2 + currentCol]
				  = currentPiece[2];
			    }
			    piecesInLevel++; // * pieces placed in level *
			    // 1 ms lets the drop and clear cycle start next frame, before the new piece moves.
			    lockDelay = 1;
			    spawnPiece();
			    needsRedraw = true;
			}
		    }
		}
		// The back buffer is rebuilt only after grid or counters change; moving parts are drawn
		// over it each frame.
		if (needsRedraw) {
		    drawBoard();
		    needsRedraw = false;
		}
		// * Output / Blit *
		screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		// * particles of cleared blocks fly off towards the bottom right *
		for (int i = 0; i < particleCount; i++) {
		    // Age grows by 7 a frame and pulls each particle from its start toward (130, 208) by
		    // age/128 of the gap; the phase moves an x and y wobble read a quarter of the table's
		    // 256 steps apart.
		    int size = 5 + (waveTable[particles[i][4] & 255] * 20 >> 7);
		    drawSprite (screenGraphics, particleImages[particles[i][2]]
		      , particles[i][0] + ((130 - particles[i][0])
		        * particles[i][4] >> 7)
		      + (waveTable[particles[i][3] & 255] * size >> 7)
		      , particles[i][1] + ((208 - particles[i][1])
		        * particles[i][4] >> 7)
		      + (waveTable[64 + particles[i][3] & 255] * size >> 7), 0);
		    particles[i][3] += 4;
		    particles[i][4] += 7;
		}
		if (flashTimer < 300)
		  drawSprite (screenGraphics, flashImages[flashTimer / 100], flashX, flashY, 0);
		screenGraphics.setClip (PIT_X, START_Y, PIT_COLS * BLOCK_SIZE, PIT_HEIGHT);
		// Upright block i is drawn at pieceY - 32 + 8i; a flat piece at pieceY - 32 with blocks 8
		// pixels apart.
		if (!flipped) {
		    for (int i = 0; i < currentPiece.length; i++)
			drawPiece(screenGraphics, currentPiece[i]
			  , PIT_X + pieceX, START_Y + (i - ROW_TOP) * BLOCK_SIZE + pieceY);
		} else {
		    for (int i = 0; i < currentPiece.length; i++)
			drawPiece(screenGraphics, currentPiece[i]
			  , PIT_X + pieceX + i*BLOCK_SIZE, -32 + pieceY);
		}
		screenGraphics.setClip(previewX, previewY, 13, 41);
		// * preview slides the current piece out, then the next one in *
		if (pieceY < 12) {
		    // For the first 12 pixels of fall the piece in play slides down out of the window at
		    // double speed; then the new preview slides in from 24 pixels above, in place at
		    // pieceY 24.
		    for (int i = 0; i < 3; i++)
			drawPiece(screenGraphics, currentPiece[i]
			  , previewX
			  , previewY + 2 + i * BLOCK_SIZE + pieceY * 2);
		} else {
		    for (int i = 0; i < 3; i++)
			drawPiece(screenGraphics, nextPiece[i]
			  , previewX, previewY + 2 - Math.max(0, 24 - pieceY) * 2 + i * BLOCK_SIZE);
		}
		drawSprite(screenGraphics, previewFrame, previewX, previewY, 0);
		// * restore clip bounds *
		screenGraphics.setClip (0, 0, PIT_WIDTH, PIT_HEIGHT);
		// Combo 2 to 4 blinks comboImages 0 to 2, 4 frames on and 4 off.
		if (combo > 1 && (frameCount & 7) < 4)
		  drawSprite (screenGraphics, comboImages[combo - 2], 30, 29, 0);
		if (gameOver) {
		    // The wave index stops at 80 after 10 frames, ending the drop.
		    drawSprite (screenGraphics, gameOverImage, 21
		      , -100 + (waveTable[Math.min(frameCount << 3, 80)] * 140 >> 7), 0);
		} // * move vertically *
		repaint(); serviceRepaints();
		frameCount++;
		try { Thread.currentThread().sleep(10); } catch (Exception ex) {}
	    }
	    // Only a finished game returns to the main menu once stopThreads has ended the loop.
	    if (gameOver)
	      host.showMainMenu();
	} catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }
    public static void drawSprite(Graphics g, Image image, int x, int y, int transform) {
	// Anchored at the top-left corner.
	g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Stores movement and FIRE in pendingKey, then handles keys for whichever thread field is set,
     * checking the game first.
     */
    public void keyPressed(int code) {
	int action = getGameAction(code);
	// Number keys 4, 6, 2 and 8 act as LEFT, RIGHT, UP and DOWN.
	if (code==Canvas.KEY_NUM4) action = Canvas.LEFT;
	if (code==Canvas.KEY_NUM6) action = Canvas.RIGHT;
	if (code==Canvas.KEY_NUM2) action = Canvas.UP;
	if (code==Canvas.KEY_NUM8) action = Canvas.DOWN;
	// Raw code -21 also counts as FIRE, and -20 below opens the menu during a game.
	if (code==-21) action = Canvas.FIRE;
	if (action == Canvas.LEFT || action == Canvas.RIGHT
	  || action == Canvas.DOWN || action == Canvas.UP
	  || action == Canvas.FIRE)
	  pendingKey = action;
	if (gameThread != null)
	{
	    // runGame then leaves its loop and calls host.showMainMenu().
	    if (action == Canvas.FIRE && gameOver)
	      stopThreads();
	    if (code == -20)
	      host.showScreen(LicenseMidlet.SCREEN_MENU);
	} else if (menuThread != null)
	{
	    if (action == Canvas.FIRE)
	    {
	      // The menu takes the FIRE, so Continue does not hand it on to turn the piece.
	      pendingKey = -1;
	      host.commandAction(selectedCommand, this);
	    }
	} else if (highScoreThread != null)
	{
	    if (action == Canvas.FIRE)
	      host.showScreen(LicenseMidlet.SCREEN_MENU);
	} else if (helpThread != null)
	{
	    if (action == Canvas.FIRE)
	      host.showScreen(LicenseMidlet.SCREEN_MENU);
	}
    }
    public void keyReleased(int key) {
	// Outside a game any key is dropped on release; in a game only DOWN is, so a short tap of
	// another key still waits for the loop to use it.
	if (gameThread == null || pendingKey == Canvas.DOWN)
	  pendingKey = -1;
    }
}
