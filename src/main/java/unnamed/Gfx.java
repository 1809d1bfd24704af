package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and sprites by resource id. The game's art is not in the jar, so every image is the blank
 * placeholder that ImageLoader gives.
 */
public final class Gfx {
    /**
     * Integer ids to their Image; an entry stays until it is released.
     */
    public static final Hashtable loaded = new Hashtable();

    /** Pairs of (colour id, RGB). */
    public static final int[] COLOURS = {231, 0x000000, 232, 0xffcc00};

    public static final void loadFonts(ImageLoader loader) {
    }

    public static final void loadSprites(ImageLoader loader) {
        loadImage(loader, 189);
    }

    public static final void loadIcons(ImageLoader loader) {
    }

    public static final boolean loadImage(ImageLoader loader, int id) {
        // Loaded once: a later load of the same id keeps the first image and still reports true.
        if (!loaded.containsKey(new Integer(id))) {
            loaded.put(new Integer(id), loader.getImage(id));
        }
        return true;
    }

    public static final boolean loadResource(ImageLoader loader, int id) {
        return loadImage(loader, id);
    }

    /**
     * The second argument is not read; the next load of the id reads the resource again.
     */
    public static final void release(int id, int unused) {
        loaded.remove(new Integer(id));
    }

    /** State 0 releases the resource. */
    public static final void setResourceFlag(int id, int state) {
        // Any other state leaves the image loaded.
        if (state == 0) {
            release(id, 0);
        }
    }

    public static final Image getImage(int id) {
        return (Image) loaded.get(new Integer(id));
    }

    /** Draws a frame of a loaded sprite; the placeholder has one blank frame. */
    public static final void drawFrame(Graphics g, int sprite, int frame, int x, int y) {
        Image image = getImage(sprite);
        // Beyond its sign the frame is not used; an unloaded sprite draws nothing.
        if (image != null && frame >= 0) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Sets the colour that the table gives the id. */
    public static final void setColour(Graphics g, int id) {
        // No break, so a repeated id ends on its last colour; an unlisted id leaves the colour
        // unchanged.
        for (int i = 0; i < COLOURS.length; i += 2) {
            if (COLOURS[i] == id) {
                g.setColor(COLOURS[i + 1]);
            }
        }
    }
}
