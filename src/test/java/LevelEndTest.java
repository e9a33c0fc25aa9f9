/*
 * Walks level 1 to its end and checks that level 2 loads and progress is saved to record 1. It
 * checks that the level picker lists only the levels reached, and that finishing the sixth level
 * returns to the main menu with Sprite.lastLevel set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LevelEndTest {

	@Test
	public void reachingTheEndLoadsTheNextLevelSavesProgressAndTheLastEndsAtTheMenu() throws Exception {
		Emulator.toLevel();
		Emulator.walkToEnd();
		Emulator.waitScreen(101);
		assertEquals(1, Emulator.getInt("GameLogic.session.levelIndex"));
		assertEquals(1, Emulator.getInt("GameLogic.unlockedLevels"));
		// The leading int of record 1 must be 1, the same as unlockedLevels.
		byte[] saved = (byte[]) Emulator.call("Sprite", "readRecord", new Integer(1), new Integer(1));
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(saved)).readInt());

		// back at the menu, Play opens the level picker with the levels reached
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitScreen(29);
		Emulator.choose("Quit");
		Emulator.waitScreen(30);
		Emulator.choose("Yes");
		Emulator.waitScreen(18);
		Emulator.choose("Play");
		Emulator.waitScreen(41);
		assertEquals("Level 1,Level 2", Emulator.menu());

		// the last level's end returns to the main menu
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(18);
		// With 5 unlocked, the picker lists Level 1 to Level 6; choosing Level 6 loads level index
		// 5.
		Emulator.set("GameLogic", "unlockedLevels", new Integer(5));
		Emulator.choose("Play");
		Emulator.waitScreen(41);
		Emulator.choose("Level 6");
		Emulator.waitScreen(101);
		assertEquals(5, Emulator.getInt("GameLogic.session.levelIndex"));
		Thread.sleep(300);
		Emulator.press(Emulator.FIRE);
		Emulator.walkToEnd();
		Emulator.waitScreen(18);
		assertEquals(Boolean.TRUE, Emulator.get("Sprite.lastLevel"));
		assertTrue(Emulator.menu().startsWith("Play,"));
	}
}
