import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. As a Runnable it is the loader thread that screen 12 starts.
 */
public final class GluMIDletTrans2 extends MIDlet implements Runnable {

	private boolean started;

	// A JAD property, or def when the JAD does not set it.
	public String getProperty(String key, String def) {
		String value = getAppProperty(key);
		return value == null ? def : value;
	}

	protected void startApp() {
		Sprite.k_midlet = this;
		// startApp runs again after each pauseApp; only the first call creates the canvas.
		if (!started) {
			started = true;
			Display.getDisplay(this).setCurrent(Sprite.createCanvas());
		}
		// This resumes on every start, the first included.
		Sprite.resumeGame();
	}

	protected void pauseApp() {
		Sprite.pauseGame(true);
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void run() {
		Sprite.loadStartupData();
		// Frees the loader's slot once startup data is in.
		Sprite.k_threads[0] = null;
	}
}
