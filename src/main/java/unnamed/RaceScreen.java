package unnamed;

import javax.microedition.lcdui.Graphics;

/** The race. */
public final class RaceScreen extends ScreenBase {
    public Track track;
    public Actor playerCar;
    public GameCanvas canvas;
    public int gameMode;
    public boolean autoAssist;
    public int blinkFlags;
    public int speedBonus;

    public RaceScreen(GameCanvas game, TextLayout text, CommandQueue input, ViewRenderer effects) {
        super(game, text, input, effects);
        canvas = game;
    }

    public final void start(int arg) { }
    public final void update(int elapsed) { }
    public final void paint(Graphics g) { }
    public final void handleInput(int type, int[] values) { }
    public final void dispose() { }
    public final void incrementPause() { }
    public final void decrementPause() { }
    public final void armAction() { }
    public final boolean isTrickActive() { return false; }
    public final boolean isTrickChaining() { return false; }
    public final void startTrick(Actor actor) { }
    public final void endTrick() { }
    public final void handleBoundary(Actor actor) { }
}
