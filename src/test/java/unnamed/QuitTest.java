package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit from the main menu ends the MIDlet (in its own JVM: the game does not come back). */
public class QuitTest {

    @Test
    public void quitAsksFirstThenEndsTheMidlet() {
        GameCanvas game = FrontEndTest.game = Phone.start();
        FrontEndTest.home();
        FrontEndTest.choose(FrontEndTest.QUIT);
        assertEquals(21, Phone.view());
        FrontEndTest.choose(FrontEndTest.NO);
        assertTrue(FrontEndTest.atMenu());
        FrontEndTest.choose(FrontEndTest.QUIT);
        Phone.press(Phone.LEFT);
        game.keyPressed(Phone.FIRE);
        game.keyReleased(Phone.FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(game.app) != null; i++) {
            Phone.sleep(20);
        }
        assertFalse(game.running);
        assertNull(MIDletBridge.getMIDletContext(game.app));
    }
}
