package unnamed;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in a headless MicroEmulator inside the test's JVM (system class loader,
 * record stores in memory) and plays it through the key input that GameCanvas receives.
 */
public final class Phone {
    /**
     * Key codes passed unchanged to keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet once for the whole test run and waits until a view is up. */
    public static GameCanvas start() {
        // The MIDlet runs once per JVM, and later calls and test classes reuse the same canvas, so
        // state carries over between tests.
        if (GameCanvas.getInstance() == null) {
            // With the system class loader the game's classes are the ones the test uses, so the
            // GameCanvas statics read here are the game's own.
            Headless.main(new String[]{"--usesystemclassloader", "com.ea.nfs10.MonkeyApp", "--propertiesjad", "street-racer.jad"});
        }
        waitUntilReady();
        return GameCanvas.getInstance();
    }

    /** Starts the game again as after a stop: the MIDlet builds a new GameCanvas that reads the saved records. */
    public static GameCanvas restart() {
        javax.microedition.midlet.MIDlet app = GameCanvas.getInstance().app;
        // Cleared so that start() waits for the canvas that startApp builds, not the old one.
        GameCanvas.instance = null;
        try {
            // Reflection is used because startApp is protected on MIDlet.
            java.lang.reflect.Method startApp = app.getClass().getDeclaredMethod("startApp");
            startApp.setAccessible(true);
            startApp.invoke(app);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return start();
    }

    /** The view on top of the command queue once nothing is pending. */
    public static int view() {
        waitUntilReady();
        return GameCanvas.getInstance().input.topSlot();
    }

    /** Taps a key (an lcdui key code) within one tick, then waits for the views to settle. */
    public static void press(int keyCode) {
        GameCanvas canvas = GameCanvas.getInstance();
        waitUntilReady();
        // Pressed and released together so the key acts only once.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Gives the game loop time to take the key before the readiness check, which could
        // otherwise pass on the old view.
        sleep(100);
        waitUntilReady();
    }

    /** Waits until the current view takes keys and no view change is queued. */
    public static void waitUntilReady() {
        // Gives up after 20 seconds and puts the game's state in the message.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            GameCanvas canvas = GameCanvas.getInstance();
            if (canvas != null && canvas.screen != null && GameCanvas.pendingScreen == -1 && canvas.input.mode == 0
                    && !canvas.input.isBusy() && !isLoading(canvas.input.topSlot())) {
                // Checked again after a pause, because a change can start just after the first
                // check.
                sleep(50);
                if (canvas.input.mode == 0 && !canvas.input.isBusy()) {
                    return;
                }
            }
            sleep(20);
        }
        GameCanvas canvas = GameCanvas.getInstance();
        throw new IllegalStateException("the game did not settle: screen " + canvas.screen + ", pending " + GameCanvas.pendingScreen
                + ", view " + canvas.input.topSlot() + ", mode " + canvas.input.mode + ", state " + canvas.input.getState(canvas.input.topSlot()));
    }

    private static boolean isLoading(int view) {
        return view == 2 || view == 4 || view == 6;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
