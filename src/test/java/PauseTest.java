import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

	static long elapsed() throws Exception {
		// The level's clock, which stops while a pause screen shows.
		return ((Long) Emulator.get("Level.elapsedTime")).longValue();
	}

	// the level does not advance while a pause screen shows
	static void assertHeld() throws Exception {
		long time = elapsed();
		Thread.sleep(800);
		assertEquals(time, elapsed());
	}

	@Test
	public void thePauseMenuAndTheInterruptionScreen() throws Exception {
		// A frame gap above 600 ms opens the interruption screen.
		Emulator.toLevel("Glu-Idle-Threshold: 600");
		int[] start = Emulator.player();
		Emulator.hold(Emulator.RIGHT, 600);
		int[] at = Emulator.player();

		// the left softkey opens the pause menu; Resume returns where play stood
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitScreen(29);
		assertEquals("Resume,Restart,Music off,Help,Quit", Emulator.menu());
		assertHeld();
		Emulator.choose("Resume");
		Emulator.waitScreen(101);
		assertEquals(at[0], Emulator.player()[0]);
		// Resuming with no dialog open lets the panel go.
		assertEquals(Boolean.FALSE, Emulator.get("ListPanel.ready"));
		int camera = Emulator.getInt("GameLogic.session.cameraX");
		Emulator.hold(Emulator.RIGHT, 1500);
		// The camera follows the player, so play is running again.
		assertTrue(Emulator.getInt("GameLogic.session.cameraX") > camera);

		// the music item toggles music; Help shows the help and back returns to the menu
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitScreen(29);
		Emulator.choose("Music off");
		Emulator.waitMenu("Resume,Restart,Music on,Help,Quit");
		assertEquals(Boolean.TRUE, Emulator.get("Sprite.k_musicOn"));
		assertEquals("Resume,Restart,Music on,Help,Quit", Emulator.menu());
		Emulator.choose("Help");
		Emulator.waitScreen(42);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(29);

		// Restart asks, and Yes reloads the level from its start
		Emulator.choose("Restart");
		Emulator.waitScreen(30);
		Emulator.choose("Yes");
		Emulator.waitScreen(101);
		Thread.sleep(300);
		Emulator.press(Emulator.FIRE);
		// Restart puts the player back at the level's start.
		assertEquals(start[0], Emulator.player()[0]);

		// pauseApp and a frame gap above the idle threshold open the interruption screen; Continue
		// returns to play as it stood
		Emulator.hold(Emulator.RIGHT, 600);
		at = Emulator.player();
		MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.midlet);
		// pauseApp then startApp brings up the interruption screen.
		access.pauseApp();
		Thread.sleep(300);
		access.startApp();
		Emulator.waitScreen(40);
		assertEquals("Continue,Quit", Emulator.menu());
		assertHeld();
		Emulator.choose("Continue");
		Emulator.waitScreen(101);
		// Continue returns to play where it stood.
		assertEquals(at[0], Emulator.player()[0]);
		// Holding the MIDlet's lock for 1 s stalls the loop past the 600 ms threshold.
		synchronized (Emulator.midlet) {
			Thread.sleep(1000);
		}
		Emulator.waitScreen(40);

		// Quit asks, and Yes returns to the main menu with the level released
		Emulator.choose("Quit");
		Emulator.waitScreen(30);
		Emulator.choose("Yes");
		Emulator.waitScreen(18);
		// Quitting releases the level and clears the session.
		assertNull(Emulator.get("GameLogic.session"));
		assertTrue(Emulator.menu().startsWith("Play,"));
	}
}
