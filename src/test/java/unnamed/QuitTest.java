/*
 * Quits the running MIDlet from the main menu through a confirmation view, backing out once with
 * NO first. Cash raised just before confirming is taken back from memory afterwards, so only the
 * progress saved on the way out can restore it. FrontEndTest's helpers share the game through
 * FrontEndTest.game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit from the main menu ends the MIDlet, saving the progress (in its own JVM: the game does not come back). */
public class QuitTest {

    @Test
    public void quitAsksFirstThenEndsTheMidlet() {
        // FrontEndTest's helpers act on its static game field, so it is set before home() and
        // choose().
        GameCanvas game = FrontEndTest.game = Phone.start();
        FrontEndTest.home();
        FrontEndTest.choose(FrontEndTest.QUIT);
        assertEquals(21, Phone.view());
        FrontEndTest.choose(FrontEndTest.NO);
        assertTrue(FrontEndTest.atMenu());
        FrontEndTest.choose(FrontEndTest.QUIT);
        int cash = game.getCash() + 1234;
        game.addCash(1234);
        // Fire goes straight to the canvas, without Phone.press's wait for settled views.
        Phone.press(Phone.LEFT);
        game.keyPressed(Phone.FIRE);
        game.keyReleased(Phone.FIRE);
        // Waits at most 100 × 20 ms = 2 s for MicroEmulator to drop the MIDlet's context.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(game.app) != null; i++) {
            Phone.sleep(20);
        }
        assertFalse(game.running);
        assertNull(MIDletBridge.getMIDletContext(game.app));
        game.addCash(-1234);
        game.loadProgress();
        assertEquals(cash, game.getCash());
    }
}
