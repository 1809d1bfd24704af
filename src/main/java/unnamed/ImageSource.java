package unnamed;

import javax.microedition.lcdui.Image;

/** Gives the images that a scene names by id. */
public interface ImageSource {
    /**
     * null when there is no image for the id; GameScene then draws none.
     */
    Image loadImage(String id);
}
