/*
 * Runs the front-end screens around racing. It loads flagged resources step by step and reports
 * progress through `stage`, lets the player pick and trade cars and upgrade parts, chooses events
 * and starts races, and shows hints and status dialogs. The top slot of the `input` command queue
 * decides what `update`, `onActivated`, `getTimecode` and `hasSelectableItems` do, and
 * `onEventEntered` and `onFinished` switch on the view number passed to them. `performAction`
 * turns action ids into calls to the purchase, upgrade, selection and race helpers, which then
 * queue jumps, calls, returns or closes on `input`. Shared fields hold the selected slot
 * (`cursorIndex`), the selected part (`subSlot`), the icon frame set, a pending cursor transition
 * and a message timer; `getText` and `drawAt` read them to supply text and images by numeric id.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen controller for the loading progress, selection menus and part
 * upgrade screens. Drives input via action codes.
 */
public final class BattleController extends ScreenBase {
    /**
     * Index of the event picked by chooseEvent, or -1 until one is picked; startRace and getText
     * id 7 read it.
     */
    public int current = -1;
    /**
     * Position in the resource table; it moves past an entry only when that entry is loaded or
     * carries no flag bit 2.
     */
    public int resourceIter;
    /**
     * Number of flagged entries loaded so far in this pass, the numerator of the progress stage.
     */
    public int itemLoadCount;
    public int stage;
    /**
     * Number of entries carrying flag bit 2, counted once when a pass starts; it is the
     * denominator of the progress stage.
     */
    public int resourcesToLoad;
    /**
     * While this is positive, advanceLoad only subtracts the frame time and loads nothing in that
     * call.
     */
    public int pendingCountdown = 0;
    /**
     * Selected slot, or -1 for none. setTarget keeps the image at getTrackLookup(cursorIndex)
     * loaded while the slot is selected and releases it on change or in dispose.
     */
    public byte cursorIndex = -1;
    /**
     * Selected part index (0 to 3), or -1 for none; it sets the highlight in getFieldText 79 to
     * 82, the part cost in field 83 and the frame drawn for drawAt item 8.
     */
    public byte subSlot = -1;
    /**
     * Frame set drawn by paintIcon; moveCursor sets it to -1 while a transition runs.
     */
    public int carImage = -1;
    /**
     * Text shown for field ids 98 and 99, filled either by startMessage or by showHint.
     */
    public CharBuffer descriptionTemplate = new CharBuffer(256, 0);
    /**
     * True while a status dialog is open; it decides whether the next message replaces view 46
     * (queueReturn) or pushes it (queueCall).
     */
    public boolean messageConfirmMode;
    /**
     * Last checkTierUp result, with 0 meaning no tier-up; it picks the frames for drawAt items 9
     * and 10 and the message for field 129.
     */
    public int messageArgId;
    /**
     * Countdown in frame units, set to 600 by startTimer and lowered by tickMessage;
     * isBlinkVisible also reads it.
     */
    public int activeMessageTimeout;
    /**
     * Returned by isIntercepting for every key; tickMessage clears it when the timer runs out.
     */
    public boolean awaitingInput;
    /**
     * Slot to select when a cursor transition finishes, or -1 when no transition is pending.
     */
    public int pendingCursorSlot = -1;
    /**
     * Direction of the pending transition; its sign picks the closing option in confirmPending.
     */
    public int pendingDirection = 0;

    static {
        int[][] table = {{72089, 6553, 0, 0, 6553, 0}, {34078, 7864, 38010, 0, 3276, -6553},
                {-19005, 7864, 26214, 16384, -3932, -19660}, {-29491, 6553, -42598, -6553, 4587, -30801},
                {-29491, 16384, 45875, 0, 6553, 0}};
    }

    /**
     * @param canvas main canvas
     * @param text localized strings
     * @param input screen state machine
     * @param rendering view renderer
     */
    public BattleController(GameCanvas canvas, TextLayout text, CommandQueue input, ViewRenderer rendering) {
        super(canvas, text, input, rendering);
    }

    /**
     * Setting stage to 0 makes the next advanceLoad call recount the flagged entries and restart
     * from the first one.
     */
    public final void start(int frame) {
        stage = 0;
    }

    /**
     * Loads the flagged track entries step by step; stage runs from 10 to 30
     * while loading and finishes at 100.
     */
    public final void advanceLoad(int frame) {
        GameCanvas canvas;
        // canvas and game are the same object, and its archive is the source for every image
        // loaded in this method.
        ImageLoader source = (canvas = game).archive;
        try {
            // Each call sleeps 10 ms and yields, so other threads get CPU time between loading
            // steps; an interruption is ignored.
            Thread.sleep(10L);
        } catch (InterruptedException ignored) {}
        Thread.yield();
        // The first call only counts the entries to load and loads nothing; stage 10 is the start
        // of the progress range.
        if (stage <= 0) {
            itemLoadCount = 0;
            resourcesToLoad = 0;
            resourceIter = 0;
            for (int index = 0; index < canvas.resourceCount; index++) {
                // resourceMasks holds two longs per entry: the image type at the even index and the
                // flag bits at the odd index, which is why the index is doubled.
                long flags = GameCanvas.resourceMasks[(index << 1) + 1];
                if ((flags & 2L) != 0L) {
                    resourcesToLoad++;
                }
            }
            stage = 10;
        } else if (stage < 30) {
            if (pendingCountdown > 0) {
                pendingCountdown -= frame;
            } else {
                int loaded = 0;
                // At most one image is loaded per call, but entries without flag bit 2 are skipped
                // inside the same call, so one call can step past many entries.
                while (loaded < 1 && resourceIter < canvas.resourceCount) {
                    int base = resourceIter << 1;
                    // The even slot holds the image type and is narrowed to int before it is
                    // passed to Gfx.loadImage.
                    int type = (int) GameCanvas.resourceMasks[base + 0];
                    long f = GameCanvas.resourceMasks[base + 1];
                    boolean failed = false;
                    if ((f & 2L) != 0L) {
                        if (Gfx.loadImage(source, type)) {
                            loaded++;
                            itemLoadCount++;
                        } else {
                            failed = true;
                            break;
                        }
                    }
                    // A failed load leaves resourceIter where it is and ends this call, so the same
                    // entry is retried on the next call instead of being skipped; an entry without
                    // flag 2 always advances.
                    if (!failed) {
                        resourceIter++;
                        pendingCountdown = 0;
                    }
                }
                // Integer progress from 10 to 30. For example, 3 of 12 loaded gives 10 + 60 / 12 =
                // 15, and 12 of 12 gives 30, which ends this branch on the next call.
                if (resourcesToLoad > 0) {
                    stage = 10 + (itemLoadCount * 20) / resourcesToLoad;
                } else {
                    // With nothing flagged the loop walks the whole table in one call, and stage
                    // goes straight to 30.
                    stage = 30;
                }
            }
        } else if (stage < 97) {
            // Stages 97 and 100 take one call each, so after stage 30 the first call sets 97 and
            // the second sets 100 and queues the jump in the same call.
            stage = 97;
        } else if (stage < 100) {
            stage = 100;
        }

        // This check runs on every call while stage stays at 100 or above, so each such call
        // queues a jump again.
        if (stage >= 100) {
            if (canvas.isRaceMode() || canvas.isCareerMode()) {
                messageArgId = game.checkTierUp();
                // A nonzero result from checkTierUp takes priority and opens action 48; otherwise
                // the stored returnView action is used, falling back to 22 when it is -1.
                if (messageArgId != 0) {
                    input.queueJump(48);
                } else if (game.returnView != -1) {
                    input.queueJump(game.returnView);
                } else {
                    input.queueJump(22);
                }
            } else if (game.isFirstCall()) {
                // Outside race and career modes, game.isFirstCall() picks view 5; otherwise the
                // default menu (7 or 8) is used.
                input.queueJump(5);
            } else {
                input.queueJump(defaultSlotValue());
            }
        }
    }

    public final void onEnter() {
    }

    /**
     * The slot argument is unused; activating slot 4 or 6, the two slots for which update drives
     * advanceLoad, resets stage so loading starts over.
     */
    public final void setActiveEvent(int slot) {
        switch (input.topSlot()) {
            case 4:
            case 6:
                stage = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Releases the image that setTarget loaded for the selected slot, then passes flag 2, the
     * loader's mark bit, to setResourceFlags before leaving the idle state.
     */
    public final void dispose() {
        GameCanvas canvas = game;
        if (cursorIndex != -1) {
            Gfx.release(canvas.getTrackLookup(cursorIndex), 0);
        }
        canvas.setResourceFlags(2L, 0);
        canvas.setIdle(false);
    }

    public final void update(int frame) {
        GameCanvas canvas = game;
        // Input is updated before the message timer; then the top slot picks the per-frame work.
        // Slots 4 and 6 drive the loader and return, and slot 20 quits.
        input.update(frame);
        tickMessage(frame);

        switch (input.topSlot()) {
            case 4:
            case 6:
                advanceLoad(frame);
                return;
            case 20:
                canvas.quit();
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        // The command queue renders over the whole canvas, from (0, 0) at full width and height.
        input.render(g, 0, 0, game.getWidth(), game.getHeight());
    }

    public final void paintCanvas(Graphics g) {
        paintBackground(g);
    }

    public final void onEventEntered(int view) {
        GameCanvas canvas = game;
        // The text selection is reset on every entry; then the view number picks which slot
        // setTarget loads, so the icon matches the screen.
        text.resetSelection();
        switch (view) {
            case 4:
                // Group 8 is released before group 2 is loaded.
                canvas.releaseGroups(8);
                canvas.loadGroups(2);
                break;
            case 6:
                canvas.requestRepaint();
                break;
            case 9:
                // For view 9 the choice goes in this order: currentEvent when set, then the
                // current car once the tutorial is done, otherwise slot 0.
                if (canvas.currentEvent != -1) {
                    setTarget(canvas.currentEvent);
                } else if (canvas.isTutorialDone()) {
                    setTarget(canvas.getCurrentCar());
                } else {
                    setTarget(0);
                }
                break;
            case 10:
                // View 10 restores its link cursor from the argument stored for view 10.
                input.setLinkCursor(input.getArg(10), 0);
                break;
            case 23:
                setTarget(canvas.getCurrentCar());
                break;
            case 24:
                setTarget(canvas.getCurrentCar());
                subSlot = -1;
                break;
            case 25:
                // Requires getFreeSlots() to hold at least one entry, since index 0 is read
                // unchecked.
                setTarget(canvas.getFreeSlots()[0]);
                subSlot = -1;
                break;
            case 29:
                setTarget(canvas.getCurrentCar());
                subSlot = -1;
                break;
            case 31:
                setTarget(canvas.getCurrentCar());
                // View 31 opens with part 0 highlighted, while views 24, 25 and 29 open with no
                // part selected.
                subSlot = 0;
                break;
            case 48:
                setTarget(canvas.getCurrentCar());
                break;
            default:
                break;
        }
    }

    public final void onKeyReleased(int keys) {
    }

    public final void onActivated(int view) {
        switch (input.topSlot()) {
            // Slot 19 is a pass-through: it queues the default menu and shows the scene.
            case 19:
                input.queueJump(defaultSlotValue());
                game.showScene(true);
                break;
            default:
                break;
        }

        switch (input.topSlot()) {
            // Each of these screens maps to one hint id; showHint shows a hint once, unless a
            // status message is pending.
            case 22:
                showHint(4);
                break;
            case 23:
                showHint(6);
                break;
            case 35:
                showHint(5);
                break;
            case 36:
                showHint(0);
                break;
            case 37:
                showHint(1);
                break;
            case 38:
                showHint(2);
                break;
            case 40:
                showHint(7);
                break;
            default:
                break;
        }

        // Any view with a stored argument starts the 600 countdown without waiting for input, so
        // it only drives the blinking in isBlinkVisible.
        if (input.getArg(view) != -1) {
            startTimer(false);
        }
    }

    public final void onFinished(int view) {
        switch (view) {
            case 48:
                // When tier view 48 finishes, checkTierUp is asked again, and view 48 is queued
                // once more for as long as it returns nonzero.
                messageArgId = game.checkTierUp();
                if (messageArgId != 0) {
                    input.queueJump(48);
                }
                break;
            default:
                break;
        }
    }

    public final void onCancelled(int keyCode) {
        // A cancel during a cursor transition completes the transition instead of dropping it.
        if (pendingCursorSlot != -1) {
            confirmPending();
        }
    }

    /**
     * isKeyConsumed returns false here, so this method returns -2 for every key code.
     */
    public final int getEntryKind(int keyCode) {
        if (isKeyConsumed(keyCode)) {
            return -1;
        }
        return -2;
    }

    /**
     * A pending target wait gives -5 first; views 2, 3, 5, 67 and 68 give -1, and every other view
     * gives -3.
     */
    public final int getExitKind(int view) {
        if (input.isWaitingForTarget()) {
            return -5;
        }
        if (isKeyConsumed(view)) {
            return -1;
        }

        switch (view) {
            case 2:
            case 3:
            case 5:
            case 67:
            case 68:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isIntercepting(int keyCode) {
        return awaitingInput;
    }

    /**
     * A touch starts the timer with awaitingInput set, so when it runs out tickMessage calls
     * input.refresh() once.
     */
    public final void onLinkTouched(int keyCode) {
        startTimer(true);
    }

    public final boolean isKeyConsumed(int keyCode) {
        return false;
    }

    public final void paintBackground(Graphics g) {
        // Command 62 from the scene is drawn over the full canvas.
        input.scene.drawCommands(g, 62, 0, 0, game.getWidth(), game.getHeight(), 0);
    }

    public final void paintIcon(Graphics g, int x, int y) {
        // Called with carImage equal to -1 while a cursor transition runs.
        Gfx.drawFrame(g, carImage, 0, x, y);
    }

    public final void setTarget(int slotIdx) {
        // Selecting the slot that is already selected does nothing, so the image is not reloaded.
        if (slotIdx != cursorIndex) {
            renderer.reset();
            GameCanvas canvas = game;
            if (cursorIndex != -1) {
                // The old image is released before the new one is loaded, so the two are never
                // held together by this method.
                Gfx.release(canvas.getTrackLookup(cursorIndex), 0);
            }

            // Loading is tried up to 8 times with a frame's pause between tries; carImage and
            // cursorIndex are updated even if every try fails.
            for (int retries = 0; retries < 8; retries++) {

                if (Gfx.loadImage(canvas.archive, canvas.getTrackLookup(slotIdx))) {
                    break;
                }
                GameCanvas.sleepFrame();
            }

            // The frame set for paintIcon comes from getCarEngine for the new slot.
            carImage = canvas.getCarEngine(slotIdx);
            cursorIndex = (byte) slotIdx;
        }
    }

    public final void chooseEvent(int eventIdx, int gameType) {
        GameCanvas canvas = game;
        // The event is recorded in current before setTrackState gets the game type and event.
        // Types 1, 2 and 3 come from performAction cases 31, 32, 33 and 34.
        current = eventIdx;
        // Only an event race (game type 3) takes the car that an event of type 2 names; a quick
        // race keeps the car the player chose.
        if (gameType == 3 && canvas.getEventType(eventIdx) == 2) {
            canvas.setCurrentEvent(canvas.getEventTier(eventIdx));
        }
        canvas.setTrackState(gameType, current);
    }

    public final void startRace() {
        GameCanvas canvas = game;
        // Relies on current having been set by chooseEvent; the lap count and category are both
        // read from that event before action 49 is queued.
        byte laps = canvas.getEventLaps(current);
        canvas.selectedRecord = canvas.getEventCategory(current);
        canvas.setGameMode(laps);
        input.queueAction(1, 49);
    }

    public final void resetState(){
        GameCanvas canvas = game;
        // Sets up starting progress: owns car 0, upgrades part 3 of car 0 once, selects car 0 and
        // event 0. saveProgress comes last, so the saved state includes every step.
        canvas.resetProgress();
        canvas.setTutorialDone(true);
        canvas.buyCar((byte) 0);
        canvas.upgradePart(0, 3);
        canvas.setCurrentCar((byte) 0);
        canvas.currentEvent = 0;
        canvas.saveProgress();
    }

    public final boolean startMessage(){
        CharBuffer message = game.buildStatusMessage();
        // A null status message means nothing to show, and the caller falls back to its own path.
        if(message != null){
            if(messageConfirmMode) {
                input.queueReturn(46);
            }else{
                input.queueCall(46);
            }
            descriptionTemplate.setLength(0);
            // The message's characters are copied into descriptionTemplate, which fields 98 and 99
            // display.
            descriptionTemplate.append(message);
            messageConfirmMode = true;
            return true;
        }
        return false;
    }

    public final void advanceDialog(){
        // When no further message exists the dialog is closed and confirm mode is cleared, so the
        // next message pushes view 46 afresh.
        if(startMessage() == false){
            input.queueClose();
            messageConfirmMode = false;
        }
    }

    public final void cancelAction() {
        input.queueJump(35);
    }

    public final void showHint(int hint){
        // A pending status message takes precedence; the hint is then skipped with its flag unset,
        // so it can still show later.
        if(startMessage()){
            return;
        }

        if(!game.hasFlag(hint)){
            // The flag is set before view 47 is queued, so each hint id is shown at most once
            // across calls.
            game.setFlag(hint);
            input.queueCall(47);
            // A hint without a case keeps messageId at -1, and that value is passed to
            // getString.
            int messageId = -1;
            switch(hint){
                case 0:
                    messageId = 146;
                    break;
                case 1:
                    messageId = 147;
                    break;
                case 2:
                    messageId = 148;
                    break;
                case 4:
                    messageId = 108;
                    break;
                case 5:
                    messageId = 111;
                    break;
                case 6:
                    messageId = 109;
                    break;
                case 7:
                    messageId = 110;
                    break;
                default:
                    break;
            }
            descriptionTemplate.setLength(0);
            descriptionTemplate.append(text.allocBuffer(messageId));
        }
    }

    public final void handleInput(int arg, int[] values) {
        // Events that arrive while the queue is busy are dropped, not delayed.
        if (input.isBusy()) {
            return;
        }

        input.onEvent(arg, values);
    }

    public final CharBuffer getEventLabel(int event){
        GameCanvas canvas = game;
        // A locked event shows string 134; an unlocked one shows the string whose id
        // getEventSpeedLow returns.
        if(canvas.isEventUnlocked(event)){
            return text.allocBuffer(canvas.getEventSpeedLow(event));
        }
        return text.allocBuffer(134);
    }

    public final CharBuffer getTierLabel(int tier) {
        GameCanvas canvas = game;
        TextLayout strings = text;
        // Tier 0 is always string 130. A locked tier 1 falls through to the tier 2 check, so tier
        // 1 shows 132 when only tier 2 is unlocked; otherwise 133.
        switch (tier) {
            case 0:
                return strings.allocBuffer(130);
            case 1:
                if (canvas.isTierUnlocked(1)) {
                    return strings.allocBuffer(131);
                }
                // falls through
            case 2:
                if (canvas.isTierUnlocked(2)) {
                    return strings.allocBuffer(132);
                }
                break;
            default:
                break;
        }
        return strings.allocBuffer(133);
    }

    public final CharBuffer appendSeriesInfo(int eventIdx, CharBuffer out) {
        GameCanvas canvas = game;
        TextLayout strings = text;
        int tier = canvas.getCurrentTier();
        int series;
        boolean unlocked;
        // Top slots 36, 37 and 38 select series 0, 1 and 2 and the unlock check on events 7, 15
        // and 23; any other slot returns out unchanged.
        switch (input.topSlot()) {
            case 36:
                series = 0;
                unlocked = canvas.isEventUnlocked(7);
                break;
            case 37:
                series = 1;
                unlocked = canvas.isEventUnlocked(15);
                break;
            case 38:
                series = 2;
                unlocked = canvas.isEventUnlocked(23);
                break;
            default:
                return out;
        }
        if (canvas.isSeriesActive(series)) {
            // Only the first buffer receives the number; the result of the second selectNextBuffer
            // call is discarded.
            CharBuffer number = text.selectNextBuffer();
            text.selectNextBuffer();
            CharBuffer template = strings.allocBuffer(137);
            int remaining;
            CharBuffer label;
            if (canvas.getTierLevel(series) == 0) {
                // Remaining is the cap minus the series' flag count, with caps 24, 32 and 40 for
                // tier levels 0, 1 and 2. For example, level 1 with 20 flags gives 12, formatted
                // into template 137 with label 142.
                remaining = 24 - canvas.countFlagsOfType(series);
                label = strings.allocBuffer(141);
            } else if (canvas.getTierLevel(series) == 1) {
                remaining = 32 - canvas.countFlagsOfType(series);
                label = strings.allocBuffer(142);
            } else {
                if (canvas.getTierLevel(series) != 2) {
                    // Any other tier level returns string 138 instead of appending to out.
                    return strings.allocBuffer(138);
                }
                remaining = 40 - canvas.countFlagsOfType(series);
                label = strings.allocBuffer(143);
            }
            canvas.formatInt(remaining, true, number);
            out.append(template.format(new CharBuffer[]{label, number}));
            return out;
        }
        if (unlocked) {
            // An inactive but unlocked series returns string 136 rather than out.
            return strings.allocBuffer(136);
        }
        int target = canvas.getTierTarget(tier);
        // Otherwise template 135 receives the flags still needed, for example target 30 with 18
        // flags gives 12.
        text.formatTemplate(out, strings.allocBuffer(135), new int[]{target - canvas.totalFlags()});
        return out;
    }

    public final CharBuffer getText(int id) {
        // Id ranges: 4 is cash, 7 is series info, 34 to 57 are lap times 0 to 23, and 10 to 33 are
        // event labels 0 to 23. For example, id 40 reads lap index 6, and all other ids go to
        // getFieldText.
        CharBuffer out = text.selectNextBuffer();
        if (id == 4) {
            game.formatSigned(game.getCash(), out);
            return out;
        }
        if (id == 7) {
            return appendSeriesInfo(current, out);
        }
        if (id >= 34 && id <= 57) {
            return appendTime(id - 34, out);
        }
        if (id >= 10 && id <= 33) {
            return getEventLabel(id - 10);
        }
        return getFieldText(id, out);
    }

    public final CharBuffer getFieldText(int id, CharBuffer out) {
        switch (id) {
            case 5:
                game.formatSigned(game.getPartCost(cursorIndex), out);
                return out;
            case 8:
                game.formatInt(game.getMaxScore(), true, out);
                return out;
            case 9:
                return game.buildTurnIconMessage();
            case 58:
                game.formatInt(game.getDistanceTotal(), true, out);
                return out;
            case 59:
                return formatNumber(game.countFlagsOfType(0), out);
            case 60:
                return formatNumber(game.countFlagsOfType(1), out);
            case 61:
                return formatNumber(game.countFlagsOfType(2), out);
            case 62:
                return formatNumber(game.totalFlags(), out);
            case 63:
            case 96:
                return game.getStatLabel(input.topSlot());
            case 65:
            case 66:
                return text.formatPageNumber(out);
            case 67:
                return game.buildProgressBar(stage, out);
            case 79:
                {
                    // Fields 79 to 82 show the level of parts 0 to 3 through writePad, with the
                    // highlight flag true only for the part equal to subSlot.
                    byte level = game.getPartLevel(cursorIndex, 0);
                    game.writePad(level, 4, subSlot == 0, out);
                    return out;
                }
            case 80:
                {
                    byte level = game.getPartLevel(cursorIndex, 1);
                    game.writePad(level, 4, subSlot == 1, out);
                    return out;
                }
            case 81:
                {
                    byte level = game.getPartLevel(cursorIndex, 2);
                    game.writePad(level, 4, subSlot == 2, out);
                    return out;
                }
            case 82:
                {
                    byte level = game.getPartLevel(cursorIndex, 3);
                    game.writePad(level, 4, subSlot == 3, out);
                    return out;
                }
            case 83:
                {
                    byte level;
                    // Below level 4 the field shows the price of the next level, for example level
                    // 2 shows partCost for level 3; at level 4 or above it shows string 28.
                    if ((level = game.getPartLevel(cursorIndex, subSlot)) < 4) {
                        game.formatSigned(game.partCost(cursorIndex, subSlot, level + 1), out);
                    } else if (level >= 4) {
                        return text.allocBuffer(28);
                    }
                    return out;
                }
            case 95:
                game.formatSigned(game.partValue(cursorIndex), out);
                return out;
            case 98:
            case 99:
                // Both ids return the shared buffer itself, so its content is whatever
                // startMessage or showHint last wrote.
                return descriptionTemplate;
            case 114:
                return text.allocBuffer(game.getCarNameId(cursorIndex));
            case 117:
                return Language.getName(0, 0, null);
            case 118:
                return Language.getName(1, 0, null);
            case 119:
                return Language.getName(2, 0, null);
            case 120:
                return Language.getName(3, 0, null);
            case 121:
                return Language.getName(4, 0, null);
            case 123:
                return getTierLabel(0);
            case 124:
                return getTierLabel(1);
            case 125:
                return getTierLabel(2);
            case 129:
                return game.buildTierMessage(messageArgId);
            default:
                // Ids without a case here are handed to buildHudMessage.
                return game.buildHudMessage(id, out);
        }
    }

    public final CharBuffer formatNumber(int value, CharBuffer out) {
        // The result is string 59 with value filled in by withNumber.
        return text.allocBuffer(59).withNumber(value);
    }

    public final CharBuffer appendTime(int index, CharBuffer out) {
        // Index 0 to 23 comes from getText ids 34 to 57.
        game.formatNumber(game.getLapTime(index), out);
        return out;
    }

    public final int toFrame(int level) {
        // Levels 0 to 4 map to the same frame, and any other level gives -1, which drawFrame then
        // receives.
        switch (level) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -1;
        }
    }

    public final void startTimer(boolean awaitingInput) {
        // 600 is in the same units as the frame value that tickMessage subtracts.
        activeMessageTimeout = 600;
        this.awaitingInput = awaitingInput;
    }

    /** Counts the message timer down and closes the dialog when it runs out. */
    public final void tickMessage(int frame) {
        if (activeMessageTimeout > 0) {
            activeMessageTimeout -= frame;
            // The refresh fires only once, when the countdown crosses zero with awaitingInput
            // still set; without it the timer just stops.
            if (activeMessageTimeout <= 0 && awaitingInput) {
                input.refresh();
                awaitingInput = false;
            }
        }
    }

    public final boolean isBlinkVisible() {
        if (activeMessageTimeout > 0) {
            // The visibility flips every 100 units: 600 is visible, 599 to 500 hidden, 499 to 400
            // visible, and so on.
            if (activeMessageTimeout / 100 % 2 == 0) {
                return true;
            }
            return false;
        }
        int action = input.topSlot();
        // After the timer runs out, a top slot with a stored argument is visible only while the
        // queue is not busy; any other slot is always visible.
        if (input.getArg(action) != -1) {
            if (!input.isBusy()) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final int getTimecode(int item) {
        // Returns -1 to hide an item and 0 to show it. Items 1, 2, 3, 7 and 8 hide when their
        // condition is met; for example, item 7 hides while fewer parts are installed than the
        // maximum.
        switch (item) {
            case 1:
                if (isConditionMet(1)) {
                    return -1;
                }
                break;
            case 2:
                if (isConditionMet(3)) {
                    return -1;
                }
                break;
            case 3:
                if (isConditionMet(48)) {
                    return -1;
                }
                break;
            case 7:
                if (isConditionMet(13)) {
                    return -1;
                }
                break;
            case 8:
                if (isConditionMet(14)) {
                    return -1;
                }
                break;
            case 18:
                if (!text.canScroll(-1)) {
                    return -1;
                }
                break;
            case 19:
                if (!text.canScroll(1)) {
                    return -1;
                }
                break;
            case 20:
                switch (input.topSlot()) {
                    // On slots 43 and 44, item 20 shows only when tier 1 or tier 2 respectively is
                    // unlocked.
                    case 43:
                        if (!game.isTierUnlocked(1)) {
                            return -1;
                        }
                        return 0;
                    case 44:
                        if (!game.isTierUnlocked(2)) {
                            return -1;
                        }
                        return 0;
                    default:
                        return 0;
                }
            case 22:
                if (!isBlinkVisible()) {
                    return -1;
                }
                break;
            case 23:
            case 24:
                // The arrows for items 23 and 24 show only when the current list has at least two
                // entries.
                if (!hasSelectableItems()) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public final void drawInRect(Graphics g, int area, int x, int y, int width, int height) {
        // Area 1 draws the turn indicator, and areas 3 and 4 pass the rectangle to updateSelection
        // with 40 or 43.
        switch (area) {
            case 1:
                game.drawTurnIndicator(g, x, y, width, height);
                return;
            case 3:
                text.updateSelection(x, y, width, height, 40);
                return;
            case 4:
                text.updateSelection(x, y, width, height, 43);
                break;
            default:
                break;
        }
    }

    public final void drawAt(Graphics g, int item, int x, int y) {
        GameCanvas canvas = game;
        switch (item) {
            case 2:
                paintCanvas(g);
                return;
            case 3:
                canvas.drawHud(g, true);
                return;
            case 6:
                paintIcon(g, x, y);
                return;
            case 8:
                // A part frame from set 215 is drawn only while a part is selected, with the frame
                // index equal to subSlot.
                if (subSlot != -1) {
                    Gfx.drawFrame(g, 215, subSlot, x, y);
                }
                break;
            case 9:
                Gfx.drawFrame(g, 221, toFrame(messageArgId), x, y);
                return;
            case 10:
                Gfx.drawFrame(g, 222, toFrame(messageArgId), x, y);
                return;
            case 11:
                // Items 11 to 13 draw the tier level of series 0 to 2 from set 221.
                Gfx.drawFrame(g, 221, toFrame(canvas.getTierLevel(0)), x, y);
                return;
            case 12:
                Gfx.drawFrame(g, 221, toFrame(canvas.getTierLevel(1)), x, y);
                return;
            case 13:
                Gfx.drawFrame(g, 221, toFrame(canvas.getTierLevel(2)), x, y);
                return;
            case 14:
                // Item 14 draws frame 4 when everything is maxed out and frame 0 otherwise.
                if (canvas.isMaxedOut()) {
                    Gfx.drawFrame(g, 221, toFrame(4), x, y);
                    return;
                }
                Gfx.drawFrame(g, 221, toFrame(0), x, y);
                return;
            default:
                break;
        }
    }

    public final boolean isConditionMet(int condition) {
        GameCanvas canvas = game;
        switch (condition) {
            case 1:
                return canvas.isTutorialDone();
            case 3:
                return canvas.isSceneReady();
            case 13:
                // Condition 13 holds while there is room for another installed entry, and 14 while
                // more than one is installed.
                if (canvas.getInstalledCount() < canvas.getMaxInstalled()) {
                    return true;
                }
                return false;
            case 14:
                if (canvas.getInstalledCount() > 1) {
                    return true;
                }
                return false;
            case 17:
                return canvas.isTierUnlocked(1);
            case 18:
                return canvas.isTierUnlocked(2);
            // Conditions 19 to 42 map to events 0 to 23 (condition minus 19).
            case 19:
                return canvas.isEventUnlocked(0);
            case 20:
                return canvas.isEventUnlocked(1);
            case 21:
                return canvas.isEventUnlocked(2);
            case 22:
                return canvas.isEventUnlocked(3);
            case 23:
                return canvas.isEventUnlocked(4);
            case 24:
                return canvas.isEventUnlocked(5);
            case 25:
                return canvas.isEventUnlocked(6);
            case 26:
                return canvas.isEventUnlocked(7);
            case 27:
                return canvas.isEventUnlocked(8);
            case 28:
                return canvas.isEventUnlocked(9);
            case 29:
                return canvas.isEventUnlocked(10);
            case 30:
                return canvas.isEventUnlocked(11);
            case 31:
                return canvas.isEventUnlocked(12);
            case 32:
                return canvas.isEventUnlocked(13);
            case 33:
                return canvas.isEventUnlocked(14);
            case 34:
                return canvas.isEventUnlocked(15);
            case 35:
                return canvas.isEventUnlocked(16);
            case 36:
                return canvas.isEventUnlocked(17);
            case 37:
                return canvas.isEventUnlocked(18);
            case 38:
                return canvas.isEventUnlocked(19);
            case 39:
                return canvas.isEventUnlocked(20);
            case 40:
                return canvas.isEventUnlocked(21);
            case 41:
                return canvas.isEventUnlocked(22);
            case 42:
                return canvas.isEventUnlocked(23);
            default:
                // Unknown conditions count as met, so isOptionEnabled enables any option without a
                // case.
                return true;
        }
    }

    public final boolean hasSelectableItems() {
        GameCanvas canvas = game;
        int count = 0;
        // Only slots 9, 24, 25, 29 and 31 have lists; every other slot counts 0 and so reports no
        // selectable items.
        switch (input.topSlot()) {
            case 9:
                count = canvas.carIds.length;
                break;
            case 24:
            case 29:
            case 31:
                count = canvas.getInstalledCount();
                break;
            case 25:
                count = canvas.getFreeCount();
                break;
            default:
                break;
        }

        return count > 1;
    }

    public final void scrollSelection(int direction) {
        GameCanvas canvas = game;
        switch (input.topSlot()) {
            case 9:
                {
                    byte[] ids = canvas.carIds;
                    moveCursor(ids, ids.length, direction);
                    break;
                }
            case 24:
            case 29:
            case 31:
                moveCursor(canvas.getInstalledParts(), canvas.getInstalledCount(), direction);
                break;
            case 25:
                moveCursor(canvas.getFreeSlots(), canvas.getFreeCount(), direction);
                break;
            default:
                break;
        }
        // Track 6 is played even when the top slot has no list to move.
        game.playTrack(6);
    }

    /** Picks the neighbour of the current slot, wrapping at both ends, and starts the transition. */
    public final void moveCursor(byte[] slots, int slotCount, int direction) {
        int currentIdx = 0;

        // If cursorIndex is not in the list, currentIdx ends at slotCount. Then +1 gives slotCount
        // + 1 and wraps to 0, and -1 gives slotCount - 1.
        while (currentIdx < slotCount && slots[currentIdx] != cursorIndex) {
            currentIdx++;
        }

        // Wrapping example with three slots: from index 2, +1 gives 3 and wraps to 0; from index
        // 0, -1 gives slotCount - 1 = 2.
        int nextIdx = currentIdx + direction;
        if (nextIdx < 0) {
            nextIdx = slotCount - 1;
        } else if (nextIdx >= slotCount) {
            nextIdx = 0;
        }

        // With fewer than two entries nothing changes. Otherwise the new slot is only stored,
        // options 9 or 11 start the transition, and confirmPending applies the slot later.
        if (hasSelectableItems()) {
            // The old image is released now and carImage is cleared, so no icon frame is drawn
            // during the transition.
            if (cursorIndex != -1) {
                carImage = -1;
                Gfx.release(game.getTrackLookup(cursorIndex), 0);
            }
            pendingCursorSlot = slots[nextIdx];
            pendingDirection = direction;
            if (direction > 0) {
                input.selectOption(9);
            } else {
                input.selectOption(11);
            }
        }
    }

    public final void confirmPending() {
        if (pendingCursorSlot != -1) {
            // setTarget loads the image for the pending slot, and option 10 or 8 closes the
            // transition that option 9 or 11 opened.
            setTarget(pendingCursorSlot);

            if(pendingDirection > 0) {
                input.selectOption(10);
            }else {
                input.selectOption(8);
            }
            // Clearing the pending slot keeps a later onCancelled from applying it a second time.
            pendingCursorSlot = -1;
        }
    }

    public final void checkPurchase(){
        GameCanvas canvas = game;
        // Three outcomes: 26 when cash covers the price; 27 when cash plus the current car's value
        // covers it and exactly one entry is installed; 28 otherwise. For example, 500 + 400 ≥ 800
        // with one installed gives 27.
        int money = canvas.getCash();
        int price = canvas.getPartCost(cursorIndex);
        int refund = canvas.partValue(canvas.getCurrentCar());
        if(money >= price){
            input.queueCall(26);
        }else if(money + refund >= price && canvas.getInstalledCount() == 1){
            input.queueCall(27);
        }else{
            input.queueCall(28);
        }
    }

    public final void buyCar(){
        GameCanvas canvas = game;
        // The previous car is captured before buying, and on trade-in screen 27 it is sold after
        // the new car is bought.
        byte previous = canvas.getCurrentCar();
        canvas.buyCar(cursorIndex);
        if(input.topSlot() == 27){
            canvas.sellCar(previous);
        }
    }

    public final void checkUpgrade(){
        GameCanvas canvas = game;
        byte part = subSlot;
        byte car = cursorIndex;
        byte currentLevel = canvas.getPartLevel(car, part);
        // A level equal to the length of this part's cost row means it is maxed (view 34);
        // otherwise affordability picks view 32 or 33.
        if(currentLevel == canvas.getUpgradeCosts()[part].length){
            input.queueCall(34);
        }else{
            int cash = canvas.getCash();
            int price = canvas.partCost(car, part, currentLevel + 1);
            if(cash >= price){
                input.queueCall(32);
            }else{
                input.queueCall(33);
            }
        }
    }

    public final void buyUpgrade(){
        GameCanvas canvas = game;
        canvas.upgradePart(cursorIndex, subSlot);
    }

    public final boolean isOptionEnabled(int option) {
        switch (option) {
            case 44:
                return game.isTierUnlocked(1);
            case 45:
                return game.isTierUnlocked(2);
            default:
                return isConditionMet(option);
        }
    }

    public final short defaultSlotValue() {
        // The default menu is view 7 once the scene is ready, and view 8 before that.
        if (game.isSceneReady()) {
            return 7;
        }
        return 8;
    }

    public final void performAction(int id, short arg) {
        GameCanvas canvas = game;
        CommandQueue hud = input;
        switch (id) {
            case 5:
                // Argument 0 turns sound effects on and any other value turns them off; the queue
                // then jumps to view 2.
                canvas.setSfx(arg == 0);
                hud.queueJump(2);
                return;
            case 6:
                // The jump to the argument's view happens only when that option is enabled;
                // otherwise nothing is done.
                if (isOptionEnabled(arg)) {
                    input.queueJump(arg);
                    return;
                }
                break;
            case 7:
                text.scrollBy(1);
                game.playTrack(6);
                return;
            case 8:
                text.scrollBy(-1);
                game.playTrack(6);
                return;
            case 9:
                input.queueJump(defaultSlotValue());
                return;
            case 10:
                // Once the tutorial is done a reset asks for confirmation through view 14; before
                // that, case 13 runs the reset directly.
                if (canvas.isTutorialDone()) {
                    hud.queueCall(14);
                    return;
                }
                performAction(13, (short) 0);
                return;
            case 11:
                checkPurchase();
                return;
            case 12:
                checkUpgrade();
                return;
            case 13:
                resetState();
                // When confirmation view 14 is on top it is replaced by 15; otherwise 15 is
                // pushed.
                if (hud.topSlot() == 14) {
                    hud.queueReturn(15);
                    return;
                }
                hud.queueCall(15);
                return;
            case 14:
                canvas.resetProgress();
                canvas.saveProgress();
                input.queueJump(defaultSlotValue());
                return;
            case 15:
                canvas.quit();
                return;
            case 16:
                canvas.setSfx(!canvas.isSfxOn());
                return;
            case 17:
                canvas.setVibrate(!canvas.isVibrateEnabled());
                return;
            case 18:
                canvas.setHints(!canvas.isTutorialsOn());
                return;
            case 19:
                Language.select(arg);
                game.setLanguage(arg);
                game.saveSettings();
                // The language choice from view 0 goes on to view 1; from anywhere else it goes to
                // view 10.
                if (hud.topSlot() == 0) {
                    hud.queueJump(1);
                    return;
                }
                hud.queueJump(10);
                return;
            case 20:
                scrollSelection(1);
                return;
            case 21:
                scrollSelection(-1);
                return;
            case 22:
                // Commits the selected slot as the current car.
                canvas.setCurrentCar(cursorIndex);
                hud.queueJump(23);
                return;
            case 24:
                buyCar();
                // After buying, an empty free list goes to view 23; otherwise the first free slot
                // is selected and the dialog closes.
                if (canvas.getFreeCount() == 0) {
                    hud.queueJump(23);
                    return;
                }
                setTarget(canvas.getFreeSlots()[0]);
                hud.queueClose();
                return;
            case 25:
                canvas.sellCar(cursorIndex);
                // After selling, a single installed entry left goes to view 23; otherwise the
                // first installed entry is selected.
                if (canvas.getInstalledCount() == 1) {
                    hud.queueJump(23);
                    return;
                }
                setTarget(canvas.getInstalledParts()[0]);
                hud.queueClose();
                return;
            case 27:
                // The argument is narrowed to a byte part index, used by checkUpgrade, buyUpgrade
                // and the part fields.
                subSlot = (byte) arg;
                return;
            case 28:
                buyUpgrade();
                hud.queueClose();
                return;
            case 29:
                advanceDialog();
                return;
            case 30:
                cancelAction();
                break;
            case 31:
                canvas.currentEvent = 0;
                // Event 24 is chosen, then returnView stores the screen to return to after the
                // event.
                chooseEvent(24, 1);
                // The return view is 10 when view 10 is in the queue and 22 otherwise.
                if (input.contains((short) 10)) {
                    game.returnView = 10;
                } else {
                    game.returnView = 22;
                }
                startRace();
                return;
            case 32:
                // currentEvent receives the selected slot, a random event runs as game type 2, and
                // the race returns to the default menu.
                canvas.currentEvent = cursorIndex;
                chooseEvent(canvas.pickRandomEvent(), 2);
                game.returnView = defaultSlotValue();
                startRace();
                return;
            case 33:
                chooseEvent(arg, 3);
                // returnView holds the screen to return to; case 35 later switches back to it.
                game.returnView = hud.topSlot();
                return;
            case 34:
                // Reuses the event that case 33 stored in current, with the current car as
                // currentEvent, and starts it as game type 3.
                canvas.currentEvent = canvas.getCurrentCar();
                chooseEvent(current, 3);
                startRace();
                return;
            case 35:
                hud.queueJump(game.returnView);
                return;
            default:
                break;
        }
    }
}
