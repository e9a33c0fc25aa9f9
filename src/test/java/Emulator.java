import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host (240x320, record stores in memory) and reads and
 * drives it as the host does. The game's classes live in the host's MIDlet class loader, so they
 * are reached by name.
 */
public class Emulator {

	/**
	 * MicroEmulator's codes for the two softkeys.
	 */
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	/**
	 * The keypad digits as key codes: 2, 8, 4, 6 and 5.
	 */
	public static final int UP = 50;
	public static final int DOWN = 56;
	public static final int LEFT = 52;
	public static final int RIGHT = 54;
	public static final int FIRE = 53;

	static MIDlet midlet;
	// "file" keeps record stores across starts, under user.home
	static String rms = "memory";

	/** Starts the game with the project's JAD plus the given "Key: value" lines. */
	public static void start(String... jadLines) throws Exception {
		startFrom("jad/game.jad", jadLines);
	}

	/** Starts the game with a JAD of the project's, its lines replaced or added by these. */
	public static void startFrom(String base, String... jadLines) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		for (String line : new String(java.nio.file.Files.readAllBytes(new File(base).toPath()), "UTF-8")
				.split("\n")) {
			boolean replaced = false;
			for (String extra : jadLines) {
				// Keys are matched with their colon, so "Glu-Demo:" never matches
				// "Glu-Demo-Enabled:". A line with no colon gives an empty key, which every extra
				// starts with, so such lines are dropped whenever extras are given.
				replaced |= extra.startsWith(line.substring(0, line.indexOf(':') + 1));
			}
			if (!replaced) {
				w.write(line + "\n");
			}
		}
		// Extras go after the base lines, replacing or adding.
		for (String extra : jadLines) {
			w.write(extra + "\n");
		}
		w.close();
		// Headless returns once the MIDlet is launched; the game then runs on its own threads.
		Headless.main(new String[] { "--rms", rms, "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", "GluMIDletTrans2" });
		midlet = MIDletBridge.getCurrentMIDlet();
		// Fails at once rather than at the first field read.
		if (midlet == null || !midlet.getClass().getName().equals("GluMIDletTrans2")) {
			throw new IllegalStateException("the MIDlet did not start");
		}
	}

	static Class<?> type(String name) throws Exception {
		// true runs the class's static initialisers if they have not run yet.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	static Field field(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of a game class; "Class.field.field" follows object fields. */
	public static Object get(String path) throws Exception {
		String[] p = path.split("\\.");
		Object value = field(p[0], p[1]).get(null);
		for (int i = 2; i < p.length; i++) {
			// Only fields declared on the object's own class are found, not inherited ones.
			Field f = value.getClass().getDeclaredField(p[i]);
			f.setAccessible(true);
			value = f.get(value);
		}
		return value;
	}

	public static int getInt(String path) throws Exception {
		return ((Number) get(path)).intValue();
	}

	public static int getIntOf(Object object, String name) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(object)).intValue();
	}

	public static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	public static Object call(String cls, String name, Object... args) throws Exception {
		for (Method m : type(cls).getDeclaredMethods()) {
			// The first static method with this name and argument count wins.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static int screen() throws Exception {
		return getInt("Sprite.k_screenId");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key, holds it for ms and lets it go. */
	public static void hold(int key, long ms) throws Exception {
		DisplayAccess display = display();
		display.keyPressed(key);
		Thread.sleep(ms);
		display.keyReleased(key);
		// Lets the game loop see the release before the next key.
		Thread.sleep(200);
	}

	public static void keyDown(int key) {
		display().keyPressed(key);
	}

	public static void keyUp(int key) {
		display().keyReleased(key);
	}

	public static void press(int key) throws Exception {
		hold(key, 150);
	}

	/** Waits up to 15 s for a screen. */
	public static void waitScreen(int id) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (screen() != id) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + id + " not reached; at " + screen());
			}
			Thread.sleep(50);
		}
		// Lets the new screen finish entering before it is read.
		Thread.sleep(150);
	}

	/** Waits up to 5 s for the menu on screen to read these labels (starting music may be slow). */
	public static void waitMenu(String labels) throws Exception {
		// Gives up quietly after 50 tries of 100 ms; the caller asserts.
		for (int i = 0; i < 50 && !labels.equals(menu()); i++) {
			Thread.sleep(100);
		}
	}

	/** The labels of the menu on screen. */
	public static String menu() throws Exception {
		Object[] items = (Object[]) get("ListPanel.items");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			b.append(i > 0 ? "," : "").append(items[i]);
		}
		return b.toString();
	}

	public static String selected() throws Exception {
		return (String) ((Object[]) get("ListPanel.items"))[getInt("ListPanel.selectedIndex")];
	}

	/** Moves the menu selection to the item with this label and picks it. */
	public static void choose(String label) throws Exception {
		// Menus wrap, so 12 presses reach any item of a menu of up to 12.
		for (int i = 0; i < 12 && !label.equals(selected()); i++) {
			press(DOWN);
		}
		if (!label.equals(selected())) {
			throw new AssertionError(label + " not in " + menu());
		}
		press(FIRE);
	}

	/** Starts the game and plays: from the main menu to the first level, its dialog closed. */
	public static void toLevel(String... jadLines) throws Exception {
		start(jadLines);
		toMainMenu(false);
		choose("Play");
		waitScreen(101);
		Thread.sleep(300);
		press(FIRE);
		Thread.sleep(300);
	}

	/** Walks right, jumping and firing, until the screen is no longer 101 (at most 60 s). */
	public static void walkToEnd() throws Exception {
		keyDown(RIGHT);
		long end = System.currentTimeMillis() + 60000;
		while (screen() == 101 && System.currentTimeMillis() < end) {
			// Each round jumps and fires, about 700 ms.
			press(UP);
			press(FIRE);
		}
		keyUp(RIGHT);
	}

	/** The last of the level's visible things of this kind. */
	public static Object spriteOfKind(int kind) throws Exception {
		java.util.Vector sprites = (java.util.Vector) get("GameLogic.session.visibleSprites");
		Object found = null;
		for (int i = 0; i < sprites.size(); i++) {
			// Later matches replace earlier ones, so the last in draw order is returned.
			if (getIntOf(sprites.elementAt(i), "kind") == kind) {
				found = sprites.elementAt(i);
			}
		}
		return found;
	}

	/** The world position of the player, in world units: x, y. */
	public static int[] player() throws Exception {
		// Shifting out 10 fraction bits gives world units.
		return new int[] { getInt("GameLogic.session.player.worldX") >> 10, getInt("GameLogic.session.player.worldY") >> 10 };
	}

	/** From the start, answers the sound question and skips to the main menu. */
	public static void toMainMenu(boolean sound) throws Exception {
		waitScreen(30);
		choose(sound ? "Yes" : "No");
		// FIRE skips the screens between the sound question and the main menu.
		while (screen() != 18) {
			press(FIRE);
		}
	}
}
