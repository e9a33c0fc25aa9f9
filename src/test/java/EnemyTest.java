/*
 * Plays level 1 from the main menu. It checks that the opening dialog holds play until 5, that
 * touching the walking guard costs 5 hp, and that two shots kill the guard and remove it from the
 * visible sprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class EnemyTest {

	@Test
	public void theStartDialogHoldsPlayAndAnEnemyHurtsOnTouchAndDiesOfShots() throws Exception {
		Emulator.start();
		Emulator.toMainMenu(false);
		Emulator.choose("Play");
		Emulator.waitScreen(101);
		Thread.sleep(300);

		// the dialog names its speaker and holds play until 5 closes it
		assertEquals(20, Emulator.getInt("ListPanel.mode"));
		assertEquals("Rex", ((String[]) Emulator.get("Level.hudLabels"))[Emulator.getInt("ListPanel.focusIndex")]);
		assertTrue(new String(((char[][]) Emulator.get("ListPanel.layoutData"))[0]).startsWith("Find the way out."));
		// Player x is in world units (worldX >> 10); while the dialog shows, holding right must
		// leave it unchanged.
		int x = Emulator.player()[0];
		Emulator.hold(Emulator.RIGHT, 500);
		assertEquals(x, Emulator.player()[0]);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, Emulator.getInt("ListPanel.mode"));
		Emulator.hold(Emulator.RIGHT, 500);
		assertTrue(Emulator.player()[0] > x);

		// past the step the guard has come into view, walking; touching it costs health
		Emulator.hold(Emulator.RIGHT, 3000);
		// The hold before this left the player against the step's wall; jumping with right held
		// climbs onto the step.
		Emulator.keyDown(Emulator.RIGHT);
		Emulator.press(Emulator.UP);
		Emulator.keyUp(Emulator.RIGHT);
		Emulator.hold(Emulator.RIGHT, 600);
		Object guard = Emulator.spriteOfKind(1);
		int guardX = Emulator.getIntOf(guard, "worldX");
		Thread.sleep(200);
		assertTrue(Emulator.getIntOf(guard, "worldX") != guardX);
		// Waits up to 10 s for the guard to touch the player; health must then go from 30 to
		// exactly 25.
		long end = System.currentTimeMillis() + 10000;
		while (Emulator.getInt("GameLogic.session.player.hp") == 30 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(25, Emulator.getInt("GameLogic.session.player.hp"));

		// once it walks away to the right, two shots take its 6 hp, and it goes
		while ((Emulator.getIntOf(guard, "worldX") >> 10) < Emulator.player()[0] + 40) {
			Thread.sleep(50);
		}
		// Firing only once the guard is at least 40 units ahead to the right; each shot takes 3
		// hp, so 6 goes to 3, then 0.
		Emulator.press(Emulator.FIRE);
		Thread.sleep(300);
		assertEquals(3, Emulator.getIntOf(guard, "hp"));
		Emulator.press(Emulator.FIRE);
		Thread.sleep(300);
		assertEquals(0, Emulator.getIntOf(guard, "hp"));
		// A guard at 0 hp is dropped from visibleSprites.
		assertFalse(((Vector) Emulator.get("GameLogic.session.visibleSprites")).contains(guard));
	}
}
