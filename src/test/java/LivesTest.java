import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesTest {

	// in play, past the level's opening black and dialog
	static void loseAllHealth() throws Exception {
		// Waits out the opening black pause, mode 5.
		while (Emulator.getInt("GameLogic.session.mode") != 0) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		// Closes the dialog if it is still open, so play runs.
		if (Emulator.getInt("ListPanel.mode") == 20) {
			Emulator.press(Emulator.FIRE);
		}
		Object player = Emulator.get("GameLogic.session.player");
		// 0 hp sends GameLogic to spend a spare life or end the game.
		player.getClass().getField("hp").setInt(player, 0);
		// Gives the loop time to act on it.
		Thread.sleep(400);
	}

	@Test
	public void blackPauseThenASpareLifeRestartsTheLevelAndWithNoneTheGameIsOver() throws Exception {
		Emulator.start();
		Emulator.toMainMenu(false);
		Emulator.set("GameLogic", "unlockedLevels", new Integer(3));
		Emulator.choose("Play");
		Emulator.waitScreen(41);
		Emulator.choose("Level 4");
		Emulator.waitScreen(101);

		// level 4 opens in black (Level mode 5), then plays on with its dialog
		assertEquals(5, Emulator.getInt("GameLogic.session.mode"));
		// Three seconds outlast the opening black.
		Thread.sleep(3000);
		assertEquals(0, Emulator.getInt("GameLogic.session.mode"));
		assertEquals(20, Emulator.getInt("ListPanel.mode"));
		Emulator.press(Emulator.FIRE);

		// two spare lives on this level; losing all health goes back to the start with one fewer
		int[] start = Emulator.player();
		// stats[19] holds the spare lives.
		assertEquals(2, ((int[]) Emulator.get("GameLogic.session.player.stats"))[19]);
		Emulator.hold(Emulator.RIGHT, 800);
		assertTrue(Emulator.player()[0] > start[0]);
		loseAllHealth();
		assertEquals(start[0], Emulator.player()[0]);
		assertEquals(30, Emulator.getInt("GameLogic.session.player.hp"));
		assertEquals(1, ((int[]) Emulator.get("GameLogic.session.player.stats"))[19]);
		// The second loss spends the last spare life; the third finds none left.
		loseAllHealth();
		loseAllHealth();

		// with none left the game is over: its message, then the score table with the new entry
		Emulator.waitScreen(102);
		assertTrue(new String(((char[][]) Emulator.get("ListPanel.layoutData"))[0]).contains("Game over"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(20);
		// The entry takes its name from hudLabels[0].
		assertEquals("Rex", ((Object[]) Emulator.get("ListPanel.items"))[0]);
		assertTrue(new String(((char[][]) Emulator.get("ListPanel.layoutData"))[0]).contains("1. Rex"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(18);
	}
}
