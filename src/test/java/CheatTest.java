/*
 * Starts the game with the cheats switch in the JAD. It checks that # on the About screen opens
 * the font test. In play, * turns the music on, and # sets the player's no-damage time near
 * 10000000 ms and Level.debugMode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

	@Test
	public void cheatsShowTheFontTestOnAboutAndActOnStarAndHashInPlay() throws Exception {
		Emulator.start("Glu-Cheats-Enable: true");
		Emulator.toMainMenu(false);
		Emulator.choose("About");
		Emulator.waitScreen(26);
		Emulator.press(35);
		assertEquals("Font Test", new String((char[]) Emulator.get("ListPanel.titleText")));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(18);

		Emulator.choose("Play");
		Emulator.waitScreen(101);
		Thread.sleep(300);
		// 5 closes the level's opening dialog, so the cheat keys reach play.
		Emulator.press(Emulator.FIRE);
		Emulator.press(42);
		assertEquals(Boolean.TRUE, Emulator.get("Sprite.k_musicOn"));
		Emulator.press(35);
		// stats[29] is the time the player takes no damage, counting down from 10000000 ms
		assertTrue(((int[]) Emulator.get("GameLogic.session.player.stats"))[29] > 9990000);
		assertEquals(Boolean.TRUE, Emulator.get("Level.debugMode"));
	}
}
