import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughTheLogoLoadingAndIntroToTheMainMenu() throws Exception {
		Emulator.start();
		Emulator.waitScreen(30);
		assertEquals("No,Yes", Emulator.menu());
		assertEquals("Do you want sound?", new String((char[]) Emulator.get("ListPanel.subtitleText")));
		Emulator.choose("Yes");
		Emulator.waitScreen(9);
		assertEquals(Boolean.TRUE, Emulator.get("Sprite.k_musicOn"));
		assertNotNull(Emulator.get("Sprite.k_currentSprite"));
		Emulator.waitScreen(12);
		int before = Emulator.getInt("ListPanel.progress");
		Emulator.waitScreen(13);
		assertEquals(100, Emulator.getInt("ListPanel.progress"));
		assertTrue(before < 100);
		Emulator.waitScreen(14);
		assertEquals(4, Emulator.getInt("ListPanel.mode"));
		assertEquals(1, Emulator.getInt("Sprite.k_introFrame"));
		Thread.sleep(300);
		Emulator.press(Emulator.FIRE);
		Thread.sleep(300);
		assertEquals(2, Emulator.getInt("Sprite.k_introFrame"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(18);
		assertEquals("Play,Options,Help,About,Exit", Emulator.menu());
	}
}
