import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest {

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so only the colour is compared.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void playLoadsLevelOneAndThePlayerWalksJumpsFallsAndFires() throws Exception {
		Emulator.start();
		Emulator.toMainMenu(false);
		Emulator.choose("Play");
		// a first run goes straight to level 1, loading behind the progress bar
		Emulator.waitScreen(100);
		// Mode 3 is the progress bar shown while loading.
		assertEquals(3, Emulator.getInt("ListPanel.mode"));
		Emulator.waitScreen(101);
		assertEquals(0, Emulator.getInt("GameLogic.session.levelIndex"));
		Emulator.press(Emulator.FIRE);
		Thread.sleep(300);

		// the level: background, tiles, the HUD with its health bar, the player
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		Object level = Emulator.get("GameLogic.session");
		level.getClass().getMethod("paint", Graphics.class).invoke(level, g);
		// A pixel of the red health bar in the HUD.
		assertEquals(0xDF0000, pixel(image, 40, 14));
		assertEquals(0x050404, pixel(image, 120, 60));
		int[] p = Emulator.player();
		// 24 world units are drawn as 18 pixels, so 48 units of offset land 36 pixels in.
		int screenX = (p[0] - Emulator.getInt("GameLogic.session.cameraX")) * 18 / 24;
		int screenY = (p[1] - Emulator.getInt("GameLogic.session.cameraY")) * 18 / 24;
		// The player's blue top, then its green lower part 20 pixels down.
		assertEquals(0x3070d0, pixel(image, screenX + 4, screenY + 4));
		assertEquals(0x3a7d2a, pixel(image, screenX + 4, screenY + 24));

		// without the cheats switch * leaves the music off
		Emulator.press(42);
		assertEquals(Boolean.FALSE, Emulator.get("Sprite.k_musicOn"));

		// walking right stops at the wall of the step
		int standY = p[1];
		Emulator.hold(Emulator.RIGHT, 4000);
		p = Emulator.player();
		// the player is 16 units wide
		assertEquals(10 * 24, p[0] + 16);
		assertEquals(standY, p[1]);

		// a jump gets onto the step, two cells up; walking on falls off its edge to the ground
		Emulator.keyDown(Emulator.RIGHT);
		Emulator.press(Emulator.UP);
		Emulator.keyUp(Emulator.RIGHT);
		Thread.sleep(500);
		// Two 24-unit cells up is 48 units.
		assertEquals(standY - 48, Emulator.player()[1]);
		Emulator.hold(Emulator.RIGHT, 1500);
		p = Emulator.player();
		// Past column 13, the step's far edge.
		assertTrue(p[0] > 13 * 24);
		assertEquals(standY, p[1]);
		assertTrue(Emulator.getInt("GameLogic.session.cameraX") > 0);

		// 5 fires a shot that flies away and is gone once out of view
		Emulator.press(Emulator.FIRE);
		Object shot = Emulator.spriteOfKind(17);
		int shotX = Emulator.getIntOf(shot, "worldX");
		Thread.sleep(300);
		assertTrue(Emulator.getIntOf(shot, "worldX") > shotX);
		Thread.sleep(3000);
		assertFalse(((Vector) Emulator.get("GameLogic.session.visibleSprites")).contains(shot));

		// re-filed with the highest draw order, the player is still drawn, last
		Object player = Emulator.get("GameLogic.session.player");
		player.getClass().getField("stateCode").setInt(player, 100);
		// Holds the MIDlet's lock while the visible list is re-sorted.
		synchronized (Emulator.midlet) {
			level.getClass().getMethod("refileSprite", player.getClass()).invoke(level, player);
		}
		assertEquals(player, ((Vector) Emulator.get("GameLogic.session.visibleSprites")).lastElement());
	}
}
