/*
 * Starts the MIDlet once under MicroEmulator in headless mode and shares it and its main canvas
 * through static fields with every test class that extends this one. Tests drive it from the JUnit
 * thread by calling key handlers and commands directly, then use waitFor to poll until the
 * MIDlet's own threads have reached the expected state.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless mode on the 101 x 80 phone, once per JVM. */
public abstract class MidletTest {
	static LicenseMidlet midlet;
	static GameScreen screen;

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Every subclass runs this before its tests in the same JVM; later calls keep the running
		// MIDlet and whatever state earlier tests left behind.
		if (midlet != null)
			return;
		Headless.main(new String[] { "--usesystemclassloader", "--device", "stubs/device.xml",
				"--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "LicenseMidlet" });
		midlet = (LicenseMidlet) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.getMainScreen() != null && midlet.getMainScreen().menuThread != null);
		screen = midlet.getMainScreen();
	}

	static void waitFor(Condition condition) throws Exception {
		// Checks the condition every 5 ms and fails with "timed out" once 10 seconds have passed.
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(5))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** A key held for a few frames, as a player presses it. */
	static void tap(int keyCode) throws Exception {
		screen.keyPressed(keyCode);
		Thread.sleep(60);
		screen.keyReleased(keyCode);
	}

	static void press(int gameAction) throws Exception {
		tap(screen.getKeyCode(gameAction));
	}

	static void toMenu() throws Exception {
		midlet.showScreen(LicenseMidlet.SCREEN_MENU);
		waitFor(() -> screen.menuThread != null && screen.selectedCommand != null);
	}

	static String label(int index) {
		Command[] commands = screen.commands;
		return commands[index].getLabel();
	}
}
