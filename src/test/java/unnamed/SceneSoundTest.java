/*
 * Tests the overlay scene, the menu sounds and the vibration in the started MIDlet, with every
 * test beginning at main menu view 7. The class setup taps fire until that view is up. The
 * vibration test swaps MicroEmulator's static device for a proxy that records the vibrate argument
 * and forwards every call, then restores the real device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The overlay scene, the sounds and the vibration, in the running MIDlet. */
public class SceneSoundTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void toMainMenu() {
        canvas = Phone.start();
        // At most 10 fire taps to get past the opening views.
        for (int i = 0; i < 10 && Phone.view() != 7; i++) {
            tap(Phone.FIRE);
        }
        assertEquals(7, Phone.view());
    }

    /** A press and release inside one tick (a held key would act again on the view it opens); the
     * views settle only while the overlay is closed, and fire here opens it. */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Phone.sleep(60);
        if (keyCode != Phone.FIRE && !canvas.sceneVisible) {
            Phone.waitUntilReady();
        }
    }

    @Test
    public void overlayOpensFromTheMainMenuAndClosesBackToIt() {
        // Five downs and fire open the overlay from the main menu.
        for (int i = 0; i < 5; i++) {
            tap(Phone.DOWN);
        }
        tap(Phone.FIRE);
        // Waits at most 100 × 20 ms = 2 s for the scene to be ready.
        for (int i = 0; i < 100 && !(canvas.sceneVisible && canvas.scene.ready); i++) {
            Phone.sleep(20);
        }
        assertTrue(canvas.sceneVisible);
        tap(Phone.DOWN);
        assertEquals(1, canvas.scene.focus);
        tap(Phone.UP);
        tap(Phone.UP);
        // Two ups from focus 1 go to 0 and then wrap to the last text.
        assertEquals(canvas.scene.texts.length - 1, canvas.scene.focus);
        // The right soft key closes the overlay and goes back to view 7.
        tap(Phone.RIGHT_SOFT);
        assertFalse(canvas.sceneVisible);
        assertEquals(7, Phone.view());
    }

    /** The first start answered yes to the sound question, so moving in the menu plays sound 6. */
    @Test
    public void menuSoundsPlayWhileSoundIsOnAndStopWhenItIsTurnedOff() {
        Phone.sleep(450);
        tap(Phone.DOWN);
        tap(Phone.UP);
        assertEquals(6, canvas.sound.lastSoundId);
        Player player = (Player) canvas.sound.getSoundObject(6);
        assertEquals(Player.STARTED, player.getState());
        canvas.setSfx(false);
        // Turning effects off stops the player back to PREFETCHED but does not deallocate it.
        assertEquals(Player.PREFETCHED, player.getState());
    }

    @Test
    public void vibrationReachesTheDevice() throws Exception {
        final Device device = DeviceFactory.getDevice();
        final int[] vibrated = new int[1];
        // DeviceFactory's private static device field is replaced by reflection.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    vibrated[0] = ((Integer) args[0]).intValue();
                }
                return method.invoke(device, args);
            }
        }));
        try {
            canvas.setVibrate(true);
        } finally {
            field.set(null, device);
        }
        assertEquals(250, vibrated[0]);
    }
}
