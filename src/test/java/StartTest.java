/*
 * Walks the emulated game from launch through the sound question, loading and intro to the main
 * menu, checking the menu labels and static fields after each screen is reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughTheLogoLoadingAndIntroToTheMainMenu() throws Exception {
		Emulator.start();
		Emulator.waitScreen(30);
		assertEquals("No,Yes", Emulator.menu());
		assertEquals("Do you want sound?", new String((char[]) Emulator.get("ListPanel.subtitleText")));
		// Answering Yes must switch music on.
		Emulator.choose("Yes");
		Emulator.waitScreen(9);
		assertEquals(Boolean.TRUE, Emulator.get("Sprite.k_musicOn"));
		assertNotNull(Emulator.get("Sprite.k_currentSprite"));
		// the loader thread of screen 12 has read the intro pictures when the bar is full
		Emulator.waitScreen(13);
		assertEquals(100, Emulator.getInt("ListPanel.progress"));
		// Two intro frames have been loaded.
		assertEquals(2, ((Object[]) Emulator.get("Sprite.k_frameSprites")).length);
		Emulator.waitScreen(14);
		assertEquals(4, Emulator.getInt("ListPanel.mode"));
		assertEquals(1, Emulator.getInt("Sprite.k_introFrame"));
		Thread.sleep(300);
		Emulator.press(Emulator.FIRE);
		Thread.sleep(300);
		// One FIRE press moves the intro from frame 1 to 2, and the next press leaves the intro
		// for screen 18.
		assertEquals(2, Emulator.getInt("Sprite.k_introFrame"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(18);
		assertEquals("Play,Options,Help,About,Exit", Emulator.menu());
	}
}
