/*
 * Runs a stack of view slots read from a binary stream, moving the top slot through entry, option
 * and exit animations and applying queued navigation actions. load fills cells with one nine-int
 * record per slot and links with option lists; the stack holds slot indexes into cells, so each
 * view's event, link, counter, state and kind live in its record. Input through onEvent, or an
 * animation ending in checkStatus, applies packed action entries that only queue a mode. update
 * later runs the exit animation, and finish calls applyPendingAction, which pushes, pops or
 * replaces slots and settles the new top. The ScreenBase set by enter is consulted and notified at
 * each step, and render draws every stacked slot, optionally caching the lower ones in an
 * off-screen image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandQueue {
    /**
     * Values of a slot's state field: READY accepts input and pending actions; ENTRY, EXIT and
     * OPTION run an animation in update; INTERCEPTED freezes the slot until refresh sets it back
     * to READY.
     */
    private static final int STATE_READY = 0;

    private static final int STATE_ENTRY = 1;

    private static final int STATE_EXIT = 2;

    private static final int STATE_OPTION = 3;

    private static final int STATE_INTERCEPTED = 4;

    /**
     * Negative values of a slot's kind field select a special animation. A non-negative kind set
     * by selectOption is an option number whose cells play forward in update's default branch.
     * KIND_NONE equals -1, the value settle tests for an absent entry kind.
     */
    private static final int KIND_ALPHA_DOWN = -5;

    private static final int KIND_ALPHA_UP = -4;

    private static final int KIND_REWIND = -3;

    private static final int KIND_RESET = -2;

    private static final int KIND_NONE = -1;

    /**
     * Offsets within a slot's nine-int record in cells. Slot s starts at s * SLOT_SIZE, so slot
     * 3's four packed action entries sit at 32 to 35.
     */
    private static final int SLOT_EVENT_ID = 0;

    private static final int SLOT_EXTRA = 1;

    private static final int SLOT_COUNTER = 2;

    private static final int SLOT_STATE = 3;

    private static final int SLOT_KIND = 4;

    private static final int SLOT_LINKS_START = 5;

    private static final int SLOT_LINKS_COUNT = 4;

    private static final int SLOT_SIZE = 9;

    /**
     * A link array holds four header ints (options count, selected option, link type,
     * has-selection flag) and then one four-int entry per option: its event id followed by three
     * packed actions. Option 2 therefore starts at 4 + 2 * 4 = 12.
     */
    private static final int LINK_ENTRY_SIZE = 4;

    private static final int LINK_FIRST_ENTRY_OFFSET = 4;

    private static final int LINK_ENTRY_EVENT_ID = 0;

    private static final int LINK_OPTIONS_COUNT = 0;

    private static final int LINK_SELECTED = 1;

    private static final int LINK_TYPE = 2;

    private static final int LINK_HAS_SELECTION = 3;

    /**
     * Pending navigation modes. applyPendingAction carries out CALL, JUMP, HALT and RETURN on the
     * stack and hands TRIGGER to GameCanvas.
     */
    private static final int MODE_NONE = 0;

    private static final int MODE_JUMP = 1;

    private static final int MODE_CALL = 2;

    private static final int MODE_HALT = 3;

    private static final int MODE_RETURN = 4;

    private static final int MODE_TRIGGER = 5;

    /**
     * Action codes in a packed entry's arg byte that applyCell turns into queued modes; any other
     * code goes to the board's performAction.
     */
    private static final int ARG_JUMP = 1;

    private static final int ARG_CALL = 2;

    private static final int ARG_HALT = 3;

    private static final int ARG_RETURN = 4;

    /**
     * One SLOT_SIZE record per slot, filled by load and set to null when reading fails.
     */
    public int[] cells = null;

    /**
     * One array per link, indexed by a slot's extra field.
     */
    public int[][] links = null;

    /**
     * Board set by enter and cleared by leave; push, pop and the state transitions call it, so
     * they need enter to have run.
     */
    public ScreenBase board = null;

    public ViewRenderer scene = null;

    /**
     * Number of used stack entries. The top slot is stack[depth - 1], so topSlot and render need a
     * depth of at least 1.
     */
    public short depth = 0;

    /**
     * Slot indexes into cells, bottom first. push stores at stack[depth] directly, so at most
     * eight slots can be stacked.
     */
    public short[] stack = new short[8];

    /**
     * Pending mode, one of the MODE constants. Each queue method overwrites it, so only the last
     * queued action is applied.
     */
    public int mode;

    /**
     * Slot index, or for MODE_TRIGGER the argument, used when the pending mode is applied;
     * queueClose leaves it unchanged.
     */
    public int pendingArg  = -1;

    /**
     * Screen passed to GameCanvas.requestScreen when MODE_TRIGGER is applied.
     */
    public int pendingTarget  = -1;

    /**
     * Off-screen image holding every slot below the top, created on first use at the render size.
     */
    public Image buffer;

    /**
     * Set by push and pop so that render redraws the cached lower slots; cleared once the buffer
     * is refreshed.
     */
    public boolean dirty;

    /**
     * When true, render caches the lower slots in buffer and draws only the top slot directly each
     * frame.
     */
    public boolean useBuffer;

    /**
     * Time left in the current fade, started at 500 by setKind and reduced by delta in update.
     */
    public int fadeTime;

    /**
     * Fade opacity from 0 to 255 computed in update from fadeTime; setKind resets it to 255, or to
     * 0 for KIND_ALPHA_UP.
     */
    public int alpha;

    /**
     * Records the starting slot as the only stack entry, then reads the slot and link tables;
     * enter later discards this entry by resetting depth.
     */
    public CommandQueue(
            final DataInputStream data,
            final ViewRenderer scene,
            final TextLayout resources,
            final short event) {
        this.scene = scene;

        stack[0] = event;
        depth = 1;

        mode = MODE_NONE;

        load(data);
    }

    /**
     * Attaches the board and restarts the stack with one slot whose entry is started by settle.
     * depth is reset without popping, so the board gets no setActiveEvent for the discarded
     * entries.
     */
    public final void enter(final ScreenBase board, final int event) {
        this.board = board;

        /* Clear out the stack. */

        depth = 0;

        push(event);
        settle(event);
    }

    /**
     * Pops every slot, each pop announcing the revealed slot to the board, before detaching the
     * board.
     */
    public final void leave() {
        popAll();

        board = null;
    }

    /**
     * Makes the slot the new top, tells the board it is active and marks the cached lower slots
     * stale for render.
     */
    public final void push(final int event) {
        stack[depth++] = (short) event;

        board.setActiveEvent(event);

        dirty = true;
    }

    /**
     * Drops the top slot and re-announces the one beneath; once the stack is empty no slot is
     * announced. The popped slot's state and counter stay in cells.
     */
    public final void pop() {
        --depth;

        if (depth > 0) {
            board.setActiveEvent(stack[depth - 1]);
        }

        dirty = true;
    }

    /**
     * Leaves the given slot as the only stack entry and resets the scene and its animators;
     * callers still need settle to start it.
     */
    public final void restartWith(final int event) {
        popAll();

        push(event);

        scene.reset();

        scene.resetAnimators();
    }

    public final void popAll() {
        while (depth > 0) {
            pop();
        }
    }

    /**
     * arg and mode are read first and mode is cleared before acting. settle can reach applyCell
     * through activate and advanceChoice and queue a fresh mode, which must survive this call.
     */
    public final void applyPendingAction() {
        final int arg = pendingArg;
        final int mode = this.mode;

        this.mode = MODE_NONE;

        switch (mode) {
        case MODE_CALL:
            /* Push the new event on top of the current one. */

            push(arg);

            // The board hears of the new slot after it is on the stack and before settle starts
            // its entry animation.
            board.onEventEntered(arg);

            settle(arg);

            break;

        case MODE_JUMP:
            /* Pop all other views and push the (single) new one. */

            restartWith(arg);

            board.onEventEntered(arg);

            settle(arg);

            break;

        // The revealed slot is not settled again; it keeps the state and counter it had while
        // covered.
        case MODE_HALT:
            /* Return from this view. */

            pop();

            break;

        case MODE_RETURN:
            /* Replace the top view with the new one. */

            pop();

            push(arg);

            board.onEventEntered(arg);

            settle(arg);

            break;

        case MODE_TRIGGER:
            // The stack is left as it is; GameCanvas receives the target screen and the argument.
            GameCanvas.getInstance().requestScreen(pendingTarget, arg);

            break;

        default:
        }
    }

    /**
     * Advances the scene each tick. It then either starts a queued action on a ready top slot or
     * steps the top slot's running animation by delta.
     */
    public final void update(final int delta) {
        scene.update(delta);
        scene.advanceAnimators(delta);

        final int slot = topSlot();

        final int state = getState(slot);

        if (state == STATE_READY) {
            // A ready slot with a pending mode first lets the board intercept it. A call keeps the
            // current slot beneath the new one, so that slot is finished without an exit
            // animation; other modes go through tryAdvance.
            if (mode != MODE_NONE) {
                /* An action is pending. Check for possible interception. */

                if (board.isIntercepting(slot)) {
                    setState(slot, STATE_INTERCEPTED);
                } else if (mode == MODE_CALL) {
                    finish(slot);
                } else {
                    tryAdvance(slot);
                }

                // Nothing else runs on the tick an action is started.
                return;
            }
        } else {
            if (state == STATE_INTERCEPTED) {
                // An intercepted slot stays frozen until refresh marks it ready.
                return;
            }

            final int kind = getKind(slot);

            final int event = getEvent(slot);

            final int counter = getCounter(slot);

            switch (kind) {
            case KIND_ALPHA_DOWN:
                // Fades last 500 units of delta; for example, fadeTime 250 gives alpha 255 * 250 /
                // 500 = 127.
                fadeTime -= delta;

                if (fadeTime < 0) {
                    alpha = 0;

                    // Reaching zero clamps alpha to its end value and lets checkStatus advance the
                    // top slot's state.
                    checkStatus();
                } else {
                    alpha = (255 * fadeTime) / 500;
                }

                break;

            case KIND_ALPHA_UP:
                fadeTime -= delta;

                if (fadeTime < 0) {
                    alpha = 255;

                    checkStatus();
                } else {
                    // The fade-in mirrors the fade-out: fadeTime 250 gives 255 - 127 = 128.
                    alpha = (255 - ((fadeTime * 255) / 500));
                }

                break;

            case KIND_REWIND:
            {
                /* Plays the animation backwards at double speed. */

                final int cel = (counter - (delta * 2));

                // Example: counter 50 and delta 30 give 50 - 60 = -10, so the counter clamps to 0
                // and the rewind ends.
                if (cel <= 0) {
                    setCounter(slot, 0);

                    checkStatus();
                } else {
                    setCounter(slot, cel);
                }
            }

                break;

            case KIND_NONE:
                // A slot left in a non-ready state with no animation kind becomes ready on this
                // tick.
                setState(slot, STATE_READY);

                break;

            default:
            {
                // Plays forward up to lim, the cell findCellFrom reports from the current counter.
                // For example, counter 100, delta 30 and lim 120 clamp the counter to 120 and end
                // the animation.
                final int lim = scene.findCellFrom(event, counter);

                if ((counter + delta) >= lim) {
                    setCounter(slot, lim);

                    checkStatus();
                } else {
                    setCounter(slot, counter + delta);
                }
            }

                break;
            }
        }
    }

    /**
     * <p>
     * Prepares for the execution of a new event: starts its entry animation
     * or activates it directly.
     * </p>
     *
     * @param  slot
     */
    public final void settle(final int slot) {
        final int event = getEvent(slot);

        // The entry kind comes from the board and is stored only at the end, after the state has
        // been chosen.
        int eventOp = board.getEntryKind(slot);

        int frame = -1;

        if (event != -1) {
            frame = scene.findCellFrom(event, 0);
        }

        // A slot with no event has nothing to draw, so it activates at once and keeps the board's
        // entry kind.
        if (event == -1) {
            activate(slot);
        } else if ((eventOp != -1) && (frame != -1)) {
            // Animating the entry needs both an entry kind and a first cell; update then drives it
            // until checkStatus activates the slot.
            setState(slot, STATE_ENTRY);
        } else {
            // Without an entry animation the slot jumps to its cell, or to cell 0 when the event
            // has none. eventOp ends as KIND_NONE in either case.
            if (frame == -1) {
                setCounter(slot, 0);

                eventOp = KIND_NONE;
            } else {
                setCounter(slot, frame);
            }

            activate(slot);
        }

        // setKind runs after activate, so it resets alpha to 255 and, for REWIND or RESET kinds,
        // rewrites the counter.
        setKind(slot, eventOp);
    }

    /**
     * <p>
     * Starts the exit animation of an event, or finishes it right away when
     * there is nothing to animate.
     * </p>
     *
     * @param slot
     */
    public final void tryAdvance(final int slot) {
        final int event = getEvent(slot);

        int op;

        // Fades run even when the event has no cells. Any other exit kind becomes KIND_NONE when
        // the slot has no event or no cell to play.
        if (((op = board.getExitKind(slot)) != KIND_ALPHA_UP)
                && (op != KIND_ALPHA_DOWN)
                && ((event == -1)
                        || (scene.findCellFrom(event, 0) == -1))) {
            op = KIND_NONE;
        }

        // Without an exit animation the pending action is applied at once; otherwise update plays
        // the exit and checkStatus calls finish.
        if (op == KIND_NONE) {
            finish(slot);
        } else {
            setState(slot, STATE_EXIT);

            setKind(slot, op);
        }
    }

    /**
     * <p>
     * Starts the animation of an option of the current event.
     * </p>
     *
     * @param op
     */
    public final void selectOption(final int op) {
        final int slot = topSlot();

        final int event = getEvent(slot);

        final int frame;
        // A non-negative op is an option whose cell is looked up; a negative op is a special kind
        // that starts from cell 0.
        if (op >= 0) {
            frame = scene.findCell(event, op);
        } else {
            frame = 0;
        }

        final int optionOp;
        // When the option has no cell, the kind becomes KIND_NONE and the slot's state is left as
        // it was.
        if (frame == -1) {
            optionOp = KIND_NONE;
        } else {
            optionOp = op;
        }

        setKind(slot, optionOp);

        if (optionOp != KIND_NONE) {
            setState(slot, STATE_OPTION);
            // The counter is set after setKind, so it ends at frame even for kinds whose setKind
            // branch moves it.
            setCounter(slot, frame);
        }
    }

    /**
     * <p>
     * Called when the current animation has ended.
     * </p>
     */
    public final void checkStatus() {
        // Type-8 entries of the top slot fire before the state transition. Queue methods overwrite
        // mode, so a type-8 entry that queues an action replaces the mode that finish then
        // applies.
        applyCellsOfType(8);

        final int slot = topSlot();

        // Each animating state moves on: entry activates, exit finishes and an option returns to
        // ready. READY and INTERCEPTED do nothing.
        switch (getState(slot)) {
        case STATE_ENTRY:
            activate(slot);

            break;

        case STATE_EXIT:
            finish(slot);

            break;

        case STATE_OPTION:
            cancel(slot);

            break;

        default:
        }
    }

    /**
     * <p>
     * Activates the event upon the completion of its entry animation.
     * </p>
     *
     * @param slot
     */
    public final void activate(final int slot) {
        // The state is set before onActivated runs; afterwards the link cursor is placed on an
        // enabled option and its type-7 entries fire.
        setState(slot, STATE_READY);

        board.onActivated(slot);

        advanceChoice();
    }

    /**
     * <p>
     * Executes the pending action upon the completion of the exit animation.
     * </p>
     *
     * @param slot
     */
    public final void finish(final int slot) {
        // The board is told the slot is done before the pending action changes the stack.
        board.onFinished(slot);

        applyPendingAction();
    }

    /**
     * <p>
     * Ends the option animation of the event.
     * </p>
     *
     * @param slot
     */
    public final void cancel(final int slot) {
        // Unlike activate, the cursor is placed again before the board hears of the cancel.
        setState(slot, STATE_READY);

        advanceChoice();

        board.onCancelled(slot);
    }

    /**
     * <p>
     * Marks the current slot as ready.
     * </p>
     */
    public final void refresh() {
        // Clears INTERCEPTED, or any running state, on the top slot, so the next update examines
        // any pending mode again.
        setState(topSlot(), STATE_READY);
    }

    public final void render(
            final Graphics canvas,
            final int x,
            final int y,
            final int width,
            final int height) {
        // Reads stack[depth - 1] for the top slot, so the stack must not be empty.
        final int stackHeight = depth;

        if (useBuffer) {
            // The lower slots are redrawn only after push or pop has marked them dirty; with a
            // single slot there is nothing to cache.
            if (dirty && (depth > 1)) {
                if (buffer == null) {
                    // The buffer is created once at the first requested size and reused
                    // afterwards.
                    buffer = Image.createImage(width, height);
                }

                final Graphics g;

                Environment.resetGraphics(g = buffer.getGraphics());

                /* Render all but the top slot into the off-screen buffer. */

                for (int i = 0; i < (stackHeight - 1); ++i) {
                    drawCell(
                            g,
                            stack[i],
                            x,
                            y,
                            width,
                            height);
                }

                Environment.resetGraphics(canvas);

                dirty = false;
            }

            // The cached image is drawn even on frames that skip the refresh, at the canvas origin
            // with anchor 0, which MIDP treats as top-left.
            if (stackHeight > 1) {
                /* Composite the stack with the caller's canvas. */

                canvas.drawImage(buffer, 0, 0, 0);
            }

            /* Render the top slot directly into the caller's canvas. */

            drawCell(
                    canvas,
                    stack[stackHeight - 1],
                    x,
                    y,
                    width,
                    height);
        } else {
            /* Draw the stack directly onto the caller's canvas. */

            for (int i = 0; i < stackHeight; ++i) {
                // Without caching, every slot is drawn from bottom to top each frame, so upper
                // slots paint over lower ones.
                drawCell(
                        canvas,
                        stack[i],
                        x,
                        y,
                        width,
                        height);
            }
        }
    }

    /**
     * <p>
     * Draws the graphics associated with the specified slot.
     * </p>
     *
     * @param canvas
     * @param slot
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public final void drawCell(
            final Graphics canvas,
            final int slot,
            final int x,
            final int y,
            final int width,
            final int height) {
        // Draws the slot's event at its current counter cell; a slot whose event is -1 draws
        // nothing.
        final int event = getEvent(slot);

        final int cel = getCounter(slot);

        if (event != -1) {
            scene.drawCommands(
                    canvas,
                    event,
                    x,
                    y,
                    width,
                    height,
                    cel);
        }
    }

    /**
     * <p>
     * Handles the held keys.
     * </p>
     *
     * @param type
     * @param data
     */
    public final void onEvent(final int type, final int[] data) {
        // Input is ignored while the top slot animates or is intercepted, and only event type 0 is
        // handled.
        if (isBusy()) {
            return;
        }

        final GameCanvas canvas = GameCanvas.getInstance();

        // Key tests use the GameCanvas screen, while link callbacks and actions go to the board
        // set by enter.
        final ScreenBase board = canvas.screen;

        switch (type) {
        case 0:
        {
            // data holds keyModifiers at index 0 and keyState at index 1. hitTest takes
            // keyState first.
            final int keyState = data[1];
            final int keyModifiers = data[0];

            // The top slot's extra field names its link, or is -1 when the slot has no options.
            final int link = getCurrentLink();

            if (link != -1) {
                /* Fire the actions of the selected option. */

                for (int i = 0; i < 3; ++i) {
                    // Offsets 1 to 3 are the selected option's packed actions; offset 0 is its
                    // event id.
                    final int entry = getTransition(1 + i);

                    if (canApply(board, entry, keyState, keyModifiers)) {
                        this.board.onLinkTouched(entry);
                        // Every matching entry fires in turn, so when several of them queue
                        // actions the last one decides the pending mode.
                        applyCell(entry);
                    }
                }
            }

            /* Fire action cells. */

            for (int i = 0; i < SLOT_LINKS_COUNT; ++i) {
                // The slot's own four action entries are tested next; padding entries have type 0,
                // which canApply rejects.
                final int entry =
                        cells[(topSlot() * SLOT_SIZE) + SLOT_LINKS_START + i];

                if (canApply(board, entry, keyState, keyModifiers)) {
                    applyCell(entry);
                }
            }

            if (link != -1) {
                int dir = 0;

                // Cursor keys reuse the masks that canApply gives entry types 2 (next) and 1
                // (previous), or types 4 and 3 for links of type 2.
                int nextMask = 65600;
                int prevMask = 32784;

                if (getLink(link, LINK_TYPE) == 2) {
                    nextMask = 16640;
                    prevMask = 8196;
                }

                if (board.hitTest(keyState, keyModifiers, nextMask, 0)) {
                    dir = 1;
                } else if (board.hitTest(keyState, keyModifiers, prevMask, 0)) {
                    dir = -1;
                }

                if (dir != 0) {
                    GameCanvas.getInstance().playTrack(6);

                    // Wrapping depends on the link's has-selection flag, which load sets to 1 for
                    // every link.
                    moveCursor(dir, getLink(link, LINK_HAS_SELECTION) == 1);
                }
            }
        }

            break;

        default:
        }
    }

    /**
     * <p>
     * Returns whether the current slot is animating.
     * </p>
     *
     * @return
     */
    public final boolean isBusy() {
        // INTERCEPTED also counts as busy, which blocks onEvent until refresh.
        if (getState(topSlot()) != STATE_READY) {
            return true;
        }

        return false;
    }

    /**
     * True only between queueAction and the applyPendingAction call that clears mode.
     */
    public final boolean isWaitingForTarget() {
        if (mode == MODE_TRIGGER) {
            return true;
        }

        return false;
    }

    /**
     * Scans the stacked slot indexes from the bottom and stops at the first match.
     */
    public final boolean contains(final short event) {
        int result = 0;

        for (int i = 0; (result == 0) && (i < depth); ++i) {
            if (stack[i] == event) {
                result = 1;
            }
        }

        return (result != 0);
    }

    /**
     * <p>
     * Queues replacing all views with a single new one.
     * </p>
     *
     * @param arg
     */
    public final void queueJump(final int arg) {
        pendingArg = arg;

        mode = MODE_JUMP;
    }

    /**
     * <p>
     * Queues pushing a new view.
     * </p>
     *
     * @param arg
     */
    public final void queueCall(final int arg) {
        pendingArg = arg;

        mode = MODE_CALL;
    }

    /**
     * <p>
     * Queues replacing the top view with a new one.
     * </p>
     *
     * @param arg
     */
    public final void queueReturn(final int arg) {
        pendingArg = arg;

        mode = MODE_RETURN;
    }

    /**
     * <p>
     * Queues closing the top view.
     * </p>
     */
    public final void queueClose() {
        mode = MODE_HALT;
    }

    /**
     * Queues a GameCanvas screen request; like the other queue methods, it replaces any pending
     * mode.
     */
    public final void queueAction(final int screen, final int arg) {
        mode = MODE_TRIGGER;

        pendingTarget = screen;
        pendingArg  = arg;
    }

    /**
     * <p>
     * Returns the topmost stack slot.
     * </p>
     *
     * @return
     */
    public final int topSlot() {
        return stack[depth - 1];
    }

    public final int getEvent(final int slot) {
        return cells[(slot * SLOT_SIZE) + SLOT_EVENT_ID];
    }

    public final int getArg(final int slot) {
        return cells[(slot * SLOT_SIZE) + SLOT_EXTRA];
    }

    public final int getCounter(final int slot) {
        return cells[(slot * SLOT_SIZE) + SLOT_COUNTER];
    }

    public final void setCounter(final int slot, final int counter) {
        cells[(slot * SLOT_SIZE) + SLOT_COUNTER] = counter;
    }

    public final int getState(final int slot) {
        return cells[(slot * SLOT_SIZE) + SLOT_STATE];
    }

    public final void setState(final int slot, final int state) {
        cells[(slot * SLOT_SIZE) + SLOT_STATE] = state;
    }

    public final int getKind(final int slot) {
        return cells[(slot * SLOT_SIZE) + SLOT_KIND];
    }

    /**
     * Storing a kind also resets fade state: alpha goes to 255, fades restart at 500 with alpha 0
     * for fade-in, REWIND moves the counter to findCellFrom(event, 0) and RESET moves it to 0.
     */
    public final void setKind(final int slot, final int kind) {
        cells[(slot * SLOT_SIZE) + SLOT_KIND] = kind;
        alpha = 255;

        final int event = getEvent(slot);

        switch (kind) {
        case KIND_ALPHA_DOWN:
            fadeTime = 500;

            break;

        case KIND_ALPHA_UP:
            fadeTime = 500;
            alpha = 0;

            break;

        case KIND_REWIND:
            setCounter(slot, scene.findCellFrom(event, 0));

            break;

        case KIND_RESET:
            /* Reset the event timer. */

            setCounter(slot, 0);

            break;

        case KIND_NONE:
        default:
        }
    }

    public final int getLink(final int linkPos, final int index) {
        return links[linkPos][index];
    }

    public final int getTransition(final int offset) {
        return getTransitionTarget(getCurrentLink(), offset);
    }

    public final int getTransitionTarget(
            final int linkPos,
            final int offset) {
        // The selected option's entry starts at 4 + selected * 4; for example, with option 1
        // selected, offset 2 reads index 10.
        final int start =
                LINK_FIRST_ENTRY_OFFSET
                + (links[linkPos][LINK_SELECTED] * LINK_ENTRY_SIZE);

        return links[linkPos][start + offset];
    }

    public final int getCurrentLink() {
        // The top slot's extra field, used as an index into links, or -1 for a slot without a
        // link.
        return getArg(topSlot());
    }

    public final void setLinkCursor(final int linkPos, final int optionPos) {
        // Moves the cursor without firing type-7 entries or changing the counter, unlike
        // setCursor.
        links[linkPos][LINK_SELECTED] = optionPos;
    }

    /**
     * <p>
     * Puts the cursor of the current link on an enabled option and fires
     * the option's selection actions.
     * </p>
     */
    public final void advanceChoice() {
        final int arg = getArg(topSlot());

        if (arg != -1) {
            // Stepping back and then forward with wrapping lands on the selected option when it is
            // enabled. With options 0 and 2 enabled and 1 selected, the cursor goes to 0 and then
            // to 2. Each successful step fires type-7 entries through setCursor before the call
            // below fires them again.
            moveCursor(-1, true);
            moveCursor(1, true);

            applyTransitionsOfType(7);
        }
    }

    /**
     * <p>
     * Moves the option cursor by <code>dir</code> to the next enabled option.
     * </p>
     *
     * @param dir
     * @param wrap whether the cursor wraps around at either end
     */
    public final void moveCursor(final int dir, final boolean wrap) {
        final int linkPos = getCurrentLink();

        final int[] link = links[linkPos];

        final int linkCount = link[LINK_OPTIONS_COUNT];

        int option = link[LINK_SELECTED];

        boolean complete = false;

        // Each option is tried at most once, so a link whose options are all disabled keeps its
        // cursor.
        int tries = linkCount;

        // Example: three enabled options, option 2 selected, dir 1 and wrap: 3 wraps to 0, which
        // is enabled, so the cursor moves to 0. Without wrap the loop breaks and the cursor stays.
        while (!complete && tries-- > 0) {
            option += dir;

            if (option >= linkCount) {
                if (dir > 0) {
                    if (!wrap) {
                        break;
                    }

                    option = 0;
                } else {
                    break;
                }
            } else if (option < 0) {
                if (dir < 0) {
                    if (!wrap) {
                        break;
                    }

                    option = linkCount - 1;
                } else {
                    break;
                }
            }

            complete = true;

            // Whether an option is enabled is decided by the board, from the event id at the start
            // of the option's entry.
            if (!board.isOptionEnabled(link[(option * LINK_ENTRY_SIZE)
                    + LINK_FIRST_ENTRY_OFFSET + LINK_ENTRY_EVENT_ID])) {
                complete = false;
            }
        }

        // Only a successful search moves the cursor, so setCursor and its type-7 entries run only
        // then.
        if (complete) {
            setCursor(option);
        }
    }

    /**
     * <p>
     * Selects an option of the current link and fires its selection actions.
     * </p>
     *
     * @param optionPos
     */
    public final void setCursor(final int optionPos) {
        final int linkPos = getCurrentLink();

        links[linkPos][LINK_SELECTED] = (short) optionPos;

        final int slot = topSlot();

        final int event = getEvent(slot);

        // The slot's counter moves to the cell getValueAt gives for this option, so drawCell shows
        // that cell.
        final int frame =
                scene.getValueAt(event, optionPos);

        setCounter(slot, frame);

        // The new option's type-7 entries fire next, and they can queue actions.
        applyTransitionsOfType(7);
    }

    public final void load(final DataInputStream data) {
        try {
            // Stream layout: a byte slot count, then for each slot a short event id, a short extra
            // value, a byte entry count and that many (byte type, byte arg, short param) entries.
            final int slotCount = data.readByte();

            // Counter, state and kind start at 0, so every slot begins in STATE_READY at cell 0.
            final int[] cells = new int[slotCount * SLOT_SIZE];

            final int cellsHeight = cells.length;

            /* For each event. */

            for (int layerId = 0; layerId < cellsHeight; layerId +=
                    SLOT_SIZE) {
                cells[layerId + SLOT_EVENT_ID] = readWord(data);

                cells[layerId + SLOT_EXTRA] = readWord(data);

                // The format allows at most SLOT_LINKS_COUNT entries per slot, the space reserved
                // in each record.
                final byte size = data.readByte();

                int i = 0;

                while (i < size) {
                    final byte entryType = data.readByte();

                    final byte op = data.readByte();

                    cells[layerId + SLOT_LINKS_START + i]
                            = packEntry(
                                    entryType,
                                    op,
                                    readWord(data));

                    ++i;
                }

                /* Fill the remaining action cells with empty entries. */

                while (i < SLOT_LINKS_COUNT) {
                    // Empty entries pack to 0, whose type 0 matches no key in canApply and neither
                    // type 7 nor type 8.
                    cells[layerId + SLOT_LINKS_START + i]
                            = packEntry(
                                    (byte) 0,
                                    (byte) 0,
                                    (short) 0);

                    ++i;
                }
            }

            this.cells = cells;

            // Next come a byte link count and, for each link, a byte type and a byte option count;
            // each option then has a short event id, a byte action count and its entries.
            final int[][] links = new int[data.readByte()][];

            final int linksHeight = links.length;

            for (int layerId = 0; layerId < linksHeight; ++layerId) {
                final byte linkType = data.readByte();

                final short optionsCount = data.readByte();

                final int[] link =
                        new int[(optionsCount * LINK_ENTRY_SIZE)
                        + LINK_FIRST_ENTRY_OFFSET];

                link[LINK_OPTIONS_COUNT] = optionsCount;

                link[LINK_SELECTED] = 0;

                link[LINK_TYPE] = linkType;

                // Every loaded link starts on option 0 with its has-selection flag set, which
                // makes onEvent's cursor moves wrap.
                link[LINK_HAS_SELECTION] = 1;

                /* For each option of the link. */

                for (int entry = LINK_FIRST_ENTRY_OFFSET;
                        entry < link.length;
                        entry += LINK_ENTRY_SIZE) {
                    // slot is the offset past the option's event id, so the actions land at entry
                    // + 1 to entry + 3.
                    int slot = 0;

                    link[entry + LINK_ENTRY_EVENT_ID + slot] = readWord(data);

                    slot++;

                    final byte count = data.readByte();

                    int i = 0;

                    /* Up to (LINK_ENTRY_SIZE - 1) actions. */
                    for (i = 0; i < count; ++i) {
                        byte entryType = data.readByte();
                        byte op = data.readByte();
                        short param = readWord(data);

                        link[entry + slot + i]
                                = packEntry(
                                        entryType,
                                        op,
                                        param);
                    }

                    for (i = count; i < (LINK_ENTRY_SIZE - 1); ++i) {
                        link[entry + slot + i]
                                = packEntry(
                                        (byte) 0,
                                        (byte) 0,
                                        (short) 0);
                    }
                }

                links[layerId] = link;
            }

            this.links = links;
        } catch (final IOException e) {
            // Only readByte failures reach this handler, since readWord turns its own failures
            // into -1. Both tables end up null even if cells was already stored.
            cells = null;

            links = null;
        }
    }

    /**
     * A failed short read yields -1 instead of an exception, so the field gets -1 and load
     * continues.
     */
    public final short readWord(final DataInputStream data) {
        try {
            return data.readShort();
        } catch (final IOException e) {
            return -1;
        }
    }

    /**
     * <p>
     * Packs an action entry: type in the low byte, argument in the next
     * byte and parameter in the high half.
     * </p>
     */
    public final int packEntry(
            final byte type,
            final byte arg,
            final short param) {
        // The type is masked to 0-255 so a negative byte cannot spill into the arg bits. For
        // example, type 2, arg 1 and param 5 pack to 2 + 256 + 5 * 65536 = 327938.
        final int unsignedType = (type & 0xff);

        return unsignedType | (arg << 8) | (param << 16);
    }

    public final byte unpackType(final int entryIdx) {
        return (byte) (entryIdx & 0xff);
    }

    public final byte unpackArg(final int entryIdx) {
        // The byte cast drops the param bits: 327938 >> 8 is 1281, and the cast leaves 1.
        return (byte) (entryIdx >> 8);
    }

    public final short unpackParam(final int entryIdx) {
        // 327938 >> 16 gives 5; a negative param keeps its sign through the arithmetic shift.
        return (short) (entryIdx >> 16);
    }

    /**
     * Fires the top slot's action entries of one type in record order; checkStatus uses type 8.
     */
    public final void applyCellsOfType(final int type) {
        for (int i = 0; i < SLOT_LINKS_COUNT; ++i) {
            final int entry =
                    cells[(topSlot() * SLOT_SIZE) + SLOT_LINKS_START + i];

            if (unpackType(entry) == type) {
                applyCell(entry);
            }
        }
    }

    /**
     * Fires the selected option's packed actions of one type. It indexes links with the top slot's
     * link, which must not be -1.
     */
    public final void applyTransitionsOfType(final int type) {
        for (int i = 0; i < 3; ++i) {
            final int entry = getTransition(1 + i);

            if (unpackType(entry) == type) {
                applyCell(entry);
            }
        }
    }

    public final void applyCell(final int entry) {
        final byte type = unpackType(entry);
        final byte arg = unpackArg(entry);
        final short param = unpackParam(entry);

        // Sounds play before dispatch: type 5 plays track 4 except for args 5 and 16, and type 6
        // plays track 5.
        if (type == 5) {
            if ((arg != 5) && (arg != 16)) {
                GameCanvas.getInstance().playTrack(4);
            }
        } else if (type == 6) {
            GameCanvas.getInstance().playTrack(5);
        } else if (((type == 2) || (type == 1))
                && (arg == 1) || (arg == 6)) {
            // Since && binds tighter than ||, track 6 plays for type 1 or 2 with arg 1, or for arg
            // 6 with any type other than 5 and 6.
            GameCanvas.getInstance().playTrack(6);
        }

        // Navigation args only queue a mode for update to carry out later; other args go straight
        // to the board together with the param.
        switch (arg) {
        case ARG_JUMP:
            queueJump(param);

            break;

        case ARG_RETURN:
            queueReturn(param);

            break;

        case ARG_CALL:
            queueCall(param);

            break;

        case ARG_HALT:
            queueClose();

            break;

        default:
            board.performAction(arg, param);
        }
    }

    /**
     * <p>
     * Returns whether a key of the mask that belongs to the entry's type
     * went down.
     * </p>
     *
     * @param board
     * @param entry
     * @param keyState
     * @param keyModifiers
     * @return
     */
    public final boolean canApply(
            final ScreenBase board,
            final int entry,
            final int keyState,
            final int keyModifiers) {
        // Each entry type from 1 to 6 maps to one key mask. Types 5 and 6 pass 1 and 2 as the last
        // hitTest argument where the others pass 0. Other types, including empty entries, never
        // apply.
        switch (unpackType(entry)) {
        case 1:
            return board.hitTest(keyState, keyModifiers, 32784, 0);

        case 2:
            return board.hitTest(keyState, keyModifiers, 65600, 0);

        case 3:
            return board.hitTest(keyState, keyModifiers, 8196, 0);

        case 4:
            return board.hitTest(keyState, keyModifiers, 16640, 0);

        case 5:
            return board.hitTest(keyState, keyModifiers, 4128, 1);

        case 6:
            return board.hitTest(keyState, keyModifiers, 524288, 2);

        default:
            return false;
        }
    }
}
