package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race (screen type 1, view 49). It builds the road of the event's record (its track shape)
 * and the cars that GameCanvas prepared: the player in mode 0 with the tuned gears, steering and
 * brakes, and each opponent driver (resource 92: car, mode, skill, reaction) in its mode, racers in
 * mode 3 and cars to wreck in mode 1. It drives the player with the keys, draws the road from
 * above with a HUD, ranks the result by the event's kind, writes it back and returns to the menus
 * through loading view 4. The soft keys open the pause menu (resume, or quit: the race is lost).
 */
public final class RaceScreen extends ScreenBase {
    /** Key bits (GameCanvas.mapKeyCode): up/2, down/8, left/4, right/6, fire/5, the soft keys. */
    public static final int ACCELERATE = 8196, BRAKE = 16640, STEER_LEFT = 32784, STEER_RIGHT = 65600,
            BOOST = 4128, SOFT_LEFT = 131072, SOFT_RIGHT = 262144;
    /**
     * The state only moves forwards: finishRace leaves RACING once and leave enters LEAVING once.
     */
    public static final int RACING = 0, RESULT = 1, LEAVING = 2;
    /** A unit of road is 24 px long; the road's edge (lateral 72089) is 80 px out, 91749 is 102 px. */
    public static final int PIXELS = 24, ROAD = 80, EDGE = 102;

    public Track track;
    public Actor playerCar;
    public GameCanvas canvas;
    public int gameMode;
    public boolean autoAssist;
    public int blinkFlags;
    public int speedBonus;

    public Actor[] cars;
    public int carCount;
    public boolean[] ahead;
    public int event;
    public int kind;
    public int raceLength;
    public int state;
    public int time;
    public int heldKeys;
    public boolean paused;
    public int pauseChoice;
    public int resultTimer;
    public int activeCount;
    public int place;
    public int finishers;
    public int playerPlace;
    public int lapsDone;
    public int lapStart;
    public int bestLap;
    public int lastPosition;
    public int lead;
    public int behind;
    public int topSpeed;
    public int passes;
    public int targets;
    public int wrecked;
    public int contacts;
    public boolean boosted;
    public int boostTimer;
    public Actor trickCar;
    public int trickTime;
    public int chainTime;
    public int rank;
    public boolean quit;
    public int cash;
    public int[] centres;

    public RaceScreen(GameCanvas game, TextLayout text, CommandQueue input, ViewRenderer renderer) {
        super(game, text, input, renderer);
        canvas = game;
    }

    /**
     * The race is gameMode laps (the event's laps) of the record's track shape; a sprint (kind 1)
     * ends there, with the road closed behind the finish (blinkFlags 2).
     */
    public final void start(int arg) {
        event = game.currentTrack;
        kind = game.getCurrentEventFlag();
        gameMode = game.gameMode;
        // The first career race (game type 1) gives the full boost, without the tuneScale.
        autoAssist = game.isCareerMode();
        int[] shape = game.getCarStats(game.selectedRecord);
        // The lap length times the laps, in lanePosition units: 3 laps of L give 3L.
        raceLength = shape[0] * gameMode;
        if (kind == 1) {
            blinkFlags |= 2;
        }
        track = new Track(shape, game.getCarUpgrades(game.selectedRecord), raceLength);
        int[] drivers = game.getCurrentOpponents();
        // Slot 0 is always the player; addCar fills slots in order through carCount, which must
        // stay below cars.length.
        cars = new Actor[1 + drivers.length];
        ahead = new boolean[cars.length];
        // Until follow counts, the player is placed last.
        place = cars.length;
        playerCar = addCar(0, game.currentEvent, 0, 0);
        // Braking starts at minBrake and hardens to maxBrake within a second.
        playerCar.maxSpeed = game.minBrake;
        playerCar.accelRate = game.maxBrake - game.minBrake;
        for (int i = 0; i < drivers.length; i++) {
            int driver = drivers[i];
            // Each opponent starts one gridGap further ahead, alternating sides; 45875 is 51 px
            // from the middle (45875 * 102 / 91749).
            Actor car = addCar(game.getEventKind(driver), game.eventIds[driver], (i + 1) * track.gridGap,
                    (i & 1) == 0 ? -45875 : 45875);
            // A percentage into 16.16: 80 gives 52428.
            car.setSpeedFactor(game.eventValues[driver] * 65536 / 100);
            car.warmupTimer = game.getEventTime(driver);
            // Every opponent starts ahead, so follow counts a pass as soon as the player gets by
            // one.
            ahead[i + 1] = true;
            if (car.mode == 1) {
                // Three hits wreck a car to catch: it drops back and leaves the race.
                car.setFlag(4);
                car.maxPresses = 3;
                targets++;
            }
        }
        // A 3 s countdown: time runs from -3000 and nothing moves until it reaches 0.
        time = -3000;
    }

    public final Actor addCar(int mode, int car, int position, int lateral) {
        Actor actor = new Actor(this);
        cars[carCount++] = actor;
        actor.init(mode);
        actor.setSlot(car);
        actor.laneCount = game.getStepCount(car);
        if (mode == 0) {
            actor.setZoneTimes(game.gearRatioValues);
            actor.setZoneDistances(game.tuneBounds);
            actor.setZoneLimits(game.tuneValues);
        } else {
            actor.setZoneTimes(game.getPartSteps(car));
            actor.setZoneDistances(game.getPartMultis(car));
            actor.setZoneLimits(game.getPartTargets(car));
        }
        actor.placeAt(position, lateral);
        // Flag 64 shows a car; it blinks while the player's car recovers from a spin.
        actor.setVisible(true);
        actor.path = new Animator();
        actor.path.setAnimation(game.getTrackLookup(car), 1);
        // Each car loads its sprite; dispose releases them all.
        Gfx.loadImage(game.archive, actor.path.sprite);
        return actor;
    }

    /** Type 0 gives {keyModifiers, keyState}; presses are the keys down now and not before. */
    public final void handleInput(int type, int[] values) {
        // Presses are edges: ACCELERATE held, then ACCELERATE | BOOST, gives pressed BOOST only.
        // heldKeys is updated before any return, so a key held through a pause is no new press on
        // resume.
        int pressed = values[1] & ~heldKeys;
        heldKeys = values[1];
        if (state != RACING) {
            // On the result, fire or the left soft key leaves before the timer runs out.
            if (state == RESULT && (pressed & (BOOST | SOFT_LEFT)) != 0) {
                leave();
            }
            return;
        }
        if (paused) {
            if ((pressed & (ACCELERATE | BRAKE)) != 0) {
                // Up or down toggles between the two entries.
                pauseChoice ^= 1;
            }
            // && binds before ||: the right soft key always resumes; fire or the left soft key
            // resume on entry 0 and quit on entry 1.
            if ((pressed & SOFT_RIGHT) != 0 || (pressed & (BOOST | SOFT_LEFT)) != 0 && pauseChoice == 0) {
                paused = false;
            } else if ((pressed & (BOOST | SOFT_LEFT)) != 0) {
                // Recorded as a quit (no rank, the penalty) before leaving.
                finishRace(true);
                leave();
            }
            return;
        }
        if ((pressed & (SOFT_LEFT | SOFT_RIGHT)) != 0) {
            paused = true;
            pauseChoice = 0;
        } else if ((pressed & BOOST) != 0 && time >= 0 && boostTimer <= 0 && !playerCar.isBoosting()) {
            playerCar.setBoosting(true);
            boosted = true;
        }
    }

    public final void update(int elapsed) {
        // Input runs even while paused or after the finish.
        input.update(elapsed);
        if (state == RESULT) {
            resultTimer -= elapsed;
            // The result leaves by itself 5 s after the finish.
            if (resultTimer <= 0) {
                leave();
            }
        }
        if (state != RACING || paused) {
            return;
        }
        time += elapsed;
        if (time < 0) {
            return;
        }
        if (boostTimer > 0) {
            boostTimer -= elapsed;
        }
        // The order matters: the player is steered, rivals picked and cars moved before
        // slipstream, contacts and placing read the new positions.
        drive(elapsed);
        setRivals();
        for (int i = 0; i < carCount; i++) {
            if (cars[i].isMoving()) {
                cars[i].tick(elapsed);
            }
        }
        updateTrick(elapsed);
        collide();
        follow();
        // In events with cars to wreck, the race ends once at most one car counts as active.
        if (targets > 0 && activeCount <= 1) {
            finishRace(false);
        }
    }

    /** Throttle (flag 512), brake (1024) and steering: maxTuning at rest to minTuning at top speed. */
    public final void drive(int elapsed) {
        Actor car = playerCar;
        int keys = heldKeys;
        car.setAccelerating((keys & ACCELERATE) != 0);
        car.setBraking((keys & BRAKE) != 0);
        int turn = car.getTurnRate();
        int steer = 0;
        if (car.canSteer()) {
            steer = (keys & STEER_LEFT) != 0 ? -1 : (keys & STEER_RIGHT) != 0 ? 1 : 0;
        }
        // With no steering the target is the car's own lateral, so it holds its line; otherwise it
        // heads for ±91749, the 102 px mark.
        car.steerTarget = steer == 0 ? car.lateral : steer * 91749;
        car.steerRate = FixedMath.lerp(game.maxTuning, game.minTuning, turn);
        car.updateSteer(elapsed);
        // 13107 is 0.2 in 16.16, so full steering gives a fifth of turn, signed by the side.
        speedBonus = steer * FixedMath.multiply(13107, turn);
    }

    /** Each racer's rivals are the nearest cars ahead of it, on its left and on its right. */
    public final void setRivals() {
        // From 1: the player gets no rivals here.
        for (int i = 1; i < carCount; i++) {
            Actor car = cars[i];
            if (!car.isMoving()) {
                continue;
            }
            Actor left = null;
            Actor right = null;
            // Only cars less than 524288 (8 units) ahead count; a car on the same lateral counts
            // as on the right.
            int nearLeft = 524288;
            int nearRight = 524288;
            for (int k = 0; k < carCount; k++) {
                Actor other = cars[k];
                int distance = car.distanceTo(other);
                if (k == i || !other.isMoving() || distance <= 0 || distance >= 524288) {
                    continue;
                }
                if (other.lateral < car.lateral) {
                    if (distance < nearLeft) {
                        left = other;
                        nearLeft = distance;
                    }
                } else if (distance < nearRight) {
                    right = other;
                    nearRight = distance;
                }
            }
            // With none near, the previous rival is kept, not cleared.
            if (left != null) {
                car.setLeftRival(left);
            }
            if (right != null) {
                car.setRightRival(right);
            }
        }
    }

    /** Slipstream: 1.5 s close behind a car gives a 2 s pull (Actor reads it as chaining). */
    public final void updateTrick(int elapsed) {
        if (chainTime > 0) {
            chainTime -= elapsed;
            if (chainTime <= 0) {
                endTrick();
            }
        } else if (trickCar != null) {
            int distance = playerCar.distanceTo(trickCar);
            // The pull is lost when the car ahead stops, drops behind, is 4 units (262144) or more
            // ahead, or is 26214 (0.4) or more to the side.
            if (!trickCar.isMoving() || distance <= 0 || distance >= 262144
                    || Math.abs(playerCar.offsetFrom(trickCar)) >= 26214) {
                trickCar = null;
            } else if ((trickTime += elapsed) >= 1500) {
                chainTime = 2000;
            }
        }
    }

    /** Cars that touch are set apart, the rear one slowed, and both pushed aside with a jolt. */
    public final void collide() {
        for (int i = 0; i < carCount; i++) {
            for (int k = i + 1; k < carCount; k++) {
                Actor a = cars[i];
                Actor b = cars[k];
                // Each pair once; stopped or finished cars take no contact.
                if (!a.isMoving() || !b.isMoving() || a.isFinished() || b.isFinished()) {
                    continue;
                }
                int distance = a.distanceTo(b);
                int along = (a.getAlongExtent() + b.getAlongExtent()) >> 1;
                int gap = a.offsetFrom(b);
                // Contact needs an overlap on both axes: along and across, closer than half the
                // summed extents.
                if (Math.abs(distance) >= along || Math.abs(gap) >= (a.getCrossExtent() + b.getCrossExtent()) >> 1) {
                    continue;
                }
                // distance > 0 means b is ahead of a, as in follow.
                Actor front = distance > 0 ? b : a;
                Actor rear = distance > 0 ? a : b;
                // Called with minus the overlap: an along of 2.0 at a distance of 1.5 gives -0.5.
                track.moveLane(rear.trackIndex, Math.abs(distance) - along);
                // position is read as speed here: the HUD prints position >> 12 and topSpeed keeps
                // its maximum. A difference above 1.0 (65536) makes the contact hard.
                int hard = Math.abs(rear.position - front.position) > 65536 ? 1 : 0;
                // A faster rear car: both take the mean speed and the rear 8192 (0.125) less, so
                // it falls back.
                if (rear.position > front.position) {
                    front.position = (rear.position + front.position) >> 1;
                    rear.position = front.position - 8192;
                }
                // Both get 2.0 (131072) of sideways speed, in opposite directions.
                a.lateralVelocity = gap > 0 ? -131072 : 131072;
                b.lateralVelocity = -a.lateralVelocity;
                a.startManeuver(hard, gap > 0 ? 1 : 0);
                b.startManeuver(hard, gap > 0 ? 0 : 1);
                // The player is cars[0], so in its pairs it is always a.
                if (a == playerCar) {
                    contacts++;
                }
            }
        }
    }

    /** Place, passes, distance led, laps and the finish line, once all cars have moved. */
    public final void follow() {
        Actor player = playerCar;
        int position = track.lanePosition(player.trackIndex);
        // Recounted every frame from the cars ahead now.
        place = 1;
        topSpeed = Math.max(topSpeed, player.position);
        for (int i = 1; i < carCount; i++) {
            Actor car = cars[i];
            int distance = player.distanceTo(car);
            boolean before = car.isMoving() && distance > 0;
            if (before) {
                place++;
            } else if (ahead[i] && car.isMoving() && !car.isFinished()) {
                player.onRivalPass(car);
                car.onRivalPass(player);
                passes++;
            }
            ahead[i] = before;
            // Opponents cross the line here, only once, since cross marks them finished.
            if (car.isMoving() && !car.isFinished() && track.lanePosition(car.trackIndex) >= raceLength) {
                cross(car);
            }
            car.updateIndicator();
        }
        if (place == 1) {
            // The progress since the last frame counts as led while first, else as behind.
            lead += position - lastPosition;
        } else {
            behind += position - lastPosition;
        }
        lastPosition = position;
        // E.g. lapLength L and position 2.3L: lapsDone becomes 2 and the lap takes time -
        // lapStart; the first lap counts from time 0.
        if (position / track.lapLength > lapsDone) {
            lapsDone = position / track.lapLength;
            if (bestLap == 0 || time - lapStart < bestLap) {
                bestLap = time - lapStart;
            }
            lapStart = time;
        }
        if (position >= raceLength) {
            cross(player);
        }
    }

    public final void cross(Actor car) {
        // Marked finished first, so collide and follow skip the car from now on.
        car.markFinished();
        car.setState((short) 3);
        car.onFinishLine();
    }

    /** A car reached the finish (Actor.markBoundary, once a car): its place is taken here. */
    public final void handleBoundary(Actor actor) {
        finishers++;
        if (actor == playerCar) {
            // The finish order gives the place: the third car over the line is third.
            playerPlace = finishers;
            finishRace(false);
        }
    }

    /**
     * Ranks 1 to 3 (3 is the best), 0 for none: the highest of the event's goals
     * (getEventPositions, the goal of rank 1 first) that the race reached, by the event's kind:
     * the place (0, 1, 6), the top speed in km/h (2), the cars wrecked (3..5), the time in seconds
     * (7) or the cars passed (8). Any other kind: finishing is the best rank.
     */
    public final int computeRank() {
        int value;
        boolean higher = true;
        switch (kind) {
            case 0:
            case 1:
            case 6:
                // Counts are shifted into 16.16 to compare with the goals; a lower place is
                // better.
                value = playerPlace << 16;
                higher = false;
                break;
            case 2:
                // (p >> 12) << 16 is p << 4, the HUD's speed in 16.16.
                value = topSpeed << 4;
                break;
            case 3:
            case 4:
            case 5:
                value = wrecked << 16;
                break;
            case 7:
                value = FixedMath.divide(time, 1000);
                higher = false;
                break;
            case 8:
                value = passes << 16;
                break;
            default:
                return 3;
        }
        int[] goals = game.getEventPositions(event);
        int rank = 0;
        // No break: goals are tested in rank order and the last one met wins, e.g. place goals 3,
        // 2, 1 and second place give rank 2.
        for (int i = 0; i < 3; i++) {
            if (higher ? value >= goals[i] : value <= goals[i]) {
                rank = i + 1;
            }
        }
        return rank;
    }

    /**
     * Records go to the track (best lap, best race time, best score: cars passed); career races
     * pay the reward (half once the event is achieved) or, when no rank is won, the penalty (a
     * negative amount); race-mode events keep the ranks won (bits 1, 2, 4 for ranks 1..3; 8 and
     * 16 for rank 3 without a touch and without the boost) and are achieved, which opens the
     * event after a series final.
     */
    public final void finishRace(boolean quit) {
        // Only once: a later quit or a second finish changes nothing.
        if (state != RACING) {
            return;
        }
        state = RESULT;
        resultTimer = 5000;
        this.quit = quit;
        // Counted before the rank, which reads it for kinds 3 to 5.
        wrecked = wrecked();
        rank = quit ? 0 : computeRank();
        if (!quit) {
            // With no lap completed, the whole race time stands as the lap.
            if (bestLap == 0) {
                bestLap = time;
            }
            game.updateBestLap(bestLap);
            game.updateBestPlacement(time);
            game.updateBestScore(passes);
        }
        if (game.isRaceMode() || game.isCareerMode()) {
            cash = rank == 0 ? game.getCurrentPenalty()
                    : game.isAchieved(event) ? game.getCurrentReward() / 2 : game.getCurrentReward();
            game.addCash(cash);
            if (rank > 0 && game.isRaceMode()) {
                // Rank 2 gives 3 (bits 1 and 2), rank 3 gives 7, and with 8 and 16 up to 31.
                int bits = (1 << rank) - 1;
                if (rank == 3 && contacts == 0) {
                    bits |= 8;
                }
                if (rank == 3 && !boosted) {
                    bits |= 16;
                }
                game.markAchieved(event);
                game.setPartFlag(event, (byte) bits);
            }
        }
        // In metres: a unit of road is 4.44 m.
        game.addResult((int) ((long) lead * 444 / 100 >> 16), (int) ((long) behind * 444 / 100 >> 16),
                (byte) (rank > 0 ? rank : -1));
        // Saved only after the cash, ranks and result are in; 10 units of lead (655360) are stored
        // as 655360 * 444 / 100 >> 16 = 44 m, the long product keeping longer distances from
        // overflowing.
        game.saveProgress();
    }

    /** Back to the menus: loading view 4 then shows the tier-up, the saved view or messages. */
    public final void leave() {
        // Only once, so the result's key and its timer do not request the screen twice.
        if (state != LEAVING) {
            state = LEAVING;
            game.requestScreen(0, 4);
        }
    }

    public final void dispose() {
        for (int i = 0; i < carCount; i++) {
            Gfx.release(cars[i].path.sprite, 0);
        }
    }

    public final void onHide() {
        // Hiding pauses only a race that is running.
        paused = state == RACING;
    }

    public final void addActiveCar() {
        activeCount++;
    }

    public final void removeActiveCar() {
        activeCount--;
    }

    /** The player's boost has run out: it is ready again after 5 s. */
    public final void armAction() {
        boostTimer = 5000;
    }

    public final boolean isTrickActive() {
        return trickCar != null;
    }

    public final boolean isTrickChaining() {
        return chainTime > 0;
    }

    public final void startTrick(Actor actor) {
        trickCar = actor;
        trickTime = 0;
    }

    public final void endTrick() {
        trickCar = null;
        chainTime = 0;
    }

    public final void paint(Graphics g) {
        int width = game.getWidth();
        int height = game.getHeight();
        input.render(g, 0, 0, width, height);
        // The player's car sits 64 px above the bottom and the road scrolls under it.
        int base = height - 64;
        drawRoad(g, width, height, base);
        // Backwards, so the player (slot 0) is drawn last, on top.
        for (int i = carCount - 1; i >= 0; i--) {
            drawCar(g, cars[i], base);
        }
        drawHud(g, width);
        CharBuffer out = text.selectNextBuffer();
        if (time < 0) {
            // (999 - time) / 1000 counts 3, 2, 1: -3000 gives 3, -1000 and -1 give 1. Anchor 17 is
            // HCENTER | TOP.
            text.drawBuffer(out.append((999 - time) / 1000), 2, width >> 1, height / 3, 17);
        } else if (time < 800 && state == RACING) {
            // Shown for the first 800 ms of the race.
            text.drawBuffer(text.allocBuffer(248), 2, width >> 1, height / 3, 17);
        }
        if (paused) {
            panel(g, width, 245, 246 + pauseChoice, null);
        } else if (state != RACING) {
            if (rank > 0) {
                out = game.buildTrackText((byte) rank, out);
            } else {
                out = text.allocBuffer(255);
            }
            panel(g, width, quit ? 250 : 249, -1, out);
        }
    }

    /** Grass, then the road band by band; bends shift the bands' centres away from the car. */
    public final void drawRoad(Graphics g, int width, int height, int base) {
        int rows = height / 4 + 1;
        // Made on the first paint, sized for that height.
        if (centres == null) {
            centres = new int[rows];
        }
        int position = track.lanePosition(playerCar.trackIndex);
        g.setColor(track.grass);
        g.fillRect(0, 0, width, height);
        // Two passes start from the car's row, up (-1) and down (+1), so the road stays centred
        // under the car and bends shift rows away from it. Centres carry 8 fraction bits: width <<
        // 7 is half the width times 256.
        for (int pass = -1; pass <= 1; pass += 2) {
            int centre = width << 7;
            for (int row = base / 4; row >= 0 && row < rows; row += pass) {
                centres[row] = centre >> 8;
                // 24 px per unit of road: a row 48 px above the car is 2 units (131072) ahead.
                int at = position + (int) ((long) (base - row * 4) * 65536 / PIXELS);
                centre -= pass * track.segmentCurve(track.segmentOf(at)) * 160;
            }
        }
        for (int row = 0; row < rows; row++) {
            int at = position + (int) ((long) (base - row * 4) * 65536 / PIXELS);
            int x = centres[row];
            int y = row * 4;
            // Bit 17 flips every 2 units, striping the kerbs in the segment's colour and white.
            g.setColor((at >> 17 & 1) == 0 ? track.segments[track.segmentOf(at)][2] : 0xffffff);
            g.fillRect(x - ROAD - 6, y, 2 * ROAD + 12, 4);
            // The line repeats every lap, or sits only at raceLength when blinkFlags has 2; 16384
            // (0.25 unit) draws it 6 px deep.
            int line = (blinkFlags & 2) == 0 ? at % track.lapLength : at - raceLength;
            g.setColor(line >= 0 && line < 16384 ? 0xffffff : track.road);
            g.fillRect(x - ROAD, y, 2 * ROAD, 4);
            // Lane dashes: 2 units on, 2 off.
            if ((at >> 16) % 4 < 2) {
                g.setColor(0xe0e0e0);
                g.fillRect(x - ROAD / 3 - 1, y, 2, 4);
                g.fillRect(x + ROAD / 3 - 1, y, 2, 4);
            }
        }
    }

    /** A car: its body, its sprite (path), a flame while it boosts, and its indicator's marker. */
    public final void drawCar(Graphics g, Actor car, int base) {
        int y = yOf(car.track.lanePosition(car.trackIndex), base);
        // Cars more than 24 px off screen are skipped.
        if (!car.isVisible() || y < -24 || y >= centres.length * 4 + 24) {
            return;
        }
        // The row is clamped into centres; lateral is scaled so 91749 is 102 px.
        int x = centres[Math.max(0, Math.min(centres.length - 1, y / 4))] + (int) ((long) car.lateral * EDGE / 91749);
        if (car.isBoosting()) {
            g.setColor(0xffd000);
            g.fillRect(x - 3, y, 6, 6);
        }
        // Player blue, state 6 (counted as wrecked) grey, mode 1 orange, the rest red.
        g.setColor(car == playerCar ? 0x2060ff : car.state == 6 ? 0x808080 : car.mode == 1 ? 0xff9900 : 0xe02020);
        int half = (int) ((long) car.carWidth * EDGE / 91749) >> 1;
        // carLength in 16.16 units times 24 px.
        int length = car.carLength * PIXELS >> 16;
        g.fillRect(x - half, y - length, 2 * half, length);
        g.setColor(0x202020);
        g.fillRect(x - half + 2, y - length + length / 4, 2 * half - 4, length / 5);
        car.path.draw(g, x - half, y - length);
        Indicator indicator = car.indicator;
        if (indicator.visible) {
            int top = yOf(indicator.to, base);
            g.setColor(indicator.color);
            g.fillRect(x + half + 2, top, 3, yOf(indicator.from, base) - top);
        }
    }

    public final int yOf(int position, int base) {
        // Positions ahead of the player go up the screen, 24 px per unit.
        return base - (int) ((long) (position - track.lanePosition(playerCar.trackIndex)) * PIXELS >> 16);
    }

    /** Speed, gear, place; lap, time, and boost, cars wrecked or cars passed by kind. */
    public final void drawHud(Graphics g, int width) {
        Actor car = playerCar;
        g.setColor(0);
        g.fillRect(0, 0, width, 34);
        // position >> 12 is the speed shown. Anchor 20 is LEFT | TOP, 24 is RIGHT | TOP.
        hud(240, car.position >> 12, 0, 4, 2, 20);
        hud(241, car.laneIndex + 1, 0, width >> 1, 2, 17);
        hud(242, place, carCount, width - 4, 2, 24);
        // Capped, so after the last lap it stays at gameMode of gameMode.
        hud(243, Math.min(lapsDone + 1, gameMode), gameMode, 4, 18, 20);
        CharBuffer out = text.selectNextBuffer();
        game.formatTime(Math.max(0, time), 1, out);
        text.drawBuffer(out, 0, width >> 1, 18, 17);
        if (targets > 0) {
            hud(253, wrecked(), targets, width - 4, 18, 24);
        } else if (kind == 8) {
            hud(252, passes, 0, width - 4, 18, 24);
        } else if (boostTimer <= 0 && !car.isBoosting()) {
            text.drawBuffer(text.allocBuffer(251), 0, width - 4, 18, 24);
        }
    }

    public final int wrecked() {
        int count = 0;
        for (int i = 1; i < carCount; i++) {
            // mode -1 or state 6 both count as wrecked.
            if (cars[i].mode == -1 || cars[i].state == 6) {
                count++;
            }
        }
        return count;
    }

    public final void hud(int template, int first, int second, int x, int y, int anchor) {
        CharBuffer out = text.selectNextBuffer();
        text.formatTemplate(out, text.allocBuffer(template), new int[]{first, second});
        text.drawBuffer(out, 0, x, y, anchor);
    }

    /** The pause menu (a title and its two entries, one lit) or the result (title, rank, time, cash). */
    public final void panel(Graphics g, int width, int title, int lit, CharBuffer line) {
        g.setColor(0x101830);
        g.fillRect(20, 90, width - 40, 120);
        text.drawBuffer(text.allocBuffer(title), 1, width >> 1, 98, 17);
        if (line == null) {
            g.setColor(0xe07800);
            // lit is 246 + pauseChoice, so 246 lights the first entry's bar at 128, else the
            // second's at 158.
            g.fillRect(30, lit == 246 ? 128 : 158, width - 60, 22);
            text.drawBuffer(text.allocBuffer(246), 1, width >> 1, 130, 17);
            text.drawBuffer(text.allocBuffer(247), 1, width >> 1, 160, 17);
            return;
        }
        text.drawBuffer(line, 1, width >> 1, 124, 17);
        CharBuffer out = text.selectNextBuffer();
        game.formatTime(time, 2, out);
        text.drawBuffer(out, 0, width >> 1, 148, 17);
        if (cash != 0) {
            out = text.selectNextBuffer();
            game.formatSigned(cash, out);
            text.drawBuffer(out, 0, width >> 1, 166, 17);
        }
        text.drawBuffer(text.allocBuffer(254), 0, width >> 1, 188, 17);
    }
}
