import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SwitchTest {

	/**
	 * Copies a 40 by 16 block with scan length 40, so equal blocks give equal arrays.
	 */
	static int[] region(Image image, int x, int y) {
		int[] rgb = new int[40 * 16];
		image.getRGB(rgb, 0, 40, x, y, 40, 16);
		return rgb;
	}

	@Test
	public void keyCodesReversedSoftkeysDoubleBufferCanvasVarianceAndLocalisationTest() throws Exception {
		Emulator.start("Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22", "Glu-Back-Key-Code: -11",
				"Glu-Softkey-Reverse: true", "Glu-Use-Double-Buffer: true", "Glu-Canvas-Variance: -20",
				"Glu-Test-Localisation: true");
		Emulator.waitScreen(30);
		// locale strings show their ids
		assertEquals("570360174,570360168", Emulator.menu());
		assertEquals(300, Emulator.getInt("Sprite.k_screenHeight"));

		// reversed, the right key code selects
		Emulator.display().keyPressed(-22);
		Emulator.waitScreen(9);
		// FIRE is pressed until screen 18, however many intro frames there are.
		while (Emulator.screen() != 18) {
			Emulator.press(Emulator.FIRE);
		}
		assertTrue(Emulator.menu().startsWith("570360077,"));

		// the frame is drawn into the back buffer: the menu's selection bar is there
		Image buffer = (Image) Emulator.get("Sprite.k_bufferImage");
		assertNotNull(buffer);
		Thread.sleep(300);
		int[] rgb = new int[1];
		buffer.getRGB(rgb, 0, 1, 120, Emulator.getInt("ListPanel.topPadding") + 2, 1, 1);
		// getRGB gives ARGB, so the mask drops alpha before the colour is compared.
		assertEquals(10626560, rgb[0] & 0xFFFFFF);
		// reversed, the right softkey's label (frame 1) is drawn on the left, OK (frame 0) on the right
		Image softkeys = (Image) Emulator.get("Sprite.k_softkeyImage.image");
		// Label frames sit 40 wide side by side in the strip and are drawn in the bottom 16 rows,
		// y 284.
		assertArrayEquals(region(softkeys, 40, 0), region(buffer, 0, 300 - 16));
		assertArrayEquals(region(softkeys, 0, 0), region(buffer, 200, 300 - 16));

		// the back key code asks to exit; the left key code, reversed, is back; -6 is no softkey now
		Emulator.press(-11);
		Emulator.waitScreen(30);
		Emulator.press(-21);
		Emulator.waitScreen(18);
		Emulator.press(-6);
		Thread.sleep(300);
		assertEquals(18, Emulator.screen());
	}
}
