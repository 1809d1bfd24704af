/*
 * Returns the loaded image of a sprite by its id; the frame and flags do not change the result.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** Frames of loaded sprites. */
public final class AssetLoader {

    public static final Image getSprite(int sprite, int frame, int flags) {
        return Gfx.getImage(sprite);
    }
}
