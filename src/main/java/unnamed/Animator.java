package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation of a sprite: frames of the sprite one after another, 100 ms each. A view
 * page's animators run while they are drawn; a car's path is advanced by its actor.
 */
public final class Animator {
    public int sprite;
    public int frames = 1;
    public int frame;
    public int time;
    public boolean active;

    /** A new sprite starts from its first frame; the same one plays on. */
    public final void setAnimation(int id, int frames) {
        // The same id keeps time and frame, so setting it every tick does not restart the
        // animation.
        if (id != sprite) {
            sprite = id;
            time = 0;
            frame = 0;
        }
        // At least 1, so the modulo in advance never divides by zero.
        this.frames = frames > 0 ? frames : 1;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void update(int elapsed) {
        if (active) {
            advance(elapsed);
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Drawing activates the animator, so update advances it only after a first draw.
        active = true;
        Gfx.drawFrame(g, sprite, frame, x, y);
    }

    public final void advance(int dt) {
        time += dt;
        // E.g. time 250 with 2 frames: 250 / 100 = 2, and 2 % 2 gives frame 0.
        frame = (time / 100) % frames;
    }
}
