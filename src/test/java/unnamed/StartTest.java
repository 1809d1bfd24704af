/*
 * Starts the game through Phone, presses keys and checks the view numbers and texts reached, first
 * on a fresh start and then after a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The first start, and a start with saved settings, through the real MIDlet and GameCanvas. */
public class StartTest {

    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenuInThatLanguage() {
        GameCanvas canvas = Phone.start();
        assertEquals(0, Phone.view());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.view());
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.view());
        Phone.press(Phone.FIRE);
        // The final view is 7 or 8, depending on whether the scene is ready.
        assertEquals(canvas.isSceneReady() ? 7 : 8, Phone.view());
        assertEquals("Hauptmenü", canvas.textTable.allocBuffer(183).toString());

        // After the restart the first start's language choice is kept, so the first view is 1 and
        // its text is already German.
        canvas = Phone.restart();
        assertEquals(1, Phone.view());
        assertEquals("Ton", canvas.textTable.allocBuffer(172).toString());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(canvas.isSceneReady() ? 7 : 8, Phone.view());
    }
}
