package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: builds the game canvas on the first start, shows it and starts its timer; a pause
 * holds the game where it is and a later start resumes it. The timer ends the MIDlet once the
 * game stops running; ending it stops the game, saving its settings and progress.
 */
public class MonkeyApp extends MIDlet {

    protected void startApp() {
        GameCanvas canvas = GameCanvas.getInstance();
        // Null only before the first start; a start after a pause takes the else branch and
        // resumes the game.
        if (canvas == null) {
            GameCanvas.init(this);
            canvas = GameCanvas.getInstance();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
            canvas.startTimer();
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        GameCanvas.getInstance().hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        // Cancelled before the game is stopped, so no tick runs while it saves.
        GameCanvas.timer.cancel();
        GameCanvas.getInstance().pauseGame();
        // Ends the MIDlet whatever unconditional says.
        notifyDestroyed();
    }
}
