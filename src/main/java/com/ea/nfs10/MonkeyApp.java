package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: builds the game canvas on the first start, shows it and starts its timer; later
 * starts resume the timer. The timer ends the MIDlet once the game stops running.
 */
public class MonkeyApp extends MIDlet {

    protected void startApp() {
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas == null) {
            GameCanvas.init(this);
            canvas = GameCanvas.getInstance();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
        }
        canvas.startTimer();
    }

    protected void pauseApp() {
        GameCanvas.getInstance().pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.timer.cancel();
        notifyDestroyed();
    }
}
