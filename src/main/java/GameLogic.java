import javax.microedition.lcdui.Graphics;

/**
 * The screens from 100 up: 100 loads the selected level step by step behind ListPanel's progress
 * bar, 101 plays it, 102 is game over.
 */
public final class GameLogic {

	// "Game over"
	private static final int GAME_OVER_TEXT = 570360225;

	public static Level session;
	public static int selectedLevel;
	public static int unlockedLevels;
	public static String playerName;
	public static boolean pauseRequested;
	public static boolean resetPending;

	private static int state;
	private static int loadStep;

	public static void enterState(int screen) {
		state = screen;
		switch (screen) {
		case 100:
			session = new Level();
			loadStep = 0;
			pauseRequested = false;
			break;
		case 101:
			// a level's dialog (mode 20) and its black pause keep the panel
			if (ListPanel.mode != 20 && session.mode != 5) {
				ListPanel.ready = false;
			}
			Sprite.setSoftkeyLabels(16);
			break;
		case 102:
			playerName = Level.hudLabels[0];
			session.release();
			ListPanel.setLayoutFlags(false, false, false, false);
			ListPanel.setBounds(Sprite.k_halfWidth, Sprite.k_halfHeight, Sprite.k_screenWidth - 20, 0, 176);
			ListPanel.showMessage("\u000b" + Sprite.getString(GAME_OVER_TEXT), null, null);
			Sprite.setSoftkeyLabels(1);
			Sprite.startTimer(2, 3000);
			break;
		}
	}

	public static int update(int delta) {
		switch (state) {
		case 100:
			loadStep = session.update(loadStep);
			ListPanel.progress = loadStep;
			return loadStep == 100 ? 101 : 0;
		case 101:
			if (pauseRequested) {
				pauseRequested = false;
				session.setPaused(true);
				return 40;
			}
			if (Sprite.isKeyPressed(4194304) || Sprite.isKeyPressed(2097152)) {
				return 29;
			}
			int next = session.tick(delta);
			Actor player = session.player;
			// At 0 hp a spare life takes the level back to its saved state, with one life fewer.
			if (next == 0 && player != null && player.hp <= 0 && session.mode == 0) {
				int lives = player.stats[19] - 1;
				if (lives >= 0) {
					session.restoreState();
					player.stats[19] = lives;
				} else {
					session.setMode(2);
				}
			}
			return next;
		case 102:
			if (Sprite.tickTimer(2, delta) || Sprite.isKeyPressed(16777216)) {
				return 28;
			}
			break;
		}
		return 0;
	}

	public static void paint(Graphics g) {
		if (state == 102 || session == null || session.player == null) {
			Sprite.clearScreen(g);
		} else if (loadStep == 100) {
			session.paint(g);
		}
	}

	// Leaving the game for the menu releases the running level.
	public static void reset() {
		resetPending = false;
		if (session != null && session.player != null) {
			session.release();
		}
		session = null;
	}
}
