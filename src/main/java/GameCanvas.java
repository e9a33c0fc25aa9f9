import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Its thread runs the game loop; painting, keys, visibility and size changes
 * are handed to Sprite.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public GameCanvas() {
		// The screen size Sprite works with includes the softkey area.
		setFullScreenMode(true);
	}

	public void run() {
		Sprite.runGameLoop();
	}

	protected void paint(Graphics g) {
		Sprite.renderScreen(g);
	}

	protected void keyPressed(int keyCode) {
		// Set before handling, so ListPanel sees this press.
		InputState.pending = true;
		Sprite.handleKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		Sprite.handleKey(keyCode, false);
	}

	protected void hideNotify() {
		// With k_ignoreNotify set, visibility changes neither pause nor resume.
		if (!Sprite.k_ignoreNotify) {
			Sprite.pauseGame(true);
		}
	}

	protected void showNotify() {
		if (!Sprite.k_ignoreNotify) {
			Sprite.resumeGame();
		}
	}

	protected void sizeChanged(int w, int h) {
		Sprite.setScreenSize(w, h);
	}
}
