/*
 * Runs a game canvas of fixed size 240 by 302. A timer thread calls tick, which turns queued key
 * events into a bit mask, carries out any queued screen switch, and lets the overlay scene or the
 * active screen update before asking for a repaint. Paint clears framePending, so the next tick
 * can start. Beside the loop, the class reads fixed tables for cars, upgrades and events from
 * numbered archive streams, and keeps settings and progress in static fields saved to two record
 * stores. From these it derives unlocks, series levels and a trend over recent results.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance is kept in the static instance field by init; progress, settings and the frame flag
 * are static, so every caller sees the same values through it.
 */
public final class GameCanvas extends Canvas implements Persistable, Tunable, Scriptable, SoundIds, Timed {
    public MonkeyApp app;
    /**
     * Cleared by quit and pauseGame; the timer task then ends the app on its next run instead of
     * ticking.
     */
    public boolean running;
    public ScreenBase screen;
    /**
     * Set by pauseAll and cleared by resumeAll and startGame; while it is set, the timer task
     * keeps firing but skips ticks.
     */
    public boolean paused;
    /**
     * Stays false until startGame finishes; until then paint clears the whole canvas with a plain
     * colour every frame.
     */
    public boolean loaded;
    public GameScene scene = null;
    /**
     * While true, the scene takes the update, the paint and key presses ahead of the screen.
     */
    public boolean sceneVisible = false;
    public ImageLoader archive = null;
    /**
     * Index of the sound playing in a loop, or -1 when none; while it is set, playTrack plays no
     * one-shot sounds.
     */
    public int selectedIndex;
    public SoundManager sound;
    public Random random;
    public TextLayout textTable;
    public CommandQueue input;
    public ViewRenderer renderer;
    /**
     * Set by setIdle(false); the next tick then yields one frame through sleepFrame and clears it.
     */
    public boolean redrawPending;
    public static GameCanvas instance = null;
    public static Timer timer = null;
    /**
     * Raised by the timer task just before a tick and lowered at the end of paint, so a new tick
     * waits until the previous frame was drawn.
     */
    public static boolean framePending = false;
    /**
     * Bits of the keys seen as held, built from mapKeyCode values; collectKeyBits updates it from
     * keyQueue at the start of each tick.
     */
    public int keyState;
    /**
     * Bit 1 is set while the left softkey is held and bit 2 while the right one is; releases of
     * either softkey or of bit 524288 reset it to 0.
     */
    public int keyModifiers;
    /**
     * Key events since the last tick, at most eight: a positive entry is the bit of a press, a
     * negative entry the bit of a release.
     */
    public int[] keyQueue;
    /**
     * Reused every tick to hand keyModifiers and keyState to the screen's handleInput without
     * building a new array.
     */
    public int[] inputArgs = new int[2];
    /**
     * Static count of valid keyQueue entries; the key callbacks and the timer thread both change
     * it while holding the canvas's lock.
     */
    public static int keyQueueSize;
    /**
     * Tokens of writeLowBits (star for a set bit, plus for a clear one) and writeHighBits
     * (underscore and caret).
     */
    public static final CharBuffer plusToken = new CharBuffer("+");
    public static final CharBuffer starToken = new CharBuffer("*");
    public static final CharBuffer caretToken = new CharBuffer("^");
    public static final CharBuffer underscoreToken = new CharBuffer("_");
    /**
     * Tokens of writePad: a closing brace for a filled cell, a bar for the partial cell, an
     * opening brace for an empty one.
     */
    public final CharBuffer braceOpenToken = new CharBuffer("{");
    public final CharBuffer barToken = new CharBuffer("|");
    public final CharBuffer braceCloseToken = new CharBuffer("}");
    public boolean repaintNeeded;
    /**
     * Screen type that advanceTime builds at the start of the next tick; it is set back to -1 once
     * carried out, and pendingScreenArg goes with it.
     */
    public static int pendingScreen;
    public static int pendingScreenArg;
    public boolean[] flags;
    /**
     * Milliseconds since the last one-shot sound, grown by every tick and reset by playTrack.
     */
    public int sinceLastSound;
    public static final short[] imageGroupMasks;
    /**
     * Number of (id, mask) pairs in resourceMasks before its -1 terminator, counted in the
     * constructor.
     */
    public final short resourceCount;
    public static final long[] resourceMasks;
    public static boolean sfxEnabled;
    public static boolean vibrateEnabled;
    public static boolean hintsEnabled;
    public static boolean unlockedAll;
    public int language;
    public static byte playerSlot;
    public static int[][] upgradeCosts;
    public static int[][] upgradeMultipliers;
    public static boolean tutorialDone;
    public static byte currentCar;
    public static int cash;
    public static byte[] installedParts;
    public static byte installedCount;
    public static byte[] freeSlots;
    public static byte[][] partLevels;
    public static int[] bestLapTimes;
    public static int[] bestPlacements;
    public static int[] bestScores;
    public static byte[] partFlags;
    public static int[] recentResults;
    public static byte[] recentTypes;
    public static int totalDistance;
    public static byte seenFlags;
    public byte gameMode;
    /**
     * Index into the best lap, placement and score arrays used by the updateBest methods and into
     * the car class and price tables.
     */
    public int selectedRecord;
    public byte carCount;
    public byte[] carClasses;
    public short[] carPrices;
    public byte[] carTypes;
    /**
     * 3 selects race mode in applyTuning and the HUD, 1 is what isCareerMode tests for, and 2
     * makes buildCarInfo show a single fixed text.
     */
    public int gameType;
    /**
     * Event index of the running track, read by the HUD texts, the reward getters and applyTuning.
     */
    public byte currentTrack;
    /**
     * Tuning values applyTuning derives from the current car's tables and, in race mode, from its
     * upgrade levels.
     */
    public int minTuning;
    public int maxTuning;
    public int minBrake;
    public int maxBrake;
    public int[] gearRatioValues;
    public int[] tuneValues;
    public int[] tuneBounds;
    public int tuneScale;
    public static final CharBuffer emptyCellToken;
    public static final CharBuffer filledCellToken;
    public int[][] carStats;
    public int[][][] carUpgradeData;
    public byte[] carIds;
    public short[] carWeights;
    public int[] carAccels;
    public int[] carTopSpeeds;
    public short[] carBrands;
    public short[] carEngines;
    public short[] carTransmissions;
    public short[][] carSpecs;
    public short[][] carMods;
    public short[] carSlots;
    public short[] carNameIds;
    public short[] carShapes;
    public int[] partCosts;
    public int[] partValues;
    public int[] partMasses;
    public int[][] partRanges;
    public int[] partMaxValues;
    public int[] partBonuses;
    public int[] partHandlingMods;
    public int[] partSpeeds;
    public int[] partAccelMods;
    public int[] partGrip;
    public byte[] partStepCounts;
    public int[][] partSteps;
    public int[][] partTargets;
    public int[][] partMultis;
    public short[] eventIds;
    public short[] eventKinds;
    public short[] eventValues;
    public int[] eventTimes;
    /**
     * Index into the per-car tables (handling, speed, steps, targets) and into partLevels for
     * tuning; previousEvent keeps the value before the last setCurrentEvent.
     */
    public int currentEvent;
    public int previousEvent;
    public byte eventCount;
    public byte[] eventTypes;
    public byte[] eventCategories;
    public byte[] eventMinLevels;
    public byte[] eventFlags;
    public byte[] eventGroups;
    public short[] eventSpeedLow;
    public short[] eventSpeedHigh;
    public byte[] eventLaps;
    public int[] eventDistances;
    public int[] eventRewards;
    public int[] eventPenalties;
    public int[][] eventPositions;
    public int[] eventTierRanks;
    public int[] eventStartTimes;
    public int[] eventEndTimes;
    public byte[] eventSides;
    public int[][] eventOpponents;
    public short[][][][] eventRoutes;
    /**
     * Bit i is set once event i is achieved; being an int, it can mark events 0 to 31.
     */
    public int achievedMask;
    /**
     * Last known level, 0 to 3, of each of the three series, so checkTierUp can spot a rise.
     */
    public int[] tierLevels;
    public boolean maxedOut;
    public int bestTierIndex;
    /**
     * Snapshots of which events and series were open, set by computeUnlocks and compared with
     * fresh checks in buildStatusMessage.
     */
    public boolean[] eventOpen;
    public boolean[] tierOpen;
    /**
     * Text id of the turn icon last reported, so buildStatusMessage announces only a change.
     */
    public int lastHud;
    /**
     * Shared result of buildTierMessage and buildStatusMessage; each call overwrites it, so a
     * caller must use the text before the next call.
     */
    public final CharBuffer textBuffer = new CharBuffer(256, 0);
    /**
     * Summary of the five most recent results, filled by computeTurnCounts and read by
     * pickTurnIcon and drawTurnIndicator.
     */
    public int leftTurns;
    public int rightTurns;
    public int weightSum;
    public int negativeCount;
    public static int distanceThreshold;
    public boolean firstCall = true;
    public int returnView;

    static {
        new Bootstrap();
        // pairs of (resource group, state mask), terminated by -1
        imageGroupMasks = new short[]{84, 2, 1, 2, 2, 2, 77, 4, 67, 8, -1};
        // pairs of (resource id, load mask), terminated by -1
        resourceMasks = new long[]{71L, 1L, 147L, 4L, 136L, 544L, 140L, 1056L, 138L, 2080L, 142L, 4128L, 36L, 3145728L, 37L,
                2097152L, 11L, 12582912L, 12L, 8388608L, 41L, 201326592L, 42L, 134217728L, 5L, 805306368L, 6L,
                536870912L, 26L, 49152L, 27L, 32768L, 16L, 786432L, 17L, 524288L, 21L, 50331648L, 22L, 33554432L, 31L,
                196608L, 32L, 131072L, 7L, 268435456L, 8L, 268435456L, 23L, 16777216L, 24L, 16777216L, 28L, 16384L, 29L,
                16384L, 43L, 67108864L, 44L, 67108864L, 13L, 4194304L, 14L, 4194304L, 18L, 262144L, 19L, 262144L, 38L,
                1048576L, 39L, 1048576L, 33L, 65536L, 34L, 65536L, 91L, 4L, 135L, 4L, 72L, 4L, 149L, 2L, 66L, 4L, 134L,
                4L, 10L, 4L, 74L, 4L, 3L, 4L, 150L, 4L, 85L, 16L, 86L, 16L, 87L, 16L, 88L, 16L, 89L, 16L, 90L, 16L, -1L};
        // Cells of buildProgressBar: filledCellToken for the filled part, emptyCellToken for the
        // rest.
        emptyCellToken = new CharBuffer("{");
        filledCellToken = new CharBuffer("|");
        distanceThreshold = 100000;
    }

    /**
     * Overrides the canvas size with a fixed 240 by 302; layout, the scene size and the
     * full-screen clear in paint all use these values.
     */
    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 302;
    }

    public final String getVersion() {
        return app.getAppProperty("MIDlet-Version");
    }

    /**
     * True only when a scene exists and reports that it finished.
     */
    public final boolean isSceneReady() {
        return this.scene != null && this.scene.isDone();
    }

    /**
     * Builds the overlay scene once; later calls do nothing until destroyScene clears the field.
     * It gets five fonts, the first four from slot 4 of the text table's args and the last from
     * slot 3, then its layout bytes from archive entry 178.
     */
    public final void createScene() {
        if (this.scene != null) {
            return;
        }
        this.scene = new GameScene(this.getWidth(), this.getHeight());
        Object[] args = this.textTable.args;
        Object[] buttons;
        (buttons = new Object[5])[0] = args[4];
        buttons[1] = args[4];
        buttons[2] = args[4];
        buttons[3] = args[4];
        buttons[4] = args[3];
        this.scene.setFonts(buttons);
        byte[] data = this.archive.readBytes(178);
        this.scene.load(data);
        // Yields a frame after the load so the collector can run before the next step.
        sleepFrame();
    }

    public final void destroyScene() {
        this.sceneVisible = false;
        this.scene = null;
        sleepFrame();
    }

    /**
     * Shows or hides the overlay scene. sceneVisible becomes true only if the scene also reports
     * it is done, so a scene still loading stays hidden.
     */
    public final void showScene(boolean show) {
        this.sceneVisible = show && this.scene.isDone();
        if (show) {
            // Showing frees image groups of mask 2 (84, 1 and 2) to make room, then blocks until
            // every resource with mask bit 16 is loaded; in resourceMasks those are ids 85 to 90.
            this.releaseGroups(2);
            sleepFrame();
            this.waitForLoad(16L);
            this.scene.resize(this.getWidth(), this.getHeight());
            this.scene.start();
            return;
        }
        // Hiding marks the same mask-16 resources with state 0 and loads the mask-2 image groups
        // back.
        this.setResourceFlags(16L, 0);
        sleepFrame();
        this.loadGroups(2);
    }

    /**
     * Returns true while the scene used up the tick. When the scene stops reporting ready, it is
     * hidden and false is returned, so the same tick goes on to the screen.
     */
    public final boolean updateScene() {
        if (this.sceneVisible) {
            this.scene.update();
            if (this.scene.ready) {
                return true;
            }
            this.showScene(false);
        }
        return false;
    }

    /**
     * Draws the scene in place of the screen and clears framePending itself, since paint returns
     * early on this path.
     */
    public final boolean paintScene(Graphics graphics) {
        if (this.sceneVisible) {
            this.scene.paint(graphics);
            framePending = false;
            return true;
        }
        return false;
    }

    /**
     * While the scene is visible it gets every key press, and keyPressed queues nothing.
     */
    public final boolean dispatchKey(int keyCode) {
        if (this.sceneVisible) {
            this.scene.handleKey(keyCode);
            return true;
        }
        return false;
    }

    public static final void init(MonkeyApp app) {
        instance = new GameCanvas(app);
    }

    public static final GameCanvas getInstance() {
        return instance;
    }

    /**
     * The order below matters: the archive must exist before anything reads from it, and the table
     * loaders must run before resetProgress.
     */
    public GameCanvas(MonkeyApp app) {
        Effects.setApp(app);
        this.app = app;
        this.running = false;
        this.keyQueue = new int[8];
        keyQueueSize = 0;
        this.redrawPending = false;
        this.archive = new ImageLoader();
        this.textTable = new TextLayout();
        this.sound = SoundManager.getInstance();
        // Sound output starts disabled; in this class, only setSfx switches it on.
        this.sound.setSoundEnabled(false);
        this.sound.overlapPolicy = 0;
        // The sound manager reads its sound data from the same archive as everything else.
        this.sound.loader = this.archive;
        this.initSounds();
        this.selectedIndex = -1;
        this.random = new Random();
        this.loaded = false;
        short count;
        // resourceMasks holds pairs of (id, mask) ending with -1, so resourceCount is the number of
        // pairs before the terminator.
        for (count = 0; resourceMasks[count << 1] != -1L; count++) {
        }
        this.resourceCount = count;
        Gfx.loadFonts(this.archive);
        Gfx.loadSprites(this.archive);
        Gfx.loadIcons(this.archive);
        // Car, part, upgrade and event tables are read before resetProgress, which sizes its
        // arrays from carCount, eventCount and the part count, and prices the starting cash from
        // partValues and upgradeCosts.
        this.loadCarData();
        this.loadCarStats();
        this.loadPartData();
        this.loadEvents();
        this.textTable.initRows();
        this.loadTable();
        this.loadEventTypes();
        this.loadSettings();
        // resetProgress runs first, so loadProgress finds the arrays allocated, freeSlots holding
        // every index and installedCount at zero, and then adjusts them.
        this.resetProgress();
        this.loadProgress();
        // Blocks until the resources with mask bit 1 are loaded; in resourceMasks that is id 71
        // alone.
        this.waitForLoad(1L);
        // The renderer reads archive stream 76 and must exist before loadGroups, which loads
        // images through it.
        this.renderer = new ViewRenderer(new DataInputStream(this.archive.openStream(76)), this.textTable, this.archive);
        // Mask 11 has bits 1, 2 and 8, so image groups 84, 1 and 2 (mask 2) and 67 (mask 8) are
        // loaded, but not 77.
        this.loadGroups(11);
        this.input = new CommandQueue(new DataInputStream(this.archive.openStream(69)), this.renderer, this.textTable, (short) -1);
    }

    /**
     * A pending switch to screen type 0 or 1 is queued here, depending on whether a language was
     * chosen before; the next tick carries it out.
     */
    public final void startGame() {
        this.textTable.updateText();
        int carState = 1;
        if (this.language == -1) {
            carState = 0;
        }
        // Screen type 0 is requested in both cases; the language check only picks its argument, 0
        // while no language has been chosen.
        this.requestScreen(0, carState);
        // The scene is built here but stays hidden until showScene(true).
        this.createScene();
        this.scene.resize(this.getWidth(), this.getHeight());
        new RaceScreen(this, this.textTable, this.input, this.renderer);
        sleepFrame();
        // Clearing paused lets the timer tick, and setting loaded stops paint from clearing the
        // screen each frame.
        this.paused = false;
        this.loaded = true;
    }

    public final void pauseGame() {
        // Clearing running makes the next timer run end the app; the settings and progress are
        // saved before that.
        this.running = false;
        if (this.screen != null) {
            this.screen.dispose();
        }
        this.saveSettings();
        this.saveProgress();
        this.setIdle(true);
        this.sound.stopCurrent();
    }

    public final void showNotify() {
        // Does something only after pauseAll set paused; it reattaches the screen and starts a
        // fresh timer.
        if (this.paused) {
            this.resumeAll();
            this.startTimer();
        }
    }

    public final void hideNotify() {
        this.pauseAll();
    }

    /**
     * Replaces any previous timer. The 15 ms period is only a ceiling: framePending makes sure no
     * new tick starts until paint has cleared it, so updates never run ahead of drawing.
     */
    public final void startTimer() {
        this.running = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            sleepFrame();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public long lastTime;
            private final GameCanvas owner;

            {
                this.owner = GameCanvas.this;
                this.lastTime = System.currentTimeMillis();
            }

            public final void run() {
                // running is cleared by quit and pauseGame; the task then ends the app instead of
                // ticking.
                if (!this.owner.running) {
                    this.owner.app.destroyApp(true);
                    return;
                }
                // A run that finds the game paused or the last frame not yet painted does nothing
                // and does not advance lastTime, so the next tick receives the whole gap.
                if (!this.owner.paused && !GameCanvas.framePending) {
                    GameCanvas.framePending = true;
                    long now = System.currentTimeMillis();
                    // elapsed is the real time since the previous tick. After skipped runs or a
                    // slow paint it can be much more than 15 ms; advanceTime clamps it for the
                    // screen.
                    this.owner.tick((int) (now - this.lastTime));
                    this.lastTime = now;
                    // repaint leads to paint, which clears framePending and lets the next run
                    // tick.
                    this.owner.repaint();
                }
            }
        }, 0L, 15L);
    }

    public final void tick(int elapsed) {
        // Draining the queue before the update and clearing released bits after it means a key
        // pressed and released between two ticks is still seen as held for one update.
        int released = this.collectKeyBits();
        this.advanceTime(elapsed);
        this.clearKeyBits(released);
        // A softkey pressed and released within the tick leaves its keyModifiers bit set by the
        // press, so it goes with the key's bit.
        if ((released & (RaceScreen.SOFT_LEFT | RaceScreen.SOFT_RIGHT | 524288)) != 0) {
            // This also resets keyModifiers when a softkey release was drained in this tick, after
            // the screen has seen it.
            this.keyModifiers = 0;
        }
        if (this.redrawPending) {
            // A setIdle(false) request since the last tick costs one frame of yield here.
            sleepFrame();
            this.redrawPending = false;
        }
    }

    public final synchronized int collectKeyBits() {
        int[] queue = this.keyQueue;
        // Releases are applied before presses, so a key pressed and released in the same batch
        // ends up set in keyState until tick clears it.
        for (int i = keyQueueSize - 1; i >= 0; i--) {
            if (queue[i] < 0) {
                this.keyState &= ~-queue[i];
                if (-queue[i] == RaceScreen.SOFT_LEFT || -queue[i] == RaceScreen.SOFT_RIGHT || -queue[i] == 524288) {
                    this.keyModifiers = 0;
                }
            }
        }
        for (int i = keyQueueSize - 1; i >= 0; i--) {
            if (queue[i] > 0) {
                this.keyState |= queue[i];
                // Presses of a softkey also set its keyModifiers bit: 2 for the right softkey, 1
                // for the left.
                if (queue[i] == RaceScreen.SOFT_RIGHT) {
                    this.keyModifiers |= 2;
                } else if (queue[i] == RaceScreen.SOFT_LEFT) {
                    this.keyModifiers |= 1;
                }
            }
        }
        // The returned mask gathers the bits of released keys; tick clears them from keyState
        // after the screen's update.
        int released = 0;
        for (int bit = 1; bit <= 18; bit++) {
            for (int i = 0; i < keyQueueSize; i++) {
                if (queue[i] < 0) {
                    released |= -queue[i];
                } else if (released == 1 << bit && queue[i] > 0) {
                    released &= ~queue[i];
                }
                // Each entry is zeroed once read, and keyQueueSize is reset below, so the queue
                // starts empty for the next tick.
                queue[i] = 0;
            }
        }
        keyQueueSize = 0;
        return released;
    }

    public final void quit() {
        // Stops the sound and clears running; the timer task ends the app on its next run.
        this.sound.stopCurrent();
        this.running = false;
    }

    public final void pauseAll() {
        // Held keys and modifiers are dropped, so nothing counts as held when the canvas comes
        // back.
        this.resetKeyState();
        this.clearKeyState();
        if (this.screen != null) {
            this.screen.onHide();
        }
        this.sound.stopCurrent();
        this.paused = true;
    }

    public final void resumeAll() {
        if (this.screen != null) {
            this.screen.onShow();
        }
        this.resetKeyState();
        this.clearKeyState();
        // Key events queued while hidden are discarded along with the held state.
        keyQueueSize = 0;
        this.paused = false;
    }

    /**
     * Only the screen's update is clamped to 200 ms. sinceLastSound adds the raw elapsed time, so the
     * sound throttle in playTrack counts real time.
     */
    public final void advanceTime(int elapsed) {
        this.sinceLastSound += elapsed;
        // While the overlay scene is visible, the screen is neither updated nor switched; a
        // pending switch waits until the scene closes.
        if (this.updateScene()) {
            return;
        }
        // A 1500 ms gap after a stall reaches the screen as 200.
        if (elapsed > 200) {
            elapsed = 200;
        }
        // A screen switch requested by requestScreen is done here, at the start of a tick, so it
        // never replaces the screen in the middle of its own update. -1 means nothing is pending.
        if (pendingScreen != -1) {
            this.switchScreen(pendingScreen, pendingScreenArg);
            pendingScreen = -1;
            pendingScreenArg = -1;
        }
        if (this.screen != null) {
            // handleInput runs before update in every tick, with inputArgs holding keyModifiers at
            // index 0 and keyState at index 1.
            this.inputArgs[1] = this.keyState;
            this.inputArgs[0] = this.keyModifiers;
            this.screen.handleInput(0, this.inputArgs);
            this.screen.update(elapsed);
        }
    }

    /**
     * framePending is cleared at the end of every paint, including the overlay path in paintScene,
     * so the timer can schedule the next tick.
     */
    public final void paint(Graphics graphics) {
        if (this.paintScene(graphics)) {
            return;
        }
        // Effects gets the Graphics of this paint before anything draws.
        Effects.setGraphics(graphics);
        if (!this.loaded) {
            // Until startGame sets loaded, the whole canvas is filled with colour 231 of the Gfx
            // palette on every paint.
            Gfx.setColour(graphics, 231);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        if (this.screen != null && this.running) {
            // A requestRepaint since the last frame draws the HUD once, beneath the screen's own
            // paint.
            if (this.repaintNeeded) {
                this.drawHud(graphics, true);
                this.repaintNeeded = false;
            }
            // The screen is painted only while running is set, so nothing of the screen is drawn
            // after quit.
            this.screen.paint(graphics);
        }
        framePending = false;
    }

    public final int mapKeyCode(int keyCode) {
        // Softkeys (-6 left, -7 right), '#', '*' and the digit keys get fixed bits, digit d giving
        // 1 << d, so '5' (53) maps to 32. Other keys go through getGameAction: UP 8192, LEFT
        // 32768, RIGHT 65536, DOWN 16384, FIRE 4096. Any other key maps to 0 and is dropped by the
        // callers.
        switch (keyCode) {
            case -7:
                return RaceScreen.SOFT_RIGHT;
            case -6:
                return RaceScreen.SOFT_LEFT;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                switch (this.getGameAction(keyCode)) {
                    case 1:
                        return 8192;
                    case 2:
                        return 32768;
                    case 5:
                        return 65536;
                    case 6:
                        return 16384;
                    case 8:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    public final void keyPressed(int keyCode) {
        // A press is dropped while the command queue's top slot is in states 2 to 6, while the
        // scene is visible, which takes the key instead, and while the command queue is busy.
        if (this.isInputLocked()) {
            return;
        }
        if (this.dispatchKey(keyCode)) {
            return;
        }
        if (this.input.isBusy()) {
            return;
        }
        int bit;
        // The queue holds at most 8 events per tick; any more are dropped. The timer thread
        // drains it in collectKeyBits, so both hold the canvas's lock.
        synchronized (this) {
            if ((bit = this.mapKeyCode(keyCode)) != 0 && keyQueueSize < this.keyQueue.length) {
                this.keyQueue[keyQueueSize++] = bit;
            }
        }
    }

    public final boolean isInputLocked() {
        // States 2 to 6 of the command queue's top slot lock input; any other state allows it.
        switch (this.input.getState(this.input.topSlot())) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases skip the lock checks that presses go through, so a key pressed before a lock
        // began is still released afterwards.
        int bit;
        synchronized (this) {
            if ((bit = this.mapKeyCode(keyCode)) != 0 && keyQueueSize < this.keyQueue.length) {
                this.keyQueue[keyQueueSize++] = -bit;
            }
        }
    }

    public final void clearKeyBits(int bits) {
        this.keyState &= ~bits;
    }

    public final void clearKeyState() {
        this.keyState = 0;
    }

    public final void resetKeyState() {
        this.keyModifiers = 0;
        // Besides the modifiers, bit 524288 is cleared from keyState; tick and collectKeyBits
        // treat that bit like the softkeys.
        this.clearKeyBits(524288);
    }

    public final void formatInt(int value, boolean grouped, CharBuffer out) {
        // separator is text 24 of the text table, placed after the billions, millions and
        // thousands digits once the digits have started.
        CharBuffer separator = this.textTable.allocBuffer(24);
        boolean negative;
        // Negative values are printed as their magnitude with a leading minus sign.
        if (negative = value < 0) {
            value = -value;
        }
        int length = 0;
        // Zero gets its own branch, because the digit loop below skips leading zeros and would
        // print nothing.
        if (value == 0) {
            out.setChar(0, '0');
            length = 1;
        } else {
            boolean started = false;
            // Walks divisors from 10^9 down and skips digits until the first nonzero one. Example:
            // 1234567 with grouping gives 1, separator, 234, separator, 567.
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit;
                if ((digit = value / divisor) != 0 || started) {
                    if (negative && !started) {
                        out.setChar(0, '-');
                        length++;
                    }
                    started = true;
                    out.setChar(length, (char) (48 + digit));
                    length++;
                    if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                        out.setLength(length);
                        out.append(separator);
                        length = out.length;
                    }
                }
                // Removes the digit just printed, so the next divisor sees only the lower digits.
                value -= digit * divisor;
            }
        }
        out.setLength(length);
    }

    /**
     * Formats milliseconds as [h:]mm, text 23, ss, then text 25 and a fraction when decimals > 0.
     * Example: 3723456 ms with 2 decimals gives hours 1, minutes 2, seconds 3 and fraction 456 /
     * 10 = 45, so 01:02, text 23, 03, text 25, 45.
     */
    public final void formatTime(int millis, int decimals, CharBuffer out) {
        boolean negative = false;
        if (millis < 0) {
            millis = -millis;
            negative = true;
        }
        int totalSeconds;
        int totalMinutes;
        int hours = (totalMinutes = (totalSeconds = millis / 1000) / 60) / 60;
        int fraction = millis % 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        // More than three decimals is capped at three; divisor becomes 1000 / 10^digits, e.g. 100
        // for one decimal.
        int digits = decimals <= 3 ? decimals : 3;
        int divisor = 1000;
        for (int i = 0; i < digits; i++) {
            divisor /= 10;
        }
        int shownFraction = fraction / divisor;
        CharBuffer part = this.textTable.selectNextBuffer();
        out.setLength(0);
        if (negative) {
            out.setChar(0, '-');
            out.setLength(1);
        }
        if (hours > 0) {
            this.formatInt(hours, false, part);
            // Each of hours, minutes and seconds is padded to two digits with a leading zero when
            // its text is one character long.
            if (part.length == 1) {
                out.setChar(out.length, '0');
                out.setLength(out.length + 1);
            }
            out.append(part);
            out.setChar(out.length, ':');
            out.setLength(out.length + 1);
        }
        this.formatInt(minutes, false, part);
        if (part.length == 1) {
            out.setChar(out.length, '0');
            out.setLength(out.length + 1);
        }
        out.append(part);
        out.append(this.textTable.allocBuffer(23));
        this.formatInt(seconds, false, part);
        if (part.length == 1) {
            out.setChar(out.length, '0');
            out.setLength(out.length + 1);
        }
        out.append(part);
        if (digits > 0) {
            this.formatInt(shownFraction, false, part);
            out.append(this.textTable.allocBuffer(25));
            short partLength;
            // The fraction gets leading zeros up to digits places: with 3 decimals and a fraction
            // of 45 ms the result is 045.
            if ((partLength = part.length) < digits) {
                int padding;
                for (padding = 0; padding + partLength < digits; padding++) {
                    out.setChar(out.length + padding, '0');
                }
                out.setLength(out.length + padding);
            }
            out.append(part);
        }
    }

    public final void formatNumber(int value, CharBuffer out) {
        // -1 means no value: text 28 goes to textTable.appendToBuffer and out is left as it was.
        if (value == -1) {
            this.textTable.appendToBuffer(28);
            return;
        }
        this.formatTime(value, 1, out);
    }

    public final int fixedToMillis(int value) {
        // Keeps only the integer part of a 16.16 value and turns seconds into milliseconds:
        // 0x28000 (2.5) gives 2000.
        return (value >> 16) * 1000;
    }

    /**
     * Writes a grouped number joined with text 27 through prepend, keeping the minus sign in front
     * of the whole. Example: -1500 is formatted, its leading '-' removed, joined with text 27, and
     * then '-' is put back at the start.
     */
    public final void formatSigned(int value, CharBuffer out) {
        this.formatInt(value, true, out);
        boolean negative;
        if (negative = value < 0) {
            short length = out.length;
            for (int i = 0; i < length - 1; i++) {
                out.setChar(i, out.charAt(i + 1));
            }
            out.setLength(length - 1);
        }
        CharBuffer text = this.textTable.allocBuffer(27).prepend(out);
        out.setLength(0);
        if (negative) {
            out.setChar(0, '-');
            out.setLength(1);
        }
        out.append(text);
    }

    /**
     * Writes five tokens for one byte: three for bits 1, 2 and 4, then two for bits 8 and 16.
     * Example: 5 gives star, plus, star, caret, caret.
     */
    public static final void writeByteBits(byte value, CharBuffer out) {
        writeLowBits(value, out);
        writeHighBits(value, out);
    }

    public static final void writeLowBits(byte value, CharBuffer out) {
        for (int bit = 1; bit < 8; bit <<= 1) {
            if ((bit & value) != 0) {
                out.append(starToken);
            } else {
                out.append(plusToken);
            }
        }
    }

    public static final void writeHighBits(byte value, CharBuffer out) {
        for (int bit = 8; bit < 32; bit <<= 1) {
            if ((bit & value) != 0) {
                out.append(underscoreToken);
            } else {
                out.append(caretToken);
            }
        }
    }

    /**
     * Clears out and writes total cells: filled closing braces, one bar if partial and room is
     * left, then opening braces. Example: filled 2, total 5, partial gives }}|{{.
     */
    public final void writePad(int filled, int total, boolean partial, CharBuffer out) {
        out.setLength(0);
        for (int i = 0; i < filled; i++) {
            out.append(this.braceCloseToken);
        }
        if (partial && filled < total) {
            out.append(this.barToken);
            filled++;
        }
        for (int i = filled; i < total; i++) {
            out.append(this.braceOpenToken);
        }
    }

    public final void drawHud(Graphics graphics, boolean full) {
        // Draws renderer command group 63 over the whole canvas.
        this.renderer.drawCommands(graphics, 63, 0, 0, this.getWidth(), this.getHeight(), 0);
    }

    public final void requestRepaint() {
        this.repaintNeeded = true;
    }

    /**
     * Asks for a garbage collection, yields and sleeps 15 ms. It blocks the calling thread, which
     * inside a tick is the timer thread, so each call delays that frame.
     */
    public static final void sleepFrame() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * true yields a frame at once and cancels any pending one; false defers the yield to the next
     * tick.
     */
    public final void setIdle(boolean now) {
        if (now) {
            sleepFrame();
            this.redrawPending = false;
            return;
        }
        this.redrawPending = true;
    }

    /**
     * Only records the request; advanceTime carries it out at the start of the next tick. A second
     * request before then replaces the first.
     */
    public final void requestScreen(int screenType, int screenArg) {
        pendingScreen = screenType;
        pendingScreenArg = screenArg;
    }

    public final void switchScreen(int screenType, int screenArg) {
        // The old screen is torn down first: mask 14 covers masks 2, 4 and 8, so every image group
        // is released, then the scene is dropped and the screen is detached from the renderer and
        // the command queue.
        if (this.screen != null) {
            this.releaseGroups(14);
            this.destroyScene();
            this.screen.dispose();
            this.screen = null;
            this.renderer.screen = null;
            this.input.leave();
        }
        this.setIdle(true);
        switch (screenType) {
            // Type 0 loads groups 84, 1 and 2, turns on the command queue's buffer and builds the
            // overlay scene; type 1 loads group 77 and has neither.
            case 0:
                this.loadGroups(2);
                this.screen = new BattleController(this, this.textTable, this.input, this.renderer);
                this.input.useBuffer = true;
                this.createScene();
                break;
            case 1:
                this.loadGroups(4);
                this.screen = new RaceScreen(this, this.textTable, this.input, this.renderer);
                this.input.useBuffer = false;
                break;
            default:
                break;
        }
        // The renderer and command queue learn about the new screen before it starts. Key state is
        // then cleared, so keys held across the switch do not carry into the new screen.
        this.renderer.screen = this.screen;
        this.input.enter(this.screen, screenArg);
        this.screen.start(screenArg);
        this.clearKeyState();
        this.resetKeyState();
        this.repaint();
    }

    /**
     * Masking the sign bit keeps the remainder non-negative, so randomRange(0, 99) gives 0 to 99
     * inclusive; max must not be below min.
     */
    public final int randomRange(int min, int max) {
        return min + (this.random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    public final int randomPercent() {
        return this.randomRange(0, 99);
    }

    public final void vibrate(int duration) {
        if (vibrateEnabled) {
            this.sound.vibrate(duration);
        }
    }

    public final boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public final void setVibrate(boolean enabled) {
        vibrateEnabled = enabled;
        // Switching vibration on gives a 250 ms vibration at once, and the setting is saved either
        // way.
        if (enabled) {
            this.vibrate(250);
        }
        this.saveSettings();
    }

    public final boolean isRestricted(int index) {
        return false;
    }

    public final boolean isSfxOn() {
        return sfxEnabled;
    }

    public final void setSfx(boolean enabled) {
        // Switching sound on restarts the selected looping sound if there is one, otherwise plays
        // one-shot sound 4; the setting is saved either way.
        sfxEnabled = enabled;
        this.sound.setSoundEnabled(enabled);
        if (enabled) {
            if (this.selectedIndex != -1) {
                this.selectTrack(this.selectedIndex);
            } else {
                this.playTrack(4);
            }
        }
        this.saveSettings();
    }

    public final void initSounds() {
        // Loads each entry of ids except those marked -1.
        for (int i = 0; i < ids.length; i++) {
            this.loadSound(i);
        }
    }

    public final void loadSound(int index) {
        if (ids[index] != -1) {
            this.sound.loadSound(index);
        }
    }

    public final void playTrack(int index) {
        // A one-shot plays only when its id is valid (non-negative), no loop is selected, sound is
        // on and more than 400 ms passed since the last one-shot; calls inside that gap are
        // ignored.
        if (ids.length > index && ids[index] >= 0 && this.selectedIndex == -1 && sfxEnabled && this.sinceLastSound > 400) {
            sleepFrame();
            this.sound.setLoopCount(1);
            this.sound.playSound(index);
            this.sinceLastSound = 0;
        }
    }

    public final void selectTrack(int index) {
        // A different loop stops the previous one. The new index is stored even while sound is
        // off, so setSfx can start it later.
        if (this.selectedIndex != index && this.selectedIndex != -1) {
            this.sound.stopSound(this.selectedIndex);
        }
        this.selectedIndex = index;
        // -1 clears the selection and puts the sound manager back to playing once.
        if (index == -1) {
            this.sound.setLoopCount(1);
            return;
        }
        if (ids.length <= index || ids[index] >= 0 && sfxEnabled) {
            sleepFrame();
            // Loop count -1 makes the selected sound repeat until stopTrack or another
            // selectTrack.
            this.sound.setLoopCount(-1);
            this.sound.playSound(index);
        }
    }

    public final void stopTrack() {
        // Does nothing when no loop is selected; otherwise stops it and clears the selection.
        if (this.selectedIndex != -1) {
            this.sound.stopSound(this.selectedIndex);
            this.selectedIndex = -1;
            sleepFrame();
        }
    }

    public final void waitForLoad(long mask) {
        // For each id whose mask shares a bit with mask, it polls Gfx.loadResource until it
        // reports done, sleeping 16 ms between tries. It returns only once all of them have
        // loaded.
        for (int i = 0; resourceMasks[i << 1] != -1L; i++) {
            if ((resourceMasks[(i << 1) + 1] & mask) != 0L) {
                int id = (int) resourceMasks[i << 1];
                for (boolean done = Gfx.loadResource(this.archive, id); !done; done = Gfx.loadResource(this.archive, id)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    public final void setResourceFlags(long mask, int state) {
        // Walks the same (id, mask) pairs as waitForLoad and gives state to each matching id.
        for (int i = 0; resourceMasks[i << 1] != -1L; i++) {
            if ((resourceMasks[(i << 1) + 1] & mask) != 0L) {
                Gfx.setResourceFlag((int) resourceMasks[i << 1], state);
            }
        }
    }

    /**
     * Loads every resource group whose state mask in imageGroupMasks shares a bit with mask. It
     * yields a frame before each load to give time to the collector.
     */
    public final void loadGroups(int mask) {
        sleepFrame();
        for (int i = 0; imageGroupMasks[i] != -1; i += 2) {
            if ((imageGroupMasks[i + 1] & mask) != 0) {
                sleepFrame();
                this.renderer.loadImage(imageGroupMasks[i]);
            }
        }
    }

    /**
     * Releases the same groups that loadGroups would load for mask, then yields one frame for the
     * whole batch.
     */
    public final void releaseGroups(int mask) {
        for (int i = 0; imageGroupMasks[i] != -1; i += 2) {
            if ((imageGroupMasks[i + 1] & mask) != 0) {
                this.renderer.releaseImage(imageGroupMasks[i]);
            }
        }
        sleepFrame();
    }

    public static final void fill(boolean[] values, boolean value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    public static final void fill(byte[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) value;
        }
    }

    public static final void fill(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    public static final int indexOf(int value, byte[] values) {
        return indexOf(value, values, 0);
    }

    /**
     * Returns the first index at or after start holding value, or -1 when there is none.
     */
    public static final int indexOf(int value, byte[] values, int start) {
        for (int i = start; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * applyTuning scales the copy in place, so the loaded tables stay unchanged; null gives null.
     */
    public static final int[] copyOf(int[] values) {
        if (values == null) {
            return null;
        }
        int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    public final void setUnlockedAll(boolean value) {
        unlockedAll = value;
    }

    public final void setDefaults() {
        // Language -1 means none chosen yet; startGame then passes 0 as the screen argument.
        sfxEnabled = false;
        vibrateEnabled = true;
        hintsEnabled = true;
        playerSlot = 0;
        this.language = -1;
    }

    public final void resetProgress() {
        // The arrays are allocated only on the first call; later calls zero the same arrays in
        // place.
        int partCount = this.getPartCount();
        if (this.flags == null) {
            this.flags = new boolean[4];
        }
        for (byte i = 0; i < 4; i++) {
            this.flags[i] = false;
        }
        tutorialDone = false;
        seenFlags = 0;
        currentCar = 0;
        // The starting cash is the price of car 0 plus its first slot-3 upgrade level, with 5000
        // left over.
        cash = this.getPartCost(0) + this.partCost(0, 3, 1) + 5000;
        if (bestLapTimes == null) {
            bestLapTimes = new int[this.carCount];
        }
        fill(bestLapTimes, 0);
        if (bestPlacements == null) {
            bestPlacements = new int[this.carCount];
        }
        fill(bestPlacements, 0);
        if (bestScores == null) {
            bestScores = new int[this.carCount];
        }
        fill(bestScores, 0);
        this.achievedMask = 0;
        if (partFlags == null) {
            partFlags = new byte[this.eventCount];
        }
        fill(partFlags, 0);
        if (recentResults == null) {
            recentResults = new int[5];
        }
        fill(recentResults, 0);
        if (recentTypes == null) {
            recentTypes = new byte[5];
        }
        fill(recentTypes, 0);
        totalDistance = 0;
        if (installedParts == null) {
            installedParts = new byte[partCount];
        }
        if (freeSlots == null) {
            freeSlots = new byte[partCount];
        }
        // No car is owned: installedParts is all -1 and freeSlots lists every index in order, e.g.
        // 0, 1, 2 for three cars.
        for (byte i = 0; i < partCount; i++) {
            installedParts[i] = -1;
            freeSlots[i] = i;
        }
        installedCount = 0;
        if (partLevels == null) {
            partLevels = new byte[partCount][4];
        }
        for (int i = 0; i < partCount; i++) {
            fill(partLevels[i], 0);
        }
        unlockedAll = false;
        // Turn counts, series levels and the open snapshots are recomputed from the cleared data.
        this.computeTurnCounts();
        this.computeTiers();
        this.computeUnlocks();
    }

    public final void loadSettings() {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream data = null;
        try {
            // Reads record 1 of the settings store; the false flag means a missing store is not
            // created here.
            byte[] record = (store = RecordStore.openRecordStore("nfs10set", false)).getRecord(1);
            byteStream = new ByteArrayInputStream(record);
            int version;
            // 173 marks a record written by this format
            if ((version = (data = new DataInputStream(byteStream)).readInt()) == 173) {
                sfxEnabled = data.readBoolean();
                sfxEnabled = false;
                vibrateEnabled = data.readBoolean();
                hintsEnabled = data.readBoolean();
                playerSlot = data.readByte();
                this.language = data.readByte();
            } else {
                // A record in another format is replaced at once by defaults that are written
                // back.
                this.setDefaults();
                this.saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            this.setDefaults();
        } catch (Exception ignored) {
        }
        // data or byteStream is null when opening failed; the catch absorbs the resulting
        // exception, as it does for the store below.
        try {
            data.close();
        } catch (Exception ignored) {
        }
        try {
            byteStream.close();
        } catch (Exception ignored) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    public final void loadProgress() {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream data = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("nfs10dat", false)).getRecord(1);
            byteStream = new ByteArrayInputStream(record);
            int version = (data = new DataInputStream(byteStream)).readInt();
            byte storedEventCount = data.readByte();
            // Both the format number and the stored event count must match, since the per-event
            // bytes would not line up otherwise; a mismatch replaces the record with fresh
            // progress.
            if (version == 173 && storedEventCount == this.eventCount) {
                tutorialDone = data.readBoolean();
                seenFlags = data.readByte();
                unlockedAll = data.readBoolean();
                currentCar = data.readByte();
                int partCount = this.getPartCount();
                for (byte i = 0; i < partCount; i++) {
                    // Each owned car is taken out of freeSlots, which resetProgress filled with
                    // every index, and counted up from the zero resetProgress left.
                    installedParts[i] = data.readByte();
                    if (installedParts[i] != -1) {
                        installedCount++;
                        this.removeFromSlots(freeSlots, installedParts[i]);
                    }
                }
                cash = data.readInt();
                for (int i = 0; i < partCount; i++) {
                    for (int k = 0; k < 4; k++) {
                        partLevels[i][k] = data.readByte();
                    }
                }
                this.achievedMask = data.readInt();
                for (int i = 0; i < this.eventCount; i++) {
                    partFlags[i] = data.readByte();
                }
                for (int i = 0; i < 5; i++) {
                    recentResults[i] = data.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    recentTypes[i] = data.readByte();
                }
                totalDistance = data.readInt();
                for (int i = 0; i < this.carCount; i++) {
                    bestLapTimes[i] = data.readInt();
                    bestPlacements[i] = data.readInt();
                    bestScores[i] = data.readInt();
                }
                // The derived counts, levels and snapshots are rebuilt from what was read.
                this.computeTurnCounts();
                this.computeTiers();
                this.computeUnlocks();
            } else {
                this.resetProgress();
                this.saveProgress();
            }
        } catch (RecordStoreNotFoundException e) {
            // With no store yet, progress is reset in memory only; a record is first written by
            // the next saveProgress.
            this.resetProgress();
        } catch (Exception ignored) {
        }
        try {
            data.close();
        } catch (Exception ignored) {
        }
        try {
            byteStream.close();
        } catch (Exception ignored) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    public final boolean saveSettings() {
        // The layout must match loadSettings field for field: format 173, sound, vibration, hints,
        // player slot, language.
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(byteStream);
        try {
            data.writeInt(173);
            data.writeBoolean(sfxEnabled);
            data.writeBoolean(vibrateEnabled);
            data.writeBoolean(hintsEnabled);
            data.writeByte(playerSlot);
            data.writeByte(this.language);
            byte[] bytes = byteStream.toByteArray();
            // A new store gets record 1 through addRecord; after that, record 1 is overwritten in
            // place.
            if ((store = RecordStore.openRecordStore("nfs10set", true)).getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            data.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            byteStream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        // Returns true only when no step threw, closing included.
        return !failed;
    }

    public final boolean saveProgress() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(byteStream);
        try {
            int partCount = this.getPartCount();
            // The order must match loadProgress exactly. The event count follows the format
            // number, so a save made with a different event table is thrown away on load.
            data.writeInt(173);
            data.writeByte(this.eventCount);
            data.writeBoolean(tutorialDone);
            data.writeByte(seenFlags);
            data.writeBoolean(unlockedAll);
            data.writeByte(currentCar);
            for (int i = 0; i < partCount; i++) {
                data.writeByte(installedParts[i]);
            }
            data.writeInt(cash);
            for (int i = 0; i < partCount; i++) {
                for (int k = 0; k < 4; k++) {
                    data.writeByte(partLevels[i][k]);
                }
            }
            data.writeInt(this.achievedMask);
            for (int i = 0; i < this.eventCount; i++) {
                data.writeByte(partFlags[i]);
            }
            for (int i = 0; i < 5; i++) {
                data.writeInt(recentResults[i]);
            }
            for (int i = 0; i < 5; i++) {
                data.writeByte(recentTypes[i]);
            }
            data.writeInt(totalDistance);
            for (int i = 0; i < this.carCount; i++) {
                data.writeInt(bestLapTimes[i]);
                data.writeInt(bestPlacements[i]);
                data.writeInt(bestScores[i]);
            }
            byte[] bytes = byteStream.toByteArray();
            if ((store = RecordStore.openRecordStore("nfs10dat", true)).getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            data.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            byteStream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        return !failed;
    }

    public final void setLanguage(int language) {
        this.language = language;
        this.saveSettings();
    }

    public final void loadTable() {
        try {
            // Stream 148 is opened twice: once to read the count and size the arrays, then from
            // the start again to read the rows.
            InputStream stream = this.archive.openStream(148);
            DataInputStream data;
            byte count = (data = new DataInputStream(stream)).readByte();
            data.close();
            System.gc();
            short[] keys = new short[count];
            int[][] costs = new int[count][];
            int[][] multipliers = new int[count][];
            InputStream stream2 = this.archive.openStream(148);
            DataInputStream data2;
            byte count2 = (data2 = new DataInputStream(stream2)).readByte();
            for (int i = 0; i < count2; i++) {
                keys[i] = this.readTableShort(data2);
                byte levels = data2.readByte();
                costs[i] = new int[levels];
                multipliers[i] = new int[levels];
                // Each level row is a cost followed by a multiplier, so upgradeCosts[slot][level -
                // 1] and upgradeMultipliers share that indexing.
                for (int k = 0; k < levels; k++) {
                    costs[i][k] = data2.readInt();
                    multipliers[i][k] = data2.readInt();
                }
            }
            data2.close();
            // The static tables are replaced only after a full read; after an exception they keep
            // their previous contents.
            upgradeCosts = costs;
            upgradeMultipliers = multipliers;
        } catch (Exception ignored) {
        }
    }

    public final short readTableShort(DataInputStream data) throws IOException {
        return data.readShort();
    }

    public final int[][] getUpgradeCosts() {
        return upgradeCosts;
    }

    public final byte getPartLevel(int part, int slot) {
        return partLevels[part][slot];
    }

    public final void upgradePart(int part, int slot) {
        byte level;
        // Raises one slot by one level if the slot's table has that many rows; a slot with 3 rows
        // stops at level 3. Cash is charged the new level's price, and progress is saved whether
        // or not the level rose.
        if ((level = (byte) (this.getPartLevel(part, slot) + 1)) <= this.getUpgradeCosts()[slot].length) {
            cash -= this.partCost(part, slot, level);
            partLevels[part][slot] = level;
        }
        this.saveProgress();
    }

    public final int partCost(int part, int slot, int level) {
        // The slot's base price for level, scaled by the car's partValues entry through
        // FixedMath.multiply; level must be 1 or more.
        int cost = upgradeCosts[slot][level - 1];
        return FixedMath.multiply(cost, this.partValues[part]);
    }

    public final boolean isTutorialsOn() {
        return hintsEnabled;
    }

    public final void setHints(boolean enabled) {
        hintsEnabled = enabled;
        this.saveSettings();
    }

    public final boolean isTutorialDone() {
        return tutorialDone;
    }

    public final void setTutorialDone(boolean value) {
        tutorialDone = value;
        this.saveProgress();
    }

    public final boolean isFlagSet(int bit) {
        // Tests a bit of the seenFlags byte, so bit must be 0 to 7.
        return (seenFlags & 1 << bit) != 0;
    }

    /** A hint counts as done once it was seen, or while hints are off. */
    public final boolean hasFlag(int bit) {
        return this.isFlagSet(bit) || !hintsEnabled;
    }

    public final void setFlag(int bit) {
        // Marking a bit saves progress at once.
        seenFlags |= 1 << bit;
        this.saveProgress();
    }

    public final byte getCurrentCar() {
        return currentCar;
    }

    public final void setCurrentCar(byte value) {
        currentCar = value;
        this.saveProgress();
    }

    public final int getCash() {
        return cash;
    }

    public final int getBestLapTime(int index) {
        return bestLapTimes[index];
    }

    public final int getBestPlacement(int index) {
        return bestPlacements[index];
    }

    public final int getBestScore(int index) {
        return bestScores[index];
    }

    public final int getMaxScore() {
        int best = 0;
        for (int i = bestScores.length - 1; i >= 0; i--) {
            if (bestScores[i] > best) {
                best = bestScores[i];
            }
        }
        return best;
    }

    public final void addResult(int first, int second, byte type) {
        // Both five-entry histories shift by one place and the oldest entry is dropped, so index 0
        // always holds the newest result.
        System.arraycopy(recentResults, 0, recentResults, 1, 4);
        System.arraycopy(recentTypes, 0, recentTypes, 1, 4);
        // high half holds the first value, low half the second
        recentResults[0] = first << 16 & ~0xffff | second & 0xffff;
        recentTypes[0] = type;
        // Both values add to the running total that pickTurnIcon compares with distanceThreshold;
        // the turn summary is refreshed at once.
        totalDistance += first + second;
        this.computeTurnCounts();
    }

    public final int getTotalDistance() {
        return totalDistance;
    }

    public final void setPartFlag(int index, byte flag) {
        // Bits are only ever added here, and each change is saved at once.
        partFlags[index] |= flag;
        this.saveProgress();
    }

    public final byte getPartFlag(int index) {
        return partFlags[index];
    }

    public final int countFlags(int index) {
        int count = 0;
        byte value = this.getPartFlag(index);
        // Counts the set bits of an event's flag byte, 0 to 8; e.g. 0b00000101 gives 2.
        for (int bit = 1; bit < 256; bit <<= 1) {
            if ((bit & value) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums countFlags over the events whose type equals type; getTierLevel uses it for one series.
     */
    public final int countFlagsOfType(int type) {
        int count = 0;
        for (byte i = 0; i < this.eventCount; i++) {
            if (this.eventTypes[i] == type) {
                count += this.countFlags(i);
            }
        }
        return count;
    }

    /**
     * Sums countFlags over every event; isEventUnlocked compares it with an event's minimum level.
     */
    public final int totalFlags() {
        int count = 0;
        for (byte i = 0; i < this.eventCount; i++) {
            count += this.countFlags(i);
        }
        return count;
    }

    public final void updateBestLap(int value) {
        int current;
        // A stored time of 0 or less means none yet, so any value replaces it; otherwise only a
        // smaller time does.
        if ((current = bestLapTimes[this.selectedRecord]) <= 0 || value < current) {
            bestLapTimes[this.selectedRecord] = value;
        }
    }

    public final void updateBestPlacement(int value) {
        int current;
        // A stored 0 means none yet; otherwise only a smaller placement replaces it.
        if ((current = bestPlacements[this.selectedRecord]) == 0 || value < current) {
            bestPlacements[this.selectedRecord] = value;
        }
    }

    public final void updateBestScore(int value) {
        int current;
        // A stored 0 means none yet; otherwise only a larger score replaces it.
        if ((current = bestScores[this.selectedRecord]) == 0 || value > current) {
            bestScores[this.selectedRecord] = value;
        }
    }

    /**
     * Buys a car: moves it from the free list to the installed list and makes it the current
     * car. setCurrentCar saves the progress record.
     */
    public final void buyCar(byte part) {
        cash -= this.getPartCost(part);
        this.addToSlots(installedParts, part);
        this.removeFromSlots(freeSlots, part);
        installedCount++;
        this.setCurrentCar(part);
    }

    /**
     * Sells a car: takes it back from the installed list into the free list, refunds its resale
     * value, and clears its upgrade levels. The current car is then whichever car is now first in the
     * installed list, which is -1 when none is left. Saving happens through setCurrentCar.
     */
    public final void sellCar(byte part) {
        cash += this.partValue(part);
        this.addToSlots(freeSlots, part);
        this.removeFromSlots(installedParts, part);
        installedCount--;
        byte[] levels;
        // The upgrade levels are zeroed, so buying the car again starts without upgrades.
        for (int i = (levels = partLevels[part]).length - 1; i >= 0; i--) {
            levels[i] = 0;
        }
        this.setCurrentCar(this.getInstalledParts()[0]);
    }

    /**
     * Resale value is half of the car's price plus, for each slot with a level, the price of that
     * current level alone. Example: price 20000 and one slot at level 2 priced 4000 give (20000 +
     * 4000) >> 1 = 12000.
     */
    public final int partValue(byte part) {
        int[][] costs = this.getUpgradeCosts();
        int value = this.getPartValue(part);
        int total = this.getPartCost(part);
        for (int i = 0; i < 4; i++) {
            byte level;
            if ((level = this.getPartLevel(part, i)) > 0) {
                total += FixedMath.multiply(costs[i][level - 1], value);
            }
        }
        return total >> 1;
    }

    public final byte[] getInstalledParts() {
        return installedParts;
    }

    public final byte getInstalledCount() {
        return installedCount;
    }

    public final byte[] getFreeSlots() {
        return freeSlots;
    }

    public final byte getFreeCount() {
        return (byte) (this.getPartCount() - this.getInstalledCount());
    }

    /**
     * Writes value into the first -1 entry of slots.
     */
    public final void addToSlots(byte[] slots, byte value) {
        int i;
        for (i = 0; slots[i] != -1 && i < slots.length; i++) {
        }
        slots[i] = value;
    }

    /**
     * Removes the first match among the first partCount entries, shifts the rest left and ends the
     * list with -1. Example: 3, 5, -1 without 3 becomes 5, -1, -1.
     */
    public final void removeFromSlots(byte[] slots, byte value) {
        int partCount = this.getPartCount();
        int found = -1;
        for (int i = 0; i < partCount; i++) {
            if (slots[i] == value) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            for (int i = found; i < installedParts.length - 1; i++) {
                slots[i] = slots[i + 1];
            }
            slots[partCount - 1] = -1;
        }
    }

    public final byte getEventType(int index) {
        return this.eventTypes[index];
    }

    public final void setGameMode(int mode) {
        this.gameMode = (byte) mode;
    }

    public final void addCash(int amount) {
        // Capped at 99999999; negative amounts are added with no lower bound.
        cash += amount;
        if (cash > 99999999) {
            cash = 99999999;
        }
    }

    public final void loadCarData() {
        // Stream 146 is read twice: first for carCount, then for rows of class, price and type,
        // each followed by an int that is skipped.
        try {
            InputStream stream = this.archive.openStream(146);
            DataInputStream data = new DataInputStream(stream);
            this.carCount = data.readByte();
            data.close();
            System.gc();
            byte count;
            byte[] classes = new byte[count = this.carCount];
            short[] prices = new short[count];
            byte[] types = new byte[count];
            InputStream stream2 = this.archive.openStream(146);
            DataInputStream data2;
            (data2 = new DataInputStream(stream2)).readByte();
            for (int i = 0; i < count; i++) {
                classes[i] = data2.readByte();
                prices[i] = this.readCarShort(data2);
                types[i] = data2.readByte();
                data2.readInt();
            }
            data2.close();
            this.carClasses = classes;
            this.carPrices = prices;
            this.carTypes = types;
        } catch (IOException ignored) {
        }
    }

    public final short readCarShort(DataInputStream data) throws IOException {
        return data.readShort();
    }

    public final byte getCarClass() {
        return this.carClasses[this.selectedRecord];
    }

    public final short getCarPrice() {
        return this.carPrices[this.selectedRecord];
    }

    public final byte getCarType(int index) {
        return this.carTypes[index];
    }

    public final CharBuffer buildProgressBar(int percent, CharBuffer out) {
        // Appends 17 cells to out without clearing it; filled is percent * 17 / 100, so 50 gives 8
        // filled and 9 empty.
        int filled = percent * 17 / 100;
        for (int i = 0; i < filled; i++) {
            out.append(filledCellToken);
        }
        for (int i = filled; i < 17; i++) {
            out.append(emptyCellToken);
        }
        return out;
    }

    public final void loadCarStats() {
        // Read once: each car has four ints of stats, then a count of upgrade rows, each of three
        // ints and a byte.
        try {
            InputStream stream = this.archive.openStream(144);
            DataInputStream data;
            byte count;
            int[][] stats = new int[count = (data = new DataInputStream(stream)).readByte()][4];
            int[][][] upgrades = new int[count][][];
            for (byte i = 0; i < count; i++) {
                stats[i][0] = data.readInt();
                stats[i][1] = data.readInt();
                stats[i][2] = data.readInt();
                stats[i][3] = data.readInt();
                byte upgradeCount = data.readByte();
                upgrades[i] = new int[upgradeCount][4];
                for (byte k = 0; k < upgradeCount; k++) {
                    upgrades[i][k][0] = data.readInt();
                    upgrades[i][k][1] = data.readInt();
                    upgrades[i][k][2] = data.readInt();
                    upgrades[i][k][3] = data.readByte();
                }
            }
            data.close();
            this.carStats = stats;
            this.carUpgradeData = upgrades;
        } catch (IOException ignored) {
        }
    }

    public final int[] getCarStats(int index) {
        return this.carStats[index];
    }

    public final int[][] getCarUpgrades(int index) {
        return this.carUpgradeData[index];
    }

    public final void loadPartData() {
        try {
            // Stream 4 holds one record per car. The car getters and the part getters read the
            // same index, so a car index and a part index mean the same record.
            InputStream stream = this.archive.openStream(4);
            DataInputStream data;
            int count = (data = new DataInputStream(stream)).readUnsignedByte();
            data.close();
            System.gc();
            byte[] idList = new byte[count];
            short[] nameIds = new short[count];
            short[] weights = new short[count];
            int[] accels = new int[count];
            int[] topSpeeds = new int[count];
            short[] brands = new short[count];
            short[] models = new short[count];
            short[] engines = new short[count];
            short[] transmissions = new short[count];
            short[][] specs = new short[count][];
            short[][] mods = new short[count][];
            short[] slots = new short[count];
            short[] shapes = new short[count];
            int[] costs = new int[count];
            int[] values = new int[count];
            int[] masses = new int[count];
            int[][] ranges = new int[count][];
            int[] bonuses = new int[count];
            int[] maxValues = new int[count];
            int[] handling = new int[count];
            int[] speeds = new int[count];
            int[] accelMods = new int[count];
            int[] grip = new int[count];
            byte[] stepCounts = new byte[count];
            int[][] steps = new int[count][];
            int[][] multis = new int[count][];
            int[][] targets = new int[count][];
            InputStream stream2 = this.archive.openStream(4);
            DataInputStream data2;
            int count2 = (data2 = new DataInputStream(stream2)).readUnsignedByte();
            for (int i = 0; i < count2; i++) {
                idList[i] = (byte) i;
                nameIds[i] = this.readPartShort(data2);
                weights[i] = this.readPartShort(data2);
                accels[i] = data2.readInt();
                topSpeeds[i] = data2.readInt();
                brands[i] = this.readPartShort(data2);
                models[i] = this.readPartShort(data2);
                engines[i] = this.readPartShort(data2);
                transmissions[i] = this.readPartShort(data2);
                short[] spec = new short[9];
                for (int k = 0; k < 9; k++) {
                    spec[k] = this.readPartShort(data2);
                }
                specs[i] = spec;
                short[] mod = new short[9];
                for (int k = 0; k < 9; k++) {
                    mod[k] = this.readPartShort(data2);
                }
                mods[i] = mod;
                slots[i] = this.readPartShort(data2);
                shapes[i] = this.readPartShort(data2);
                costs[i] = data2.readInt();
                values[i] = data2.readInt();
                masses[i] = data2.readInt();
                int[] range = new int[4];
                for (int k = 0; k < 4; k++) {
                    // The four range values are scaled by 78643 through FixedMath.multiply; bonus
                    // and max value are then differences of the scaled pairs (3 minus 1, 2 minus
                    // 0).
                    range[k] = FixedMath.multiply(data2.readInt(), 78643);
                }
                ranges[i] = range;
                bonuses[i] = range[3] - range[1];
                maxValues[i] = range[2] - range[0];
                handling[i] = data2.readInt();
                speeds[i] = data2.readInt();
                accelMods[i] = data2.readInt();
                grip[i] = data2.readInt();
                byte stepCount = data2.readByte();
                // partStepCounts holds the step count for each part; applyTuning uses it as the length
                // of the step arrays.
                stepCounts[i] = stepCount;
                steps[i] = new int[stepCount];
                multis[i] = new int[stepCount];
                targets[i] = new int[stepCount];
                for (int k = 0; k < stepCount; k++) {
                    steps[i][k] = data2.readInt();
                    // Each target is shifted left 12 on reading. The first multiplier is 0, and
                    // each later one is the previous target scaled by 54613.
                    targets[i][k] = data2.readInt() << 12;
                    if (k == 0) {
                        multis[i][k] = 0;
                    } else {
                        multis[i][k] = FixedMath.multiply(targets[i][k - 1], 54613);
                    }
                }
            }
            data2.close();
            this.carIds = idList;
            this.carNameIds = nameIds;
            this.carWeights = weights;
            this.carAccels = accels;
            this.carTopSpeeds = topSpeeds;
            this.carBrands = brands;
            this.carEngines = engines;
            this.carTransmissions = transmissions;
            this.carSpecs = specs;
            this.carMods = mods;
            this.carSlots = slots;
            this.carShapes = shapes;
            this.partCosts = costs;
            this.partValues = values;
            this.partMasses = masses;
            this.partRanges = ranges;
            this.partBonuses = bonuses;
            this.partMaxValues = maxValues;
            this.partHandlingMods = handling;
            this.partSpeeds = speeds;
            this.partAccelMods = accelMods;
            this.partGrip = grip;
            this.partStepCounts = stepCounts;
            this.partSteps = steps;
            this.partMultis = multis;
            this.partTargets = targets;
        } catch (Exception ignored) {
        }
    }

    public final short readPartShort(DataInputStream data) throws IOException {
        return data.readShort();
    }

    public final int getPartCount() {
        // The number of records in stream 4, taken from the length of the weights array.
        return this.carWeights.length;
    }

    public final short getPartWeight(int index) {
        return this.carWeights[index];
    }

    public final int pickRandomEvent() {
        // Draws n from 0 to eventCount, then steps forward n times over eligible events (flag 0 or
        // 1 and unlocked), wrapping to 0; n = 0 returns event 0. Example: n = 2 with events 1 and
        // 3 eligible ends at 3.
        int remaining = this.randomRange(0, this.eventCount);
        int index = 0;
        while (remaining > 0) {
            index++;
            if (index >= this.eventCount) {
                index = 0;
            }
            byte flag;
            if ((flag = this.getEventFlag(index)) != 1 && flag != 0 || !this.isEventUnlocked(index)) {
                continue;
            }
            remaining--;
        }
        return index;
    }

    public final int getPartCost(int index) {
        return this.partCosts[index];
    }

    public final int getPartValue(int index) {
        return this.partValues[index];
    }

    public final short getCarBrand(int index) {
        return this.carBrands[index];
    }

    public final short getVariant(int index, boolean alternate) {
        return -1;
    }

    public final short getCarEngine(int index) {
        return this.carEngines[index];
    }

    public final short getCarTransmission(int index) {
        return this.carTransmissions[index];
    }

    public final short[] getCarSpecs(int index) {
        return this.carSpecs[index];
    }

    public final long getCarAccel(int index) {
        // The value is widened to long before the 14-bit shift, so the shift cannot overflow an
        // int.
        return (long) this.carAccels[index] << 14;
    }

    public final long getCarTopSpeed(int index) {
        return (long) this.carTopSpeeds[index] << 14;
    }

    public final short[] getCarMods(int index) {
        return this.carMods[index];
    }

    public final short getCarSlot(int index) {
        return this.carSlots[index];
    }

    public final short getCarShape(int index) {
        return this.carShapes[index];
    }

    public final int[] getPartRange(int index) {
        return this.partRanges[index];
    }

    public final int getPartMaxValue(int index) {
        return this.partMaxValues[index];
    }

    public final int getPartBonus(int index) {
        return this.partBonuses[index];
    }

    /**
     * Each getter without an index reads the entry for currentEvent.
     */
    public final int getHandlingMod() {
        return this.getHandlingMod(this.currentEvent);
    }

    public final int getHandlingMod(int index) {
        return this.partHandlingMods[index];
    }

    public final int getSpeed() {
        return this.getSpeed(this.currentEvent);
    }

    public final int getSpeed(int index) {
        return this.partSpeeds[index];
    }

    public final int getAccelMod() {
        return this.getAccelMod(this.currentEvent);
    }

    public final int getAccelMod(int index) {
        return this.partAccelMods[index];
    }

    public final int getGrip() {
        return this.getGrip(this.currentEvent);
    }

    public final int getGrip(int index) {
        return this.partGrip[index];
    }

    public final byte getStepCount() {
        return this.getStepCount(this.currentEvent);
    }

    public final byte getStepCount(int index) {
        return this.partStepCounts[index];
    }

    public final int[] getPartSteps() {
        return this.getPartSteps(this.currentEvent);
    }

    public final int[] getPartSteps(int index) {
        return this.partSteps[index];
    }

    public final int[] getPartMultis() {
        return this.getPartMultis(this.currentEvent);
    }

    public final int[] getPartMultis(int index) {
        return this.partMultis[index];
    }

    public final int[] getPartTargets() {
        return this.getPartTargets(this.currentEvent);
    }

    public final int[] getPartTargets(int index) {
        return this.partTargets[index];
    }

    public final void loadEvents() {
        try {
            // Stream 92 is read twice: first for the count that sizes the four arrays, then for
            // rows of id, kind, value and time.
            InputStream stream = this.archive.openStream(92);
            DataInputStream data;
            byte count = (data = new DataInputStream(stream)).readByte();
            data.close();
            System.gc();
            this.eventIds = new short[count];
            this.eventKinds = new short[count];
            this.eventValues = new short[count];
            this.eventTimes = new int[count];
            InputStream stream2 = this.archive.openStream(92);
            DataInputStream data2;
            byte count2 = (data2 = new DataInputStream(stream2)).readByte();
            for (int i = 0; i < count2; i++) {
                this.eventIds[i] = this.readEventShort(data2);
                this.eventKinds[i] = data2.readByte();
                this.eventValues[i] = data2.readShort();
                this.eventTimes[i] = data2.readInt();
            }
            data2.close();
        } catch (Exception ignored) {
        }
    }

    public final short readEventShort(DataInputStream data) throws IOException {
        return data.readShort();
    }

    public final int getEventKind(int index) {
        return this.eventKinds[index];
    }

    public final int getEventTime(int index) {
        return this.eventTimes[index];
    }

    public final void setCurrentEvent(int index) {
        // Keeps one step of history, so restorePreviousEvent undoes only the latest change.
        this.previousEvent = this.currentEvent;
        this.currentEvent = index;
    }

    public final void restorePreviousEvent() {
        this.currentEvent = this.previousEvent;
    }

    public final void loadEventTypes() {
        try {
            // Sets eventCount, which resetProgress, loadProgress and the unlock code use to size
            // and walk the per-event arrays.
            InputStream stream = this.archive.openStream(68);
            DataInputStream data;
            byte count = (data = new DataInputStream(stream)).readByte();
            this.eventCount = count;
            data.close();
            System.gc();
            this.eventTypes = new byte[count];
            this.eventCategories = new byte[count];
            this.eventMinLevels = new byte[count];
            this.eventFlags = new byte[count];
            this.eventGroups = new byte[count];
            this.eventSpeedLow = new short[count];
            this.eventSpeedHigh = new short[count];
            this.eventLaps = new byte[count];
            this.eventDistances = new int[count];
            this.eventRewards = new int[count];
            this.eventPenalties = new int[count];
            this.eventOpponents = new int[count][];
            this.eventPositions = new int[count][3];
            this.eventTierRanks = new int[count];
            this.eventStartTimes = new int[count];
            this.eventEndTimes = new int[count];
            this.eventSides = new byte[count];
            this.eventRoutes = new short[count][][][];
            InputStream stream2 = this.archive.openStream(68);
            DataInputStream data2;
            (data2 = new DataInputStream(stream2)).readByte();
            for (int i = 0; i < count; i++) {
                this.eventTypes[i] = data2.readByte();
                this.eventCategories[i] = data2.readByte();
                this.eventMinLevels[i] = data2.readByte();
                this.eventFlags[i] = data2.readByte();
                this.eventGroups[i] = (byte) this.readEventShortValue(data2);
                this.eventSpeedLow[i] = this.readEventShortValue(data2);
                this.eventSpeedHigh[i] = this.readEventShortValue(data2);
                this.eventLaps[i] = data2.readByte();
                this.eventDistances[i] = data2.readInt();
                this.eventRewards[i] = data2.readInt();
                this.eventPenalties[i] = data2.readInt();
                for (int k = 0; k < 3; k++) {
                    this.eventPositions[i][k] = data2.readInt();
                }
                this.eventStartTimes[i] = data2.readInt();
                this.eventEndTimes[i] = data2.readInt();
                this.eventSides[i] = data2.readByte();
                this.eventTierRanks[i] = this.readTierShortValue(data2);
                // Each event gets five empty route slots, and one byte is skipped before the
                // opponent count and its list of shorts.
                this.eventRoutes[i] = new short[5][][];
                data2.readByte();
                byte opponentCount = data2.readByte();
                this.eventOpponents[i] = new int[opponentCount];
                for (int k = 0; k < opponentCount; k++) {
                    this.eventOpponents[i][k] = this.readTierShortValue(data2);
                }
            }
            data2.close();
        } catch (Exception ignored) {
        }
    }

    public final short readEventShortValue(DataInputStream data) throws IOException {
        return data.readShort();
    }

    public final short readTierShortValue(DataInputStream data) throws IOException {
        return data.readShort();
    }

    public final byte getEventFlag(int index) {
        return this.eventFlags[index];
    }

    public final byte getEventGroup(int index) {
        return this.eventGroups[index];
    }

    public final short getEventSpeedLow(int index) {
        return this.eventSpeedLow[index];
    }

    public final short getEventSpeedHigh(int index) {
        return this.eventSpeedHigh[index];
    }

    public final byte getEventLaps(int index) {
        return this.eventLaps[index];
    }

    public final int getEventRewardForHud(int index) {
        // An achieved event pays half its distance; e.g. 1000 becomes 500.
        if (this.isAchieved(index)) {
            return this.eventDistances[index] / 2;
        }
        return this.eventDistances[index];
    }

    public final int[] getEventPositions(int index) {
        return this.eventPositions[index];
    }

    public final int getEventStartTime(int index) {
        return this.eventStartTimes[index];
    }

    public final int getEventEndTime(int index) {
        return this.eventEndTimes[index];
    }

    public final byte getEventSide(int index) {
        return this.eventSides[index];
    }

    public final int getEventTier(int index) {
        return this.eventTierRanks[index];
    }

    public final byte getCurrentEventFlag() {
        return this.getEventFlag(this.currentTrack);
    }

    public final int getTierIcon(int index) {
        // Maps a car class from 0 to 3 to an icon text id; any other class gives -1.
        switch (index) {
            case 0:
                return 225;
            case 1:
                return 223;
            case 2:
                return 224;
            case 3:
                return 226;
            default:
                return -1;
        }
    }

    public final int getTierName(int index) {
        // Maps a series from 0 to 2 to its name text id; any other value gives -1.
        switch (index) {
            case 0:
                return 130;
            case 1:
                return 131;
            case 2:
                return 132;
            default:
                return -1;
        }
    }

    public final int getCurrentReward() {
        return this.eventRewards[this.currentTrack];
    }

    public final int getCurrentPenalty() {
        return this.eventPenalties[this.currentTrack];
    }

    public final int[] getCurrentOpponents() {
        return this.eventOpponents[this.currentTrack];
    }

    public final void setTrackState(int gameType, int track) {
        // applyTuning must run after currentTrack is set, because it reads that event's flag.
        this.gameType = gameType;
        this.currentTrack = (byte) track;
        this.applyTuning();
    }

    public final void applyTuning() {
        // Starts from the current car's tables; the step and target arrays are copied because race
        // mode scales them in place.
        this.minTuning = this.getHandlingMod();
        this.maxTuning = this.getSpeed();
        this.minBrake = this.getAccelMod();
        this.maxBrake = this.getGrip();
        this.gearRatioValues = copyOf(this.getPartSteps());
        // tuneBounds refers to the loaded array itself; nothing here changes it.
        this.tuneBounds = this.getPartMultis();
        this.tuneValues = copyOf(this.getPartTargets());
        this.tuneScale = 65536;
        // In race mode, handling and speed scale by the slot-2 multiplier, steps by slot 1,
        // targets by slot 0, and tuneScale takes slot 3, each at the car's current level.
        if (this.isRaceMode()) {
            this.minTuning = FixedMath.multiply(this.minTuning, this.getUpgradeMultiplier(2));
            this.maxTuning = FixedMath.multiply(this.maxTuning, this.getUpgradeMultiplier(2));
            int stepScale = this.getUpgradeMultiplier(1);
            int targetScale = this.getUpgradeMultiplier(0);
            byte stepCount = this.getStepCount();
            for (int i = 0; i < stepCount; i++) {
                this.gearRatioValues[i] = FixedMath.multiply(this.gearRatioValues[i], stepScale);
                this.tuneValues[i] = FixedMath.multiply(this.tuneValues[i], targetScale);
            }
            this.tuneScale = this.getUpgradeMultiplier(3);
        } else {
            // Outside race mode, tuneScale is the level-1 multiplier of slot 3, whatever level the
            // car has.
            this.tuneScale = this.multiplierForLevel(3, this.currentEvent, 1);
        }
        // An event with flag 2 forces that level-1 value in every mode; getTuneLevel reports 1 to
        // match.
        if (this.getEventFlag(this.currentTrack) == 2) {
            this.tuneScale = this.multiplierForLevel(3, this.currentEvent, 1);
        }
    }

    public final int getTuneLevel() {
        if (this.getEventFlag(this.currentTrack) == 2) {
            return 1;
        }
        return this.getPartLevel(this.currentEvent, 3);
    }

    public final int getUpgradeMultiplier(int slot) {
        return this.getUpgradeMultiplier(slot, this.currentEvent);
    }

    public final int getUpgradeMultiplier(int slot, int part) {
        // Uses the car's stored level in that slot; level 0 gives 65536, the same value
        // applyTuning starts tuneScale from.
        return this.multiplierForLevel(slot, part, partLevels[part][slot]);
    }

    public final int multiplierForLevel(int slot, int part, int level) {
        if (level > 0) {
            return upgradeMultipliers[slot][level - 1];
        }
        return 65536;
    }

    public final boolean isRaceMode() {
        return this.gameType == 3;
    }

    public final boolean isCareerMode() {
        return this.gameType == 1;
    }

    public static final void set(FixedVector vector, int x, int y, int z, int w) {
        vector.set(x, y, z, w);
    }

    public static final void set(FixedVector vector, int x, int y, int z) {
        vector.set(x, y, z);
    }

    public static final void add(FixedVector vector, int x, int y, int z) {
        vector.add(x, y, z);
    }

    public static final void set(FixedVector vector, int[] values) {
        vector.set(values);
    }

    public final void markAchieved(int index) {
        // A negative index, such as -1 from findEventByType, leaves the mask unchanged.
        if (index >= 0) {
            this.achievedMask |= 1 << index;
        }
    }

    public final boolean isAchieved(int index) {
        return (this.achievedMask & 1 << index) != 0;
    }

    public final int getHighestAchieved() {
        // Scans from the last event back and returns the type plus one of the first achieved
        // category-3 event, or 0 when none; series 0 is therefore always open.
        for (int i = this.eventCount - 1; i >= 0; i--) {
            if (this.eventCategories[i] == 3 && this.isAchieved(i)) {
                return this.eventTypes[i] + 1;
            }
        }
        return 0;
    }

    public final boolean isEventUnlocked(int index) {
        // Events 0 and 24 are always open. Events 8 and 16 open once the race event before them (7
        // or 15) is achieved; any other event opens when the total flag count reaches its minimum
        // level.
        if (index == 0) {
            return true;
        }
        if (index == 24) {
            return true;
        }
        if (this.isRaceEvent(index - 1)) {
            return this.isAchieved(index - 1);
        }
        return this.totalFlags() >= this.getEventMinLevel(index);
    }

    public final boolean isTierUnlocked(int tier) {
        return tier <= this.getHighestAchieved();
    }

    public final int firstLockedEvent() {
        // Only events 0 to 23 are checked; returns -1 when all of them are open.
        for (int i = 0; i <= 23; i++) {
            if (!this.isEventUnlocked(i)) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isRaceEvent(int index) {
        // Events 7, 15 and 23 close the three series of eight events; getTierTarget reaches the
        // same indices as 8 * tier + 7.
        switch (index) {
            case 7:
            case 15:
            case 23:
                return true;
            default:
                return false;
        }
    }

    public final int findEventByType(int type) {
        // Returns the race event of a series, or -1 when no race event has that type.
        for (int i = 0; i < this.eventCount; i++) {
            if (this.isRaceEvent(i) && this.getEventType(i) == type) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isTypeDone(int type) {
        return this.isAchieved(this.findEventByType(type));
    }

    public final int getEventMinLevel(int index) {
        return this.eventMinLevels[index];
    }

    public final int getTierLevel(int type) {
        // A series has level 0 until its race event is achieved; after that its flag count
        // decides: 24 or more gives 1, 32 or more gives 2, 40 or more gives 3, so 35 gives 2.
        if (!this.isTypeDone(type)) {
            return 0;
        }
        int count;
        if ((count = this.countFlagsOfType(type)) >= 40) {
            return 3;
        }
        if (count >= 32) {
            return 2;
        }
        if (count >= 24) {
            return 1;
        }
        return 0;
    }

    public final void computeTiers() {
        // A new array is built each call, so checkTierUp compares against these fresh levels.
        this.tierLevels = new int[3];
        for (int i = 0; i < 3; i++) {
            this.tierLevels[i] = this.getTierLevel(i);
        }
        this.maxedOut = this.isMaxedOut();
    }

    public final int checkTierUp() {
        // Reports at most one rise per call, the lowest series first, and stores it in
        // bestTierIndex and tierLevels for buildTierMessage. 4 means all three series just reached
        // level 3; 0 means no change.
        for (int i = 0; i < 3; i++) {
            int level;
            if ((level = this.getTierLevel(i)) > this.tierLevels[i]) {
                this.bestTierIndex = i;
                this.tierLevels[i] = level;
                return level;
            }
        }
        if (this.isMaxedOut() && !this.maxedOut) {
            this.maxedOut = true;
            return 4;
        }
        return 0;
    }

    public final boolean isMaxedOut() {
        for (int i = 0; i < 3; i++) {
            if (this.getTierLevel(i) != 3) {
                return false;
            }
        }
        return true;
    }

    public final CharBuffer buildTierMessage(int level) {
        TextLayout text = this.textTable;
        CharBuffer message;
        // 4 gives text 140. Otherwise template 139 is filled with the rank text (141 to 143 for
        // levels 1 to 3) and the series name of bestTierIndex.
        if (level == 4) {
            message = text.allocBuffer(140);
        } else {
            CharBuffer template = text.allocBuffer(139);
            CharBuffer tierName = text.allocBuffer(this.getTierName(this.bestTierIndex));
            int rankId = -1;
            switch (this.tierLevels[this.bestTierIndex]) {
                case 1:
                    rankId = 141;
                    break;
                case 2:
                    rankId = 142;
                    break;
                case 3:
                    rankId = 143;
                    break;
                default:
                    break;
            }
            CharBuffer rank = text.allocBuffer(rankId);
            message = template.format(new CharBuffer[]{rank, tierName});
        }
        this.textBuffer.setLength(0);
        this.textBuffer.append(message);
        return this.textBuffer;
    }

    public final void computeUnlocks() {
        // Snapshots which events and series are open now, and the current turn icon, as the
        // baseline for buildStatusMessage.
        this.eventOpen = new boolean[this.eventCount];
        for (int i = 0; i < this.eventCount; i++) {
            this.eventOpen[i] = this.isEventUnlocked(i);
        }
        this.tierOpen = new boolean[3];
        for (int i = 0; i < 3; i++) {
            this.tierOpen[i] = this.isTierUnlocked(i);
        }
        this.lastHud = this.pickTurnIcon();
    }

    /**
     * Returns at most one message per call, in this priority order: a newly unlocked tier, then a
     * newly unlocked event in an unlocked tier, then the one-time message guarded by flag bit 3,
     * then a change of the turn icon. It returns null when nothing changed. Every newly unlocked
     * tier and event is marked open even when its message is not the one returned.
     */
    public final CharBuffer buildStatusMessage() {
        TextLayout text = this.textTable;
        boolean tierUnlocked = false;
        for (int i = 0; i < 3; i++) {
            if (!this.tierOpen[i] && this.isTierUnlocked(i)) {
                this.tierOpen[i] = true;
                CharBuffer tierName = text.allocBuffer(this.getTierName(i));
                this.textBuffer.setLength(0);
                // If two series open in the same call, the later one's text overwrites the earlier
                // one's.
                this.textBuffer.append(text.allocBuffer(228).prepend(tierName));
                tierUnlocked = true;
            }
        }
        boolean eventUnlocked = false;
        for (int i = 0; i < this.eventCount; i++) {
            if (!this.eventOpen[i] && this.isEventUnlocked(i)) {
                this.eventOpen[i] = true;
                // An event whose series is still locked is marked open without giving any message.
                if (this.isTierUnlocked(this.getEventType(i))) {
                    eventUnlocked = true;
                }
            }
        }
        if (tierUnlocked) {
            return this.textBuffer;
        }
        if (eventUnlocked) {
            this.textBuffer.setLength(0);
            this.textBuffer.append(text.allocBuffer(227));
            return this.textBuffer;
        }
        // Shown once after event 23 is achieved while not every series is at level 3; setFlag also
        // saves progress.
        if (this.isAchieved(23) && !this.isMaxedOut() && !this.isFlagSet(3)) {
            this.setFlag(3);
            this.textBuffer.setLength(0);
            this.textBuffer.append(text.allocBuffer(144));
            return this.textBuffer;
        }
        int icon;
        if ((icon = this.pickTurnIcon()) != this.lastHud) {
            this.lastHud = icon;
            CharBuffer message = text.allocBuffer(229).prepend(this.textTable.allocBuffer(icon));
            this.textBuffer.setLength(0);
            this.textBuffer.append(message);
            return this.textBuffer;
        }
        return null;
    }

    public final void computeTurnCounts() {
        int leftCount = 0;
        int rightCount = 0;
        int weight = 0;
        int negatives = 0;
        for (int i = 0; i < 5; i++) {
            // Unpacks the halves addResult packed: the arithmetic shift keeps the sign of the high
            // half, and the low half reads as 0 to 65535. Example: 0x00030001 gives first 3 and
            // second 1, so one more right.
            int first = (recentResults[i] & ~0xffff) >> 16;
            int second = recentResults[i] & 0xffff;
            byte type = recentTypes[i];
            if (first > second) {
                rightCount++;
            }
            if (second > first) {
                leftCount++;
            }
            // The types are also summed, and the negative ones counted, for the trend in
            // pickTurnIcon.
            if (type < 0) {
                negatives++;
            }
            weight += type;
        }
        this.leftTurns = leftCount;
        this.rightTurns = rightCount;
        this.weightSum = weight;
        this.negativeCount = negatives;
    }

    public final void drawTurnIndicator(Graphics graphics, int left, int top, int right, int bottom) {
        // Draws a diamond from two triangles around the box's centre, each tip pushed out by its
        // count out of 5. Example: box 0, 0, 100, 100 with leftTurns 2 puts the left tip at 51 -
        // 50 * 2 / 5 = 31.
        int centerX = (left + right) / 2 + 1;
        int centerY = (top + bottom) / 2 + 1;
        int halfWidth = (right - left) / 2;
        int halfHeight = (bottom - top) / 2;
        int leftX = centerX - halfWidth * this.leftTurns / 5;
        int rightX = centerX + halfWidth * this.rightTurns / 5;
        // The upward tip grows with weightSum / 15 of the half height and never moves below the
        // centre.
        int topY = centerY - Math.max(0, halfHeight * this.weightSum / 5 / 3);
        int bottomY = centerY + halfHeight * this.negativeCount / 5;
        // A tip with a count of zero is still drawn 5 pixels from the centre, so the shape never
        // collapses to a line.
        if (leftX == centerX) {
            leftX -= 5;
        }
        if (rightX == centerX) {
            rightX += 5;
        }
        if (topY == centerY) {
            topY -= 5;
        }
        if (bottomY == centerY) {
            bottomY += 5;
        }
        Gfx.setColour(graphics, 232);
        graphics.fillTriangle(leftX, centerY, centerX, topY, rightX, centerY);
        graphics.fillTriangle(leftX, centerY, centerX, bottomY, rightX, centerY);
    }

    public final int getDistanceTotal() {
        return this.getTotalDistance();
    }

    public final int pickTurnIcon() {
        int trend;
        // The trend is 1 when the type sum exceeds three times the negatives, otherwise -1 when
        // more than two types were negative, otherwise 0.
        if (this.weightSum > this.negativeCount * 3) {
            trend = 1;
        } else if (this.negativeCount > 2) {
            trend = -1;
        } else {
            trend = 0;
        }
        int icon = 194;
        // One side needs a lead of at least 2. Example: right 3, left 1, type sum 4, no negatives
        // gives trend 1 and icon 190.
        if (this.rightTurns > this.leftTurns + 1) {
            switch (trend) {
                case -1:
                    icon = 196;
                    break;
                case 0:
                    icon = 193;
                    break;
                case 1:
                    icon = 190;
                    break;
                default:
                    break;
            }
        } else if (this.leftTurns > this.rightTurns + 1) {
            switch (trend) {
                case -1:
                    icon = 198;
                    break;
                case 0:
                    icon = 195;
                    break;
                case 1:
                    icon = 192;
                    break;
                default:
                    break;
            }
        } else {
            switch (trend) {
                case -1:
                    icon = 197;
                    break;
                case 0:
                    // When balanced and neutral, the id only changes once the running distance
                    // total passes distanceThreshold, which the static block sets to 100000.
                    if (this.getTotalDistance() > distanceThreshold) {
                        icon = 199;
                        break;
                    }
                    icon = 194;
                    break;
                case 1:
                    icon = 191;
                    break;
                default:
                    break;
            }
        }
        return icon;
    }

    public final CharBuffer buildTurnIconMessage() {
        return this.textTable.allocBuffer(this.pickTurnIcon());
    }

    public final CharBuffer getStatLabel(int index) {
        TextLayout text = this.textTable;
        // Maps a stat index to its label text; an unknown index gives a new buffer holding XXX.
        switch (index) {
            case 14:
                return text.allocBuffer(73);
            case 15:
                return text.allocBuffer(75);
            case 16:
                return text.allocBuffer(74);
            case 17:
                return text.allocBuffer(69);
            case 18:
                return text.allocBuffer(77);
            case 26:
                return text.allocBuffer(70);
            case 27:
                return text.allocBuffer(71);
            case 28:
                return text.allocBuffer(217);
            case 30:
                return text.allocBuffer(72);
            case 32:
                return text.allocBuffer(70);
            case 33:
                return text.allocBuffer(217);
            case 34:
                return text.allocBuffer(53);
            default:
                return new CharBuffer("XXX");
        }
    }

    public final CharBuffer buildCarInfo(CharBuffer out) {
        TextLayout text = this.textTable;
        // Game type 2 shows text 106 alone. Otherwise the record of the track's group is shown:
        // best lap and placement as times with one decimal, or text 28 when a value is -1, then
        // the score as a number.
        if (this.gameType == 2) {
            return text.allocBuffer(106);
        }
        CharBuffer part = text.selectNextBuffer();
        byte group = this.getEventGroup(this.currentTrack);
        out.append(text.allocBuffer(152));
        out.append(": ");
        this.formatNumber(this.getBestLapTime(group), part);
        out.append(part);
        out.append("   ");
        out.append(text.allocBuffer(155));
        out.append(": ");
        this.formatNumber(this.getBestPlacement(group), part);
        out.append(part);
        out.append("   ");
        out.append(text.allocBuffer(154));
        out.append(": ");
        out.append(this.getBestScore(group));
        return out;
    }

    public final CharBuffer buildGearText(int which, CharBuffer out) {
        int value;
        // which 1 shows the event's start time and any other value its end time, in a template
        // picked by the event's side; an unknown side leaves template id 0.
        if (which == 1) {
            value = this.getEventStartTime(this.currentTrack);
        } else {
            value = this.getEventEndTime(this.currentTrack);
        }
        int textId = 0;
        switch (this.getEventSide(this.currentTrack)) {
            case 0:
                textId = 168;
                break;
            case 1:
                textId = 166;
                break;
            case 2:
                textId = 167;
                break;
            default:
                break;
        }
        this.textTable.formatTemplate(out, this.textTable.allocBuffer(textId), new int[]{value});
        return out;
    }

    public final CharBuffer buildTrackText(byte rank, CharBuffer out) {
        byte flag = this.getEventFlag(this.currentTrack);
        TextLayout text = this.textTable;
        int[] positions = this.getEventPositions(this.currentTrack);
        // rank 3, 2 and 1 read positions 2, 1 and 0. Flags 2 and 8 show the integer part (>> 16)
        // in a template, flag 7 shows it as a time with two decimals, flags 0, 1 and 6 and flags
        // 3, 4 and 5 use fixed texts, and any other flag gives text 41.
        switch (flag) {
            case 0:
            case 1:
            case 6:
                if (rank == 3) {
                    return text.allocBuffer(159);
                }
                if (rank == 2) {
                    return text.allocBuffer(160);
                }
                if (rank == 1) {
                    return text.allocBuffer(161);
                }
                // A rank outside 1 to 3 returns out unchanged.
                return out;
            case 2:
                if (rank == 3) {
                    text.formatTemplate(out, text.allocBuffer(208), new int[]{positions[2] >> 16});
                } else if (rank == 2) {
                    text.formatTemplate(out, text.allocBuffer(208), new int[]{positions[1] >> 16});
                } else if (rank == 1) {
                    text.formatTemplate(out, text.allocBuffer(208), new int[]{positions[0] >> 16});
                }
                return out;
            case 3:
            case 4:
            case 5:
                if (rank == 3) {
                    return text.allocBuffer(163);
                }
                if (rank == 2) {
                    return text.allocBuffer(164);
                }
                if (rank == 1) {
                    return text.allocBuffer(165);
                }
                return out;
            case 7:
                if (rank == 3) {
                    this.formatTime(this.fixedToMillis(positions[2]), 2, out);
                } else if (rank == 2) {
                    this.formatTime(this.fixedToMillis(positions[1]), 2, out);
                } else if (rank == 1) {
                    this.formatTime(this.fixedToMillis(positions[0]), 2, out);
                }
                return out;
            case 8:
                if (rank == 3) {
                    text.formatTemplate(out, text.allocBuffer(162), new int[]{positions[2] >> 16});
                } else if (rank == 2) {
                    text.formatTemplate(out, text.allocBuffer(162), new int[]{positions[1] >> 16});
                } else if (rank == 1) {
                    text.formatTemplate(out, text.allocBuffer(162), new int[]{positions[0] >> 16});
                }
                return out;
            default:
                return text.allocBuffer(41);
        }
    }

    public final CharBuffer buildHudMessage(int id, CharBuffer out) {
        // Ids 1 to 3 show on (32) or off (31) for sound, vibration and hints. Ids 72 and 122 write
        // into out only in race mode, and any other unknown id gives a new buffer holding XXX.
        switch (id) {
            case 1:
                if (this.isSfxOn()) {
                    return this.textTable.allocBuffer(32);
                }
                return this.textTable.allocBuffer(31);
            case 2:
                if (this.isVibrateEnabled()) {
                    return this.textTable.allocBuffer(32);
                }
                return this.textTable.allocBuffer(31);
            case 3:
                if (this.isTutorialsOn()) {
                    return this.textTable.allocBuffer(32);
                }
                return this.textTable.allocBuffer(31);
            case 68:
                return this.textTable.allocBuffer(this.getEventSpeedHigh(this.currentTrack));
            case 69:
                return this.textTable.allocBuffer(this.getTierName(this.getEventType(this.currentTrack)));
            case 70:
                return this.textTable.allocBuffer(this.getTierIcon(this.getCarClass()));
            case 71:
                return this.textTable.allocBuffer(this.getEventSpeedLow(this.currentTrack));
            case 72:
                if (this.isRaceMode()) {
                    writeByteBits(this.getPartFlag(this.currentTrack), out);
                }
                return out;
            case 73:
                return this.buildCarInfo(out);
            case 74:
                return this.buildTrackText((byte) 3, out);
            case 75:
                return this.buildTrackText((byte) 2, out);
            case 76:
                return this.buildTrackText((byte) 1, out);
            case 77:
                return this.buildGearText(2, out);
            case 78:
                return this.buildGearText(1, out);
            case 122:
                if (this.isRaceMode()) {
                    this.formatSigned(this.getEventRewardForHud(this.currentTrack), out);
                }
                return out;
            default:
                return new CharBuffer("XXX");
        }
    }

    /** The image resource of a car's picture. */
    public final int getTrackLookup(int car) {
        return this.getCarEngine(car);
    }

    public final int getCarNameId(int car) {
        return this.carNameIds[car];
    }

    /** The record (best times of a track) that an event's results go to. */
    public final byte getEventCategory(int index) {
        return this.eventCategories[index];
    }

    /** The best time of an event's record, or -1 while it has none. */
    public final int getLapTime(int index) {
        int time = this.getBestLapTime(this.getEventCategory(index));
        return time > 0 ? time : -1;
    }

    /** Series up to this one are open. */
    public final int getCurrentTier() {
        return this.getHighestAchieved();
    }

    /** The points that open the race event of a series. */
    public final int getTierTarget(int tier) {
        return this.getEventMinLevel(8 * tier + 7);
    }

    /** A series is under way once its race event is won. */
    public final boolean isSeriesActive(int series) {
        return this.isTypeDone(series);
    }

    /** Every car can be owned at once. */
    public final int getMaxInstalled() {
        return this.getPartCount();
    }

    public final boolean isFirstCall() {
        // Returns true on the first call for this instance and false on every later one.
        if (this.firstCall) {
            this.firstCall = false;
            return true;
        }
        return false;
    }
}
