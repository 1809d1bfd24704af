package unnamed;

import javax.microedition.lcdui.Graphics;

/** Plays an animation of a sprite. */
public final class Animator {
    public final void setAnimation(int id, int frames) { }
    public final void setActive(boolean active) { }
    public final void update(int elapsed) { }
    public final void draw(Graphics g, int x, int y) { }
    public final void advance(int dt) { }
}
