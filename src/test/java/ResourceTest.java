/*
 * Checks the MIDlet's static resource helpers and the canvas's GIF decoder. Records are read once
 * from the cached archive and once with the cache cleared, to check both reads give the same
 * bytes; the cache is put back in finally so later tests share it. Strings come from a table built
 * here, and the GIF is written by ImageIO from a small palette image.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/** Jobs 13 and 14: the resource archive, the reading helpers, strings and GIF decoding. */
public class ResourceTest extends MidletTest {

	@Test
	public void archiveGivesTheSameBytesCachedAndStreamed() throws Exception {
		byte[] archive = LicenseMidlet.resourceBytes;
		assertNotNull("the archive is cached at start", archive);
		// Record 64 holds 256 signed samples: 0 at index 0, 127 at 64, -127 at 192. An unknown
		// record such as 99 gives null.
		byte[] wave = LicenseMidlet.loadResourceRecord(64);
		assertEquals(256, wave.length);
		assertEquals(0, wave[0]);
		assertEquals(127, wave[64]);
		assertEquals(-127, wave[192]);
		assertNull(LicenseMidlet.loadResourceRecord(99));
		byte[] block = LicenseMidlet.loadResourceRecord(4);
		try {
			LicenseMidlet.resourceBytes = null;
			assertArrayEquals(wave, LicenseMidlet.loadResourceRecord(64));
			assertArrayEquals(block, LicenseMidlet.loadResourceRecord(4));
			assertNull(LicenseMidlet.loadResourceRecord(99));
		} finally {
			LicenseMidlet.resourceBytes = archive;
		}
		byte[] head = new byte[3];
		// The cached archive is the start of /res.raw: its first three bytes match.
		LicenseMidlet.readResourceInto(midlet, "/res.raw", head);
		assertArrayEquals(new byte[] { archive[0], archive[1], archive[2] }, head);
	}

	@Test
	public void stringsFollowTheLocaleAndGrowPastTheTable() throws Exception {
		// The table is a count of locales, then each locale name with the byte offset of its
		// block. The offsets follow from the bytes written: 4 + 4 + 4 + 4 + 4 = 20 for de, and 20
		// + 4 + 4 + 6 + 4 + 14 = 52 for en. Each block is a count followed by id and text pairs.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		out.writeUTF("de");
		out.writeInt(20);
		out.writeUTF("en");
		out.writeInt(52);
		out.writeInt(2);
		out.writeInt(1);
		out.writeUTF("Eins");
		out.writeInt(600);
		out.writeUTF("Sechshundert");
		out.writeInt(1);
		out.writeInt(1);
		out.writeUTF("One");
		String[] strings = midlet.strings.clone();
		try {
			System.setProperty("microedition.locale", "de");
			midlet.loadStrings(new java.io.DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertEquals("Eins", midlet.getString(1));
			// Id 600 lies past the table, which grows to 1000 entries; ids the block does not name
			// keep their old text.
			assertEquals(1000, midlet.strings.length);
			assertEquals("Sechshundert", midlet.getString(600));
			assertEquals(strings[200], midlet.getString(200));
			// A locale absent from the table, fr here, gets the en block's strings.
			System.setProperty("microedition.locale", "fr");
			midlet.loadStrings(new java.io.DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertEquals("One", midlet.getString(1));
		} finally {
			System.clearProperty("microedition.locale");
			// Restores the strings so the other tests see the ones loaded at start.
			midlet.strings = strings;
		}
	}

	@Test
	public void readLineJoinsTwoByteCharactersAndNextRandomStaysInRange() throws Exception {
		byte[] text = { 'a', 1, 0x41, 0, 0x42, 'b', 10, 'c', 13, 'z' };
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(text), "ISO-8859-1");
		// Byte 1 then 0x41 joins into U+0141, and byte 0 then 0x42 into B; byte 10 is dropped and
		// byte 13 ends the line. At the end of input the last line is "z", and after it an empty
		// string.
		assertEquals("a\u0141Bbc", LicenseMidlet.readLine(reader));
		assertEquals("z", LicenseMidlet.readLine(reader));
		assertEquals("", LicenseMidlet.readLine(reader));
		// 600 draws of nextRandom(6) must hit each of 0 to 5; a value out of that range would fail
		// on the array index.
		boolean[] seen = new boolean[6];
		for (int i = 0; i < 600; i++)
			seen[LicenseMidlet.nextRandom(6)] = true;
		assertArrayEquals(new boolean[] { true, true, true, true, true, true }, seen);
	}

	@Test
	public void gifDecodesToTwelveBitColours() throws Throwable {
		byte[] red = { (byte) 0xff, 0x12, 0, 0 }, green = { 0, 0x34, (byte) 0xf0, 0 }, blue = { 0, 0x56, 0x0f, 0 };
		// Four palette entries, with index 3 transparent.
		IndexColorModel colours = new IndexColorModel(2, 4, red, green, blue, 3);
		int width = 23, height = 9;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colours);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.getRaster().setSample(x, y, 0, (x * y + x / 3) % 4);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// No interlacing, so the file stores the rows top to bottom.
		param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(gif);
		writer.setOutput(out);
		writer.write(null, new IIOImage(image, null, null), param);
		out.close();

		// decodeGif returns width, height, then 1 for this image, then one short per pixel, row by
		// row. Each colour keeps the high nibble of each channel, so 0x12, 0x34, 0x56 becomes
		// 0x135, and the transparent index becomes 0xf000.
		short[] data = GameScreen.decodeGif(new ByteArrayInputStream(gif.toByteArray()));
		assertEquals(width, data[0]);
		assertEquals(height, data[1]);
		assertEquals(1, data[2]);
		short[] expected = { 0xf00, 0x135, 0x0f0, (short) 0xf000 };
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				assertEquals(expected[(x * y + x / 3) % 4], data[3 + y * width + x]);
	}
}
