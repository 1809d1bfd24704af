package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: GameCanvas drives it, the command queue reports its views to it (the
 * board) and the view renderer asks it for the dynamic parts of a page.
 */
public abstract class ScreenBase {
    public GameCanvas game;
    public TextLayout text;
    public CommandQueue input;
    public ViewRenderer renderer;
    public int heldKeys;
    public int heldSoftKeys;

    public ScreenBase(GameCanvas game, TextLayout text, CommandQueue input, ViewRenderer renderer) {
        this.game = game;
        this.text = text;
        this.input = input;
        this.renderer = renderer;
    }

    public abstract void start(int arg);

    public abstract void update(int elapsed);

    public abstract void paint(Graphics g);

    /** Type 0 gives {keyModifiers, keyState}. */
    public abstract void handleInput(int type, int[] values);

    public abstract void dispose();

    public void onHide() {
    }

    public void onShow() {
    }

    public void setActiveEvent(int slot) {
    }

    public void onEventEntered(int slot) {
    }

    /**
     * These hooks do nothing by default; the two kind getters give -1.
     */
    public boolean isIntercepting(int slot) {
        return false;
    }

    public int getEntryKind(int slot) {
        return -1;
    }

    public int getExitKind(int slot) {
        return -1;
    }

    public void onActivated(int slot) {
    }

    public void onFinished(int slot) {
    }

    public void onCancelled(int slot) {
    }

    /**
     * A key in mask, or a soft key of softMask, went down. A key counts once a press: it is not
     * hit again while it is held.
     */
    public boolean hitTest(int keyState, int keyModifiers, int mask, int softMask) {
        // Keys released since the last call stop counting as held, so their next press hits again.
        heldKeys &= keyState;
        heldSoftKeys &= keyModifiers;
        // Only keys in the mask that were not already held count as a new press.
        int hit = keyState & mask & ~heldKeys;
        int softHit = keyModifiers & softMask & ~heldSoftKeys;
        // Only hit keys become held: a key held outside the mask stays unmarked and hits once a
        // later call's mask includes it.
        heldKeys |= hit;
        heldSoftKeys |= softHit;
        return hit != 0 || softHit != 0;
    }

    public void onLinkTouched(int entry) {
    }

    public boolean isOptionEnabled(int option) {
        return true;
    }

    public void performAction(int action, short param) {
    }

    public void drawInRect(Graphics g, int id, int x1, int y1, int x2, int y2) {
    }

    public void drawAt(Graphics g, int id, int x, int y) {
    }

    public CharBuffer getText(int id) {
        return null;
    }

    /** -1 hides the item; any other value is the timecode its nested page is drawn at. */
    public int getTimecode(int id) {
        // 0 by default, so every item shows with its nested page at timecode 0.
        return 0;
    }
}
