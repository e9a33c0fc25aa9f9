/*
 * With Glu-Locale set to multi, the game opens a language picker on screen 4. Choosing French
 * gives the sound question and the main menu French labels.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocaleTest {

	@Test
	public void multiLocaleOpensThePickerAndTheChoiceGivesTheMenusItsStrings() throws Exception {
		Emulator.start("Glu-Locale: multi");
		Emulator.waitScreen(4);
		assertEquals("English,Français", Emulator.menu());
		Emulator.choose("Français");
		Emulator.waitScreen(30);
		assertEquals("Non,Oui", Emulator.menu());
		Emulator.choose("Non");
		while (Emulator.screen() != 18) {
			Emulator.press(Emulator.FIRE);
		}
		assertEquals("Jouer,Options,Aide,À propos,Quitter", Emulator.menu());
	}
}
