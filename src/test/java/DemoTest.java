import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DemoTest {

	static String text() throws Exception {
		// The first line of text the panel holds.
		return new String(((char[][]) Emulator.get("ListPanel.layoutData"))[0]);
	}

	// the expiry text, then the upgrade text, then the platform request for the demo URL
	static void assertDemoEnds(String expiry) throws Exception {
		Emulator.waitScreen(33);
		assertTrue(text(), text().contains(expiry));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(32);
		assertTrue(text().contains("The full game is waiting"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(38);
		// The demo's upgrade link, as set in the demo JAD.
		assertEquals("http://localhost/full-game", Emulator.get("Sprite.k_platformUrl"));
		// A null context means the MIDlet has ended.
		assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
	}

	@Test
	public void theDemoShowsItsLimitsCountsPlaysAndEndsWhenTheTimeIsUp() throws Exception {
		Emulator.startFrom("jad/demo.jad", "Glu-Demo-Time-Limit: 4");
		Emulator.toMainMenu(false);
		assertEquals("Buy the full game,Play demo,Options,Help,About,Exit", Emulator.menu());

		// Play shows the demo information with its limits, then the level; the plays left are stored
		Emulator.choose("Play demo");
		Emulator.waitScreen(31);
		// The plays left are counted before this play is used up.
		assertTrue(text(), text().contains("2 level(s) to play.\n4 seconds of play.\n3 of 3 plays left."));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(101);
		// Record 2 holds the plays left, 3 less this one.
		assertEquals(2, ((byte[]) Emulator.call("Sprite", "readRecord", new Integer(2), new Integer(1)))[0]);

		// the time limit passes during play
		assertDemoEnds("The demo time has run out.");
	}
}
