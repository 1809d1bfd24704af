package unnamed;

import javax.microedition.lcdui.Graphics;

/** A full-screen view of a given size. */
public abstract class Screen {
    public int width;
    public int height;

    /**
     * The size is kept as given; subclasses draw to it in paint.
     */
    public Screen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void paint(Graphics g);
}
