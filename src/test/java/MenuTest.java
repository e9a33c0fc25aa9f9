import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void menusOptionsHelpAboutAndExit() throws Exception {
		// demo mode without a URL stays off
		Emulator.start("Glu-Demo-Enabled: true");
		Emulator.toMainMenu(false);
		assertEquals(Boolean.FALSE, Emulator.get("Sprite.k_musicOn"));

		// moving wraps around; the main menu has no history, so back asks to exit
		Emulator.press(Emulator.DOWN);
		// Down from Play.
		assertEquals("Options", Emulator.selected());
		Emulator.press(Emulator.UP);
		// Two ups from Options wrap past Play to Exit.
		Emulator.press(Emulator.UP);
		assertEquals("Exit", Emulator.selected());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(30);
		Emulator.choose("No");
		Emulator.waitScreen(18);

		// options: the music item toggles and relabels; reset asks, and Yes clears saved progress
		Emulator.choose("Options");
		Emulator.waitScreen(23);
		assertEquals("Music off,Reset progress", Emulator.menu());
		Emulator.choose("Music off");
		// Starting the music can take a while before the label changes.
		Emulator.waitMenu("Music on,Reset progress");
		assertEquals("Music on,Reset progress", Emulator.menu());
		assertEquals(Boolean.TRUE, Emulator.get("Sprite.k_musicOn"));
		// Saves progress first, so the reset has a record to clear.
		Emulator.set("GameLogic", "unlockedLevels", new Integer(3));
		Emulator.call("Sprite", "saveProgress");
		Emulator.choose("Reset progress");
		Emulator.waitScreen(30);
		Emulator.choose("Yes");
		Emulator.waitScreen(23);
		assertEquals(0, Emulator.getInt("GameLogic.unlockedLevels"));
		// The reset deletes record 1 as well as clearing the count.
		assertEquals(Boolean.FALSE, Emulator.call("Sprite", "hasRecord", new Integer(1)));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(18);

		// help scrolls with down and up; back returns
		Emulator.choose("Help");
		Emulator.waitScreen(42);
		assertTrue(new String((char[]) ((char[][]) Emulator.get("ListPanel.layoutData"))[0]).contains("5: fire"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		// Two downs must scroll the help text.
		int scrolled = Emulator.getInt("ListPanel.scrollOffset");
		assertTrue(scrolled > 0);
		Emulator.press(Emulator.UP);
		assertTrue(Emulator.getInt("ListPanel.scrollOffset") < scrolled);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(18);

		Emulator.choose("About");
		Emulator.waitScreen(26);
		assertTrue(new String(((char[][]) Emulator.get("ListPanel.layoutData"))[0]).contains("Version 1.0.0"));
		// without the cheats switch # shows no font test
		Emulator.press(35);
		// titleText stays null when no font test opens.
		assertNull(Emulator.get("ListPanel.titleText"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(18);

		// exit asks; Yes shows the closing text and 5 ends the MIDlet
		Emulator.choose("Exit");
		Emulator.waitScreen(30);
		Emulator.choose("Yes");
		Emulator.waitScreen(43);
		assertTrue(new String(((char[][]) Emulator.get("ListPanel.layoutData"))[0]).contains("Thank you"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(38);
		// A null context means the MIDlet has ended.
		assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
	}
}
