package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The device's drawing defaults. */
public final class Environment {

    /**
     * Makes g the graphics that text is drawn on, and clears its clip, colour, font and
     * translation.
     */
    public static final void resetGraphics(Graphics g) {
        Effects.setGraphics(g);
        // translate adds to the current offset, so moving by its negative puts the origin back at
        // 0, 0.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // The clip is 240 by 320 whatever the canvas size.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
    }
}
