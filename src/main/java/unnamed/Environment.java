package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The device's drawing defaults. */
public final class Environment {

    /** Clears the clip and sets black, the default font and no translation. */
    public static final void resetGraphics(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
    }
}
