import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: Exit destroys the MIDlet; a class of its own, as nothing runs after it. */
public class ExitTest extends MidletTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		while (screen.selectedCommand != midlet.exitCommand)
			press(Canvas.UP);
		press(Canvas.FIRE);
		// Once destroyed, the emulator no longer reports this MIDlet as current, so the test waits
		// for that.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNull(screen.menuThread);
	}
}
