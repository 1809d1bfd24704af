package unnamed;

import javax.microedition.lcdui.Graphics;

/** The overlay scene. */
public final class GameScene extends Screen {
    public boolean ready;

    public GameScene(int width, int height) {
        super(width, height);
    }

    public final void setButtons(Object[] fonts) { }
    public final void load(byte[] data) { }
    public final boolean isDone() { return false; }
    public final void resize(int width, int height) { }
    public final void start() { }
    public final void update() { }
    public final void paint(Graphics g) { }
    public final void handleKey(int keyCode) { }
}
