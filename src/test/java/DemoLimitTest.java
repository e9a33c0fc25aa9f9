/*
 * Runs the demo JAD with game and play limits of one, keeping record stores as files under a fresh
 * user.home so a second start sees them. It checks both expiry paths: first reaching the level's
 * end past the game limit, then starting again with no plays left.
 */
import org.junit.Test;

public class DemoLimitTest {

	@Test
	public void theDemoEndsPastTheGameLimitAndWhenThePlaysAreUsedUp() throws Exception {
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
		Emulator.rms = "file";
		Emulator.startFrom("jad/demo.jad", "Glu-Demo-Game-Limit: 1", "Glu-Demo-Play-Limit: 1");
		Emulator.toMainMenu(false);
		Emulator.choose("Play demo");
		Emulator.waitScreen(31);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(101);
		Thread.sleep(300);
		Emulator.press(Emulator.FIRE);
		Emulator.walkToEnd();
		DemoTest.assertDemoEnds("You have used up this demo.");

		// the next start finds no plays left
		Emulator.startFrom("jad/demo.jad", "Glu-Demo-Game-Limit: 1", "Glu-Demo-Play-Limit: 1");
		Emulator.toMainMenu(false);
		Emulator.choose("Play demo");
		DemoTest.assertDemoEnds("You have used up this demo.");
	}
}
