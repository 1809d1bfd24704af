/*
 * Simulates one car on a shared Track, driven once per frame by tick(dt). tick refreshes relSpeed
 * from the target actor and moves this actor's lane along the track. It then runs the controller
 * for the actor's mode: the player, updateCruise for mode 1 or updateSpeed for mode 3. After that
 * come forward and lateral physics, scripted actions from phaseTable and rival avoidance. Almost
 * all state lives in public int fields and in the bitmask flags, which many methods both test and
 * rewrite, so the order of steps inside tick matters. init(mode) resets the fields and registers
 * active cars with the RaceScreen, and the three zone arrays must be supplied through their
 * setters before setZone, updateCruise or setZoneLimits index them.
 */
package unnamed;

public final class Actor implements Updatable, Drawable, Collidable, Resettable {

    /**
     * Returns true when any bit of the mask is set, so a multi-bit mask such as 6144 in
     * updateMotion or 0x00424000 in canSteer passes if just one of its bits is on.
     */
    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * True only when every bit of the mask is clear; isActionIdle uses this with 786432, which
     * covers both the 0x00040000 action bit and the 0x00080000 drift bit.
     */
    public final boolean lacksFlag(int flag) {
        return (flags & flag) == 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    /**
     * Clears every bit in the mask at once, so clearFlag(0x00001800) drops both 2048 and 4096.
     */
    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    /**
     * init sets bit 64 together with bit 1 for the player, deactivate clears it, and the spin
     * blink in tick toggles it.
     */
    public final void setVisible(boolean on) {
        if (on) {
            setFlag(64);
        } else {
            clearFlag(64);
        }
    }

    public final boolean isVisible() {
        return hasFlag(64);
    }

    /**
     * Bit 512 is the only thing that lets updateMotion raise a player's position, and only while
     * bit 0x00020000 is clear.
     */
    public final void setAccelerating(boolean on) {
        if (on) {
            setFlag(512);
        } else {
            clearFlag(512);
        }
    }

    public final boolean isAccelerating() {
        return hasFlag(512);
    }

    /**
     * updateSpeed and updateCruise clear bit 1024 every tick before chooseTarget may set it again,
     * so for AI actors braking lasts one tick unless it is renewed.
     */
    public final void setBraking(boolean on) {
        if (on) {
            setFlag(1024);
        } else {
            clearFlag(1024);
        }
    }

    public final boolean isBraking() {
        return hasFlag(1024);
    }

    public final void advanceStep() {
        stepCount++;
    }

    public final void markFinished() {
        flags |= 0x08000000;
    }

    public final boolean isFinished() {
        return (flags & 0x08000000) != 0;
    }

    public final boolean isCrashed() {
        return hasFlag(0x10000000);
    }

    public final void setCrashed(boolean on) {
        if (on) {
            flags |= 0x10000000;
        } else {
            flags &= ~0x10000000;
        }
    }

    /**
     * Setting bit 16384 also calls setBoosting(false), which always goes through endBoost, so
     * stalling ends a boost and resets boostTime. updatePlayer stops adding to airTime while this
     * bit is set.
     */
    public final void setStalled(boolean on) {
        if (on) {
            setFlag(16384);
            setBoosting(false);
        } else {
            clearFlag(16384);
        }
    }

    public final boolean isAirborne() {
        return hasFlag(16384);
    }

    /**
     * tick sets relSpeed to the target's distanceTo this actor, or to 0 for the player, so the
     * heading is that value negated. updateSpeed, updateCruise, updateAiBoost and startManeuver
     * all branch on its sign and size.
     */
    public final int getHeading() {
        return -relSpeed;
    }

    /**
     * Positive when the target sits at a larger lateral value than this actor; updateSpeed uses
     * its absolute value as the side gap.
     */
    public final int getTargetOffset() {
        return offsetFrom(target);
    }

    public final int offsetFrom(Actor actor) {
        return actor.lateral - lateral;
    }

    public final boolean isOnTrack() {
        return hasFlag(131072);
    }

    public final boolean isBoosting() {
        return hasFlag(8192);
    }

    /**
     * Sets 8192 only while boostTime is still positive. Otherwise it ends the boost, which rearms
     * the world action for the player.
     */
    public final void setBoosting(boolean on) {
        if (on && boostTime > 0) {
            startBoost();
        } else {
            endBoost();
        }
    }

    /**
     * updateSteer checks bit 0x10000 before moving lateral, so while it is set steerVelocity is
     * still computed but lateral stays put.
     */
    public final void setOnTrack(boolean on) {
        if (on) {
            setFlag(0x10000);
        } else {
            clearFlag(0x10000);
        }
    }

    /**
     * Negative values are clamped to 0 before recomputeSpeedTables rebuilds every derived table
     * from the factor; there is no upper clamp.
     */
    public final void setSpeedFactor(int value) {
        speedFactor = value;
        speedFactor = Math.max(0, speedFactor);
        recomputeSpeedTables();
    }

    /**
     * Reloads carLength and carWidth for the new slot; a slot of -1 leaves the old sizes in place.
     */
    public final void setSlot(int slot) {
        this.slot = slot;
        updateTrackRefs();
    }

    public final boolean isPlayerControlled() {
        return mode == 0;
    }

    /**
     * init registers an active actor with world.addActiveCar and deactivate unregisters it, both
     * judged by this test. Bit 8 and mode 0 should therefore not change in between, or the world's
     * count drifts.
     */
    public final boolean isActive() {
        return isPlayerControlled() || hasFlag(8);
    }

    /**
     * setZoneLimits derives speedScale from the last zone limit, so this scales position against
     * the top zone's limit.
     */
    public final int getTurnRate() {
        return FixedMath.multiply(position, speedScale);
    }

    /**
     * beginPhase sets bit 0x00040000 while a scripted action runs.
     */
    public final boolean isDone() {
        return hasFlag(0x00040000);
    }

    /**
     * Registers a lane on the world's track and keeps its index for every later track call. Mode
     * -1 keeps isMoving false until init assigns a real mode.
     */
    public Actor(RaceScreen world) {
        index = 0;
        this.world = world;
        mode = -1;
        state = 0;
        elapsed = 0;
        stallTimer = 0;
        path = null;
        track = world.track;
        trackIndex = track.addLane();
    }

    /**
     * Resets almost every field, then sets flags per mode. Mode 0 gets bits 1 and 64 (0x41) and
     * targets itself; modes 4, 8 and 13 get bit 16, so they are removed when their action ends.
     * Mode 1 gets bits 1, 8 and 128 (0x89), and mode 3 also gets bit 256 (0x189). Mode 2 gets no
     * flags at all, and any other mode is rejected with false.
     */
    public final boolean init(int mode) {
        GameCanvas canvas = GameCanvas.getInstance();
        this.mode = mode;
        state = 0;
        elapsed = 0;
        stallTimer = 0;
        slot = -1;
        carWidth = 0;
        carLength = 0;
        position = 0;
        targetSpeed = 0;
        gearLimit = 0;
        maxSpeed = 393216;
        brakeRate = -1;
        accelRate = 65536;
        boostTime = 196608;
        speedScale = 0;
        direction = 0;
        lateralOffset = 0;
        lateral = 0;
        steerTarget = 0;
        steerVelocity = 0;
        steerRate = 65536;
        lateralVelocity = 0;
        lateralMin = 0;
        lateralMax = 0;
        prevLateral = 0;
        laneIndex = 0;
        laneCount = 1;
        zoneTimes = null;
        zoneDistances = null;
        zoneLimits = null;
        laneLimitLow = 0;
        laneLimitHigh = 0;
        holdTimer = 0;
        airTime = 0;
        startTime = 0;
        stepCount = 0;
        maxGear = 0;
        relSpeed = 0;
        flags = 0;
        signalTimer = -1;
        speedFactor = 0;
        sideState = 0;
        leftRival = null;
        pressCount = 0;
        maxPresses = 0;
        pressTimer = 0;
        actionType = -1;
        actionTime = 0;
        actionArg0 = 0;
        actionArg1 = 0;
        actionArg2 = 0;
        angle = 0;
        turnOffset = 0;
        slideAngle = 0;
        extraOffset = 0;
        laneShift = 0;
        tiltTarget = 0;
        tilt = 0;
        relAngle = -1;
        warmupTimer = 0;
        // Restores the ±91749 lateral bounds that updateLateral enforces on AI actors.
        resetLimits();
        // Every mode follows the world's player car unless the case below replaces it.
        target = world.playerCar;
        switch (mode) {
            case 0:
                setFlag(0x41);
                slot = 0;
                target = this;
                break;
            case 4:
            case 8:
            case 13:
                position = 0;
                setFlag(0x10);
                break;
            case 1:
                Actor actor = target;
                slot = 0;
                setFlag(0x89);
                // targetSpeed and position start equal, 8192 above the player's position, so
                // updateMotion neither accelerates nor brakes on the first tick.
                targetSpeed = actor.position + 8192;
                position = actor.position + 8192;
                break;
            case 2:
                break;
            case 3:
                // Delays the first steering decision in updateSpeed by 2000 to 3000 time units,
                // while warmupTimer clears bit 256 after 2000.
                countdownTimer = canvas.randomRange(2000, 3000);
                setFlag(0x189);
                lateral = -45875;
                steerRate = 72089;
                warmupTimer = 2000;
                // The shift doubles the default 393216 to 786432.
                maxSpeed = maxSpeed << 1;
                break;
            default:
                // flags is already 0 and mode is not 0 here, so isActive is false and deactivate
                // leaves the world's active count unchanged.
                deactivate();
                return false;
        }
        // Modes 0 and 1 set slot to 0 above, so this loads their sizes; other modes keep slot -1
        // and the zero sizes from the reset.
        updateTrackRefs();
        if (isActive()) {
            world.addActiveCar();
        }
        return true;
    }

    /**
     * Direction 0 and 1 read bonus into carLength and max into carWidth. Other directions swap them.
     */
    public final void updateTrackRefs() {
        GameCanvas canvas = this.world.canvas;
        if (slot != -1) {
            if (direction == 1 || direction == 0) {
                carLength = canvas.getPartBonus(slot);
                carWidth = canvas.getPartMaxValue(slot);
            } else {
                carLength = canvas.getPartMaxValue(slot);
                carWidth = canvas.getPartBonus(slot);
            }
        }
    }

    /**
     * Moves laneShift toward zero and adds the same amount to extraOffset, which getEffectiveAngle
     * adds while bit 0x00800000 is set. The step is proportional to laneShift itself, so it
     * shrinks as laneShift shrinks. It has the sign of laneShift, so subtracting it always heads
     * toward zero, and the clamps stop it from crossing zero.
     */
    public final void drainLaneShift(int dt) {
        int twoTurns = 823550;
        int fullTurn = 411775;
        int extra2 = FixedMath.divide(laneShift, fullTurn);
        extra2 = FixedMath.multiply(twoTurns, extra2);
        // dt is shifted left by 6, which multiplies it by 64, before it is used as a multiplier,
        // as in most per-tick methods here.
        int speed = FixedMath.multiply(extra2, dt << 6);
        extraOffset += speed;
        if (laneShift > 0) {
            laneShift -= speed;
            if (laneShift < 0) {
                laneShift = 0;
            }
        } else {
            laneShift -= speed;
            if (laneShift > 0) {
                laneShift = 0;
            }
        }
    }

    /**
     * Sets tiltTarget from the combined steering and impulse velocity relative to steerRate, with
     * the opposite sign. Tilt then moves toward it by a fixed 32768 per scaled tick without
     * overshooting.
     */
    public final void updateTilt(int dt) {
        dt <<= 6;
        int maxTilt = 12868;
        int sideVelocity = steerVelocity + lateralVelocity;
        tiltTarget = -FixedMath.multiply(maxTilt, FixedMath.divide(sideVelocity, steerRate));
        int speed = FixedMath.multiply(32768, dt);
        if (tiltTarget < tilt) {
            tilt -= speed;
            if (tilt < tiltTarget) {
                tilt = tiltTarget;
            }
        } else {
            tilt += speed;
            if (tilt > tiltTarget) {
                tilt = tiltTarget;
            }
        }
    }

    /**
     * steerTarget is set to the same lateral so updateSteer does not pull the actor away from the
     * placed spot.
     */
    public final void placeAt(int trackValue, int lateral) {
        track.setLaneValue(trackIndex, trackValue);
        this.lateral = lateral;
        steerTarget = lateral;
    }

    /**
     * Two angle bands swap which of carLength and carWidth is returned. getAlongLength returns the
     * opposite one for the same angle.
     */
    public final int getCrossWidth() {
        int absAngle = Math.abs(angle);
        if ((absAngle > 51472 && absAngle < 102944)
                || (absAngle > 257359 && absAngle < 308831)) {
            return carLength;
        }
        return carWidth;
    }

    /**
     * Projects half the width and half the length onto the effective angle, adding
     * world.speedBonus for the player, as a*sin + b*cos. The sum is trimmed by the 55705 factor
     * once the absolute angle exceeds 6553, then doubled to give a full extent.
     */
    public final int getAlongExtent() {
        int a = carWidth >> 1;
        int b = carLength >> 1;
        int speed = getEffectiveAngle();
        if (isPlayerControlled()) {
            speed += world.speedBonus;
        }
        int absSpeed = Math.abs(speed);
        int scale = 65536;
        if (absSpeed > 6553) {
            scale = 55705;
        }
        int sinSpeed = FixedMath.sin(absSpeed);
        int cosSpeed = FixedMath.cos(absSpeed);
        int angle = FixedMath.multiply(a, sinSpeed) + FixedMath.multiply(b, cosSpeed);
        angle = FixedMath.multiply(angle, scale);
        return Math.abs(angle) << 1;
    }

    public final int getAlongLength() {
        int absAngle = Math.abs(angle);
        if ((absAngle > 51472 && absAngle < 102944)
                || (absAngle > 257359 && absAngle < 308831)) {
            return carWidth;
        }
        return carLength;
    }

    /**
     * Uses the same half sizes and angle as getAlongExtent, combined as b*sin minus a*cos with no
     * extra scaling, then doubled.
     */
    public final int getCrossExtent() {
        int a = carWidth >> 1;
        int b = carLength >> 1;
        int speed = getEffectiveAngle();
        if (isPlayerControlled()) {
            speed += world.speedBonus;
        }
        int absSpeed = Math.abs(speed);
        int cosSpeed = FixedMath.cos(absSpeed);
        int sinSpeed = FixedMath.sin(absSpeed);
        int angle = -FixedMath.multiply(a, cosSpeed) + FixedMath.multiply(b, sinSpeed);
        return Math.abs(angle) << 1;
    }

    /**
     * Only AI actors with physics enabled (bit 1), moving in direction 0 and with position above
     * 368640 may trigger a world trick from tick.
     */
    public final boolean canStartTurn() {
        return hasFlag(1)
                && mode != 0
                && position > 368640
                && direction == 0;
    }

    /**
     * The active count is dropped before mode becomes -1, because isActive reads mode.
     * updateIndicator then hides the indicator, since mode -1 falls into its last branch.
     */
    public final void deactivate() {
        if (isActive()) {
            world.removeActiveCar();
        }
        mode = -1;
        state = 0;
        clearFlag(64);
        updateIndicator();
        path = null;
    }

    public final boolean isMoving() {
        return mode != -1;
    }

    public final void stopSpin() {
        spinTimer = 0;
        setVisible(true);
    }

    /**
     * The steps run in a fixed order. relSpeed comes first because the controllers and the trick
     * check read the heading, and the lane moves before the controllers run. Physics runs only if
     * the controller did not deactivate the actor. Rivals are cleared last, so setLeftRival and
     * setRightRival take effect only on the following tick.
     */
    public final void tick(int dt) {
        if (mode == 0) {
            relSpeed = 0;
        } else {
            relSpeed = target.distanceTo(this);
        }
        updateTrackPosition(dt);
        stallTimer += dt;
        elapsed += dt;
        // Blinks during a spin: the actor is visible only while spinTimer modulo 360 exceeds 180.
        // At 1000 the value is 280 and the actor shows; at 800 it is 80 and the actor is hidden.
        // When the timer runs out it is zeroed and visibility is restored.
        if (spinTimer > 0) {
            setVisible((spinTimer % 360) > 180);
            spinTimer -= dt;
            if (spinTimer <= 0) {
                spinTimer = 0;
                setVisible(true);
            }
        }
        if (path != null) {
            path.advance(dt);
        }
        switch (mode) {
            case 0:
                updatePlayer(dt);
                break;
            case 3:
                updateSpeed(dt);
                updateTilt(dt);
                // Mode 3 actors roll AI boosts only when speedFactor is at least 26214 or the
                // canvas is not in race mode.
                if (speedFactor >= 26214 || !world.canvas.isRaceMode()) {
                    updateAiBoost(dt);
                }
                break;
            case 1:
                updateCruise(dt);
                updateTilt(dt);
                break;
            default:
                break;
        }
        // updateCruise may call deactivate, which sets mode -1; the rest of the tick is then
        // skipped.
        if (!isMoving()) {
            return;
        }
        // signalTimer counts down only while steering is allowed and no action runs. At -1 it is
        // parked, and updateSpeed rerolls it once it goes negative.
        if (hasFlag(128) && isActionIdle() && signalTimer > -1) {
            signalTimer -= dt;
        }
        updatePhysics(dt);
        updateTimers(dt);
        // updateHitTimer runs only while cooldown is positive, so once it stops re-arming the
        // timer stays idle until startManeuver sets 300 again.
        if (cooldown > 0) {
            updateHitTimer(dt);
        }
        // Lane shift drains only while bit 0x00800000 is set, which is also when getEffectiveAngle
        // uses extraOffset.
        if (hasFlag(0x00800000) && laneShift != 0) {
            drainLaneShift(dt);
        }
        // A trick starts when the world has none running, the target is not in an action and
        // canStartTurn holds. relSpeed must also lie strictly between 0 and 262144, and the
        // lateral gap to the target must be under 26214.
        if (!world.isTrickActive() && !target.hasFlag(0x00040000) && canStartTurn()) {
            int sideGap = Math.abs(getTargetOffset());
            if (relSpeed > 0 && relSpeed < 262144 && sideGap < 26214) {
                world.startTrick(this);
            }
        }
        clearRivals();
    }

    /**
     * Each table value is interpolated between two fixed ends by speedFactor. Several pairs run
     * downward, such as reverseLimitHigh from 1966080 to 655360 and slideHigh from 91750 to 26214,
     * so a higher factor lowers them.
     */
    public final void recomputeSpeedTables() {
        gripSlow = FixedMath.lerp(26214, 65536, speedFactor);
        gripFast = FixedMath.lerp(78643, 131072, speedFactor);
        reverseTurn = FixedMath.lerp(65536, 294912, speedFactor);
        reverseHigh = FixedMath.lerp(1310720, 1900544, speedFactor);
        brakeCurveLow = FixedMath.lerp(58982, 63569, speedFactor);
        brakeCurveHigh = FixedMath.lerp(55705, 57671, speedFactor);
        reverseLimit = FixedMath.lerp(393216, 498073, speedFactor);
        reverseLimitHigh = FixedMath.lerp(1966080, 655360, speedFactor);
        steerDampLow = FixedMath.lerp(66191, 66191, speedFactor);
        steerDampHigh = FixedMath.lerp(77987, 77987, speedFactor);
        gearShift = FixedMath.lerp(104857, 99614, speedFactor);
        steerRateHigh = FixedMath.lerp(65536, 68812, speedFactor);
        slideLow = FixedMath.lerp(52428, 6553, speedFactor);
        slideHigh = FixedMath.lerp(91750, 26214, speedFactor);
        turnScale = FixedMath.lerp(516096, 786432, speedFactor);
    }

    /**
     * AI controller for mode 3. It puts the heading in a near band when it is within reverseLimit
     * ahead, within reverseTurn behind, or negative at all in game mode 4. curve measures how far
     * past that band the heading lies, and targetSpeed is scaled from turnScale. A steering target
     * then comes from the track curve, a random wander or rival avoidance.
     */
    public final void updateSpeed(int dt) {
        int dir;
        int curve;
        int absDir;
        boolean reverse;
        int distance;
        int absSideGap;
        GameCanvas canvas = GameCanvas.getInstance();
        dir = getHeading();
        absDir = Math.abs(dir);
        reverse = (dir > 0 && absDir < reverseLimit)
                || (dir < 0 && absDir < reverseTurn)
                || (world.gameMode == 4 && dir < 0);
        // Inside the band curve stays 0; outside it, linearStep maps the heading between the low
        // and high limits of the matching side.
        if (reverse) {
            curve = 0;
        } else {
            if (dir > 0) {
                curve = FixedMath.linearStep(reverseLimit, reverseLimitHigh, absDir);
            } else {
                curve = FixedMath.linearStep(reverseTurn, reverseHigh, absDir);
            }
        }
        distance = 0;
        absSideGap = Math.abs(getTargetOffset());
        targetSpeed = turnScale;
        // Clearing bit 256 ends the gearShift scaling of acceleration in updateMotion.
        if (warmupTimer > 0) {
            warmupTimer -= dt;
            if (warmupTimer <= 0) {
                clearFlag(256);
            }
        }
        if (!reverse) {
            if (dir > 0) {
                targetSpeed = FixedMath.multiply(targetSpeed, FixedMath.lerp(steerDampLow, steerDampHigh, curve));
            } else {
                targetSpeed = FixedMath.multiply(targetSpeed, FixedMath.lerp(brakeCurveLow, brakeCurveHigh, curve));
            }
        } else if (dir > 0
                && !target.isBoosting()
                && speedFactor >= 6553
                && lacksFlag(32768)
                && absSideGap > 32768) {
            // Reached only in the near band ahead. Without a boosting target, with a factor of at
            // least 6553, no rivals and a side gap over 32768, the speed gets the steerRateHigh
            // multiplier.
            targetSpeed = FixedMath.multiply(targetSpeed, steerRateHigh);
        }
        // countdownTimer holds off all steering changes; onRivalPass sets it to 500 for mode 3
        // actors.
        if (countdownTimer > 0) {
            countdownTimer -= dt;
        } else {
            int direction = getTurnDirection();
            int absDirection = 0;
            if (direction != 0) {
                // span is the midpoint of the two slide limits: with slideLow 52428 and slideHigh
                // 91750 it is 52428 + 19661 = 72089.
                int span = slideLow + ((slideHigh - slideLow) >> 1);
                if (dir < 0) {
                    absDirection = FixedMath.lerp(span, slideHigh, curve);
                } else {
                    absDirection = FixedMath.lerp(span, slideLow, curve);
                }
            }
            // On a curve the target sits near ±72089, pulled toward the centre by absDirection.
            // Leaving the wander state clears bit 0x02000000, so a new random target is drawn on
            // the next straight.
            if (direction > 0) {
                clearFlag(0x02000000);
                steerTarget = 72089 - absDirection;
            } else if (direction < 0) {
                clearFlag(0x02000000);
                steerTarget = -72089 + absDirection;
            } else {
                // On a straight the random target is kept until signalTimer goes negative. Then a
                // new target within ±39321 and a new timer of 1000 to 4000 are drawn.
                if (!hasFlag(0x02000000) || signalTimer < 0) {
                    randomSteer = canvas.randomRange(-39321, 39321);
                    setFlag(0x02000000);
                    signalTimer = canvas.randomRange(1000, 4000);
                }
                steerTarget = randomSteer;
            }
            steerRate = gripSlow;
            clearFlag(1024);
            // With rivals present and a heading under 196608, the avoidance target replaces
            // steerTarget only when it moves it further toward the chosen side: down for side 1,
            // up for side 2. It then uses the faster gripFast rate.
            if (hasFlag(32768) && dir < 196608) {
                int targetValue = chooseTarget(dt);
                if ((sideState == 1 && steerTarget > targetValue)
                        || (sideState == 2 && steerTarget < targetValue)) {
                    steerTarget = targetValue;
                    steerRate = gripFast;
                }
            }
        }
    }

    /**
     * Outside a boost and after the 10000 cooldown, a boost is rolled every 3000 ms with a 10%
     * chance. This only happens while heading is positive or slightly negative.
     */
    public final void updateAiBoost(int dt) {
        if (hasFlag(8192)) {
            boostTime -= dt;
            if (boostTime <= 0) {
                endAiBoost();
            }
        } else if (boostCooldown <= 0) {
            int speed = -relSpeed;
            if ((speed < 0 && speed > -262144) || speed > 0) {
                if (boostDelay <= 0) {
                    int random = GameCanvas.getInstance().randomRange(0, 99);
                    if (random < 10) {
                        startAiBoost();
                    } else {
                        boostDelay = 3000;
                    }
                } else {
                    boostDelay -= dt;
                }
            }
        } else {
            boostCooldown -= dt;
        }
    }

    /**
     * The AI boost counts boostTime down by raw dt in updateAiBoost, unlike the player's
     * updateBoost, which subtracts dt shifted by 6.
     */
    public final void startAiBoost() {
        setFlag(8192);
        boostTime = 4000;
    }

    /**
     * The 10000 cooldown blocks new rolls in updateAiBoost until it has been counted down.
     */
    public final void endAiBoost() {
        clearFlag(8192);
        boostCooldown = 10000;
    }

    /**
     * Controller for mode 1, which keeps pace with the target. Outside state 6 it picks the first
     * zone whose limit exceeds position, or else the last zone. targetSpeed lies between the
     * player's position and 40960 above it, set by how far heading + 262144 reaches toward 131072;
     * a heading of -196608 gives 65536, half the cap. In state 6 it falls 163840 behind and
     * deactivates once the heading passes 196608.
     */
    public final void updateCruise(int dt) {
        Actor player = target;
        int playerPos = player.position;
        if (state != 6) {
            int i;
            for (i = 0; i < laneCount; i++) {
                if (getZoneTime(i) > position) {
                    setZone(i);
                    break;
                }
            }
            // No zone limit was above position, so the top zone is used.
            if (i == laneCount) {
                setZone(laneCount - 1);
            }
            int positive = getHeading() + 262144;
            if (positive > 0) {
                positive = Math.min(positive, 131072);
                positive = FixedMath.divide(positive, 131072);
                targetSpeed = FixedMath.lerp(playerPos, playerPos + 40960, positive);
            } else {
                // When heading + 262144 is zero or below, the actor aims 40960 below the player's
                // position.
                targetSpeed = playerPos - 40960;
            }
        } else {
            targetSpeed = playerPos - 163840;
            if (getHeading() > 196608) {
                deactivate();
                return;
            }
        }
        // A fixed lateral aim, which the block below overrides only when rival avoidance pushes
        // further toward the chosen side.
        steerTarget = 19661;
        clearFlag(1024);
        if (hasFlag(32768)) {
            int targetValue = chooseTarget(dt);
            if ((sideState == 1 && steerTarget > targetValue)
                    || (sideState == 2 && steerTarget < targetValue)) {
                steerTarget = targetValue;
            }
        } else {
            // Without rivals sideState is reset, so the next chooseTarget picks a side afresh.
            sideState = 0;
        }
    }

    public final void startBoost() {
        setFlag(8192);
    }

    /**
     * Resetting boostTime to 196608 lets the next setBoosting(true) start a full boost, since
     * setBoosting refuses when boostTime is not positive.
     */
    public final void endBoost() {
        boostTime = 196608;
        clearFlag(8192);
        if (isPlayerControlled()) {
            world.armAction();
        }
    }

    /**
     * pressTimer is floored at 0, and actionTime advances by dt shifted by 6, the same units as
     * the phaseTable durations. A running action whose position has gone negative while actionArg2
     * is -1 is turned into a drift. The drift bit 0x00080000 takes priority over stepping the
     * action.
     */
    public final void updateTimers(int dt) {
        int step = dt << 6;
        pressTimer -= dt;
        if (pressTimer < 0) {
            pressTimer = 0;
        }
        actionTime += step;
        if (hasFlag(1)) {
            if (hasFlag(0x00040000)) {
                if (position < 0 && actionArg2 == -1) {
                    clearFlag(0x00040000);
                    setFlag(0x00080000);
                }
            }
        }
        if (lacksFlag(0x00040000) && hasFlag(1)) {
            decaySlide(dt);
        }
        if (hasFlag(0x00080000)) {
            updateDrift(dt);
        } else if (hasFlag(0x00040000)) {
            updatePhase(step);
        }
    }

    /**
     * Moves slideAngle toward 0 by a fixed step per scaled tick and stops at 0. It is called only
     * while no action runs, so a pose left by updatePhase fades out afterwards.
     */
    public final void decaySlide(int dt) {
        dt <<= 6;
        int value;
        if (slideAngle == 0) {
            return;
        }
        if (slideAngle < 0) {
            value = FixedMath.multiply(65536, dt);
            slideAngle += value;
            if (slideAngle > 0) {
                slideAngle = 0;
            }
        } else if (slideAngle > 0) {
            value = FixedMath.multiply(65536, dt);
            slideAngle -= value;
            if (slideAngle < 0) {
                slideAngle = 0;
            }
        }
    }

    /**
     * lateralOffset keeps the lane position from before this tick's move, and prevLateral keeps
     * lateral. The move is computeOffset scaled by 58982 and the scaled dt, reversed for direction
     * 1.
     */
    public final void updateTrackPosition(int dt) {
        dt <<= 6;
        int trackLength = track.laneLength;
        lateralOffset = getTrackOffset();
        prevLateral = lateral;
        int speed = computeOffset();
        speed = FixedMath.multiply(dt, FixedMath.multiply(speed, 58982));
        if (direction == 1) {
            speed = -speed;
        }
        // With world.blinkFlags bit 2 set, the move is cut so the lane position stays within 0 and
        // laneLength. At lateralOffset 100, laneLength 120 and a move of 50, only 20 is applied.
        if ((world.blinkFlags & 2) != 0) {
            if (lateralOffset + speed > trackLength) {
                speed = trackLength - lateralOffset;
            } else if (lateralOffset + speed < 0) {
                speed = -lateralOffset;
            }
        }
        track.moveLane(trackIndex, speed);
    }

    /**
     * Below position 16384 nothing changes, not even the band flags. Otherwise the velocity toward
     * steerTarget is steerRate times the gap scaled by 187250, capped at 65536, so it slows as the
     * gap closes. A velocity pointing the wrong way is first zeroed for one tick, and lateral is
     * clamped at steerTarget so it never overshoots.
     */
    public final void updateSteer(int dt) {
        dt <<= 6;
        int absDiff = Math.abs(steerTarget - lateral);
        if (position < 16384) {
            return;
        }
        if (lateral < steerTarget) {
            if (steerVelocity < 0) {
                steerVelocity = 0;
            } else {
                int clamped = FixedMath.multiply(absDiff, 187250);
                if (clamped > 65536) {
                    clamped = 65536;
                }
                steerVelocity = FixedMath.multiply(steerRate, clamped);
                if (hasFlag(0x00020000)) {
                    steerVelocity -= FixedMath.multiply(1966, dt);
                }
            }
            if (lacksFlag(0x00010000)) {
                lateral += FixedMath.multiply(steerVelocity, dt);
                if (lateral > steerTarget) {
                    lateral = steerTarget;
                }
            }
        } else if (lateral > steerTarget) {
            if (steerVelocity > 0) {
                steerVelocity = 0;
            } else {
                int clamped = FixedMath.multiply(absDiff, 187250);
                if (clamped > 65536) {
                    clamped = 65536;
                }
                steerVelocity = -FixedMath.multiply(steerRate, clamped);
                if (hasFlag(0x00020000)) {
                    steerVelocity += FixedMath.multiply(1966, dt);
                }
            }
            if (lacksFlag(0x00010000)) {
                lateral += FixedMath.multiply(steerVelocity, dt);
                if (lateral < steerTarget) {
                    lateral = steerTarget;
                }
            }
        }
        // Band flags from lateral: within ±72089 both 2048 and 4096 are cleared, up to ±91749 bit
        // 2048 is set, and beyond that 4096 is set. updateMotion slows actors in these bands.
        if (lateral >= -72089 && lateral <= 72089) {
            clearFlag(0x00001800);
        } else if (lateral >= -91749 && lateral <= 91749) {
            setFlag(2048);
        } else {
            setFlag(4096);
        }
    }

    /**
     * Bit 1 gates all forward and lateral physics; init sets it for modes 0, 1 and 3 only.
     */
    public final void updatePhysics(int dt) {
        if (hasFlag(1)) {
            updateMotion(dt);
            updateLateral(dt);
        }
    }

    /**
     * Player branch. Being on track (131072) forces braking by brakeAmount. A boost or a trick
     * chain raises both the acceleration and the cap, by fixed factors with autoAssist and by
     * factors scaled with tuneScale otherwise.
     */
    public final void updateMotion(int dt) {
        dt <<= 6;
        if (isPlayerControlled()) {
            int gear = gearLimit;
            int laneLimit = laneLimitHigh;
            if (isOnTrack()) {
                setFlag(1024);
                position -= FixedMath.multiply(brakeAmount, dt);
                if (position < 0) {
                    position = 0;
                }
            }
            if (hasFlag(8192)) {
                if (world.autoAssist) {
                    gear = FixedMath.multiply(gearLimit, 196608);
                    laneLimit = FixedMath.multiply(laneLimit, 78643);
                } else {
                    int tune = GameCanvas.getInstance().tuneScale;
                    int scale = FixedMath.multiply(196608, tune);
                    gear = FixedMath.multiply(gearLimit, scale);
                    laneLimit = FixedMath.multiply(laneLimit, FixedMath.multiply(78643, tune));
                }
            } else if (world.isTrickChaining()) {
                gear = FixedMath.multiply(gearLimit, 196608);
                laneLimit = FixedMath.multiply(laneLimit, 78643);
            }
            // brakeRate uses -1 to mean not braking. The first braking tick starts it at maxSpeed
            // and each tick adds accelRate, so braking grows stronger the longer it lasts; any
            // non-braking tick resets it.
            if (hasFlag(1024)) {
                if (brakeRate == -1) {
                    brakeRate = maxSpeed;
                }
                brakeRate += FixedMath.multiply(accelRate, dt);
                position -= FixedMath.multiply(brakeRate, dt);
                if (position < 0) {
                    position = 0;
                }
            } else if (hasFlag(512) && !hasFlag(0x00020000)) {
                if (position < laneLimit) {
                    position += FixedMath.multiply(gear, dt);
                    if (position > laneLimit) {
                        position = laneLimit;
                    }
                }
            }
            if (!hasFlag(1024)) {
                brakeRate = -1;
            }
            // In band 2048 the player is slowed toward, but not below, 327680.
            if (hasFlag(2048) && position > 327680) {
                position -= FixedMath.multiply(131072, dt);
                if (position < 327680) {
                    position = 327680;
                }
            }
            if (hasFlag(0x00040000)) {
                position -= FixedMath.multiply(brakeForce, dt);
                if (position < 0) {
                    position = 0;
                }
            }
            // Above the cap, for example after a boost ends, position decays by 65536 per scaled
            // tick with no floor at the cap.
            if (position > laneLimit) {
                position -= FixedMath.multiply(65536, dt);
            }
        } else {
            // AI branch. During warm-up (256) acceleration is scaled by gearShift; otherwise a
            // boost raises the target by the 72089 factor and doubles acceleration with 131072.
            // Slowing toward a lower target uses the unscaled gearLimit.
            int gear = gearLimit;
            int speed = targetSpeed;
            if (hasFlag(256)) {
                gear = FixedMath.multiply(gearLimit, gearShift);
            } else if (hasFlag(8192)) {
                speed = FixedMath.multiply(targetSpeed, 72089);
                gear = FixedMath.multiply(gearLimit, 131072);
            }
            if (hasFlag(1024)) {
                if (brakeRate == -1) {
                    brakeRate = maxSpeed;
                }
                brakeRate += FixedMath.multiply(accelRate, dt);
                // AI braking and brakeForce push position toward 0 from either sign and stop at 0.
                if (position > 0) {
                    position -= FixedMath.multiply(brakeRate, dt);
                    if (position < 0) {
                        position = 0;
                    }
                } else {
                    position += FixedMath.multiply(brakeRate, dt);
                    if (position > 0) {
                        position = 0;
                    }
                }
            } else if (position > speed) {
                position -= FixedMath.multiply(gearLimit, dt);
                if (position < speed) {
                    position = speed;
                }
            } else {
                position += FixedMath.multiply(gear, dt);
                if (position > speed) {
                    position = speed;
                }
            }
            if (!hasFlag(1024)) {
                brakeRate = -1;
            }
            // Either bit 2048 or bit 4096 slows the AI toward 163840, twice as fast with 4096.
            if (hasFlag(6144) && position > 163840) {
                int brakeLimit = hasFlag(4096) ? 262144 : 131072;
                position -= FixedMath.multiply(brakeLimit, dt);
                if (position < 163840) {
                    position = 163840;
                }
            }
            if (hasFlag(0x00040000)) {
                if (position > 0) {
                    position -= FixedMath.multiply(brakeForce, dt);
                    if (position < 0) {
                        position = 0;
                    }
                } else {
                    position += FixedMath.multiply(brakeForce, dt);
                    if (position > 0) {
                        position = 0;
                    }
                }
            }
        }
        // State 6 and bit 2 freeze the current zone.
        if (state == 6 || hasFlag(2)) {
            return;
        }
        // At the top of a zone, speed is held at the limit for holdLimit time before moving up. A
        // boosting actor waits 3276 instead of 16384. Dropping under the low limit moves down at
        // once.
        if (position >= laneLimitHigh
                && laneIndex < laneCount - 1) {
            int holdLimit = isBoosting() ? 3276 : 16384;
            if (holdTimer >= holdLimit) {
                nextZone();
                holdTimer = 0;
            } else {
                position = laneLimitHigh;
                holdTimer += dt;
            }
        } else if (position < laneLimitLow
                && laneIndex > 0) {
            // Falling below the zone's low limit drops one zone at once, with no hold.
            previousZone();
        }
    }

    /**
     * Counts the player's boost down by dt shifted by 6. On expiry endBoost resets the time,
     * clears bit 8192 and rearms the world action.
     */
    public final void updateBoost(int dt) {
        dt <<= 6;
        if (hasFlag(8192)) {
            boostTime -= dt;
            if (boostTime <= 0) {
                boostTime = 196608;
                endBoost();
            }
        }
    }

    /**
     * AI actors outside lateralMin..lateralMax are snapped to the nearer bound, and the bounds are
     * then reset to ±91749, so narrower bounds hold for one snap only. Steering runs only with bit
     * 128, no action and no lateral impulse. An impulse in lateralVelocity moves lateral and
     * decays by 524288 per scaled tick down to 0.
     */
    public final void updateLateral(int dt) {
        int step = dt << 6;
        if (!isPlayerControlled() && (lateral < lateralMin || lateral > lateralMax)) {
            if (lateral < lateralMin) {
                lateral = lateralMin;
                resetLimits();
            } else {
                lateral = lateralMax;
                resetLimits();
            }
        }
        if (hasFlag(128) && isActionIdle() && lateralVelocity == 0) {
            updateSteer(dt);
        }
        lateral += FixedMath.multiply(lateralVelocity, step);
        if (lateralVelocity != 0) {
            if (lateralVelocity > 0) {
                lateralVelocity -= FixedMath.multiply(524288, step);
                if (lateralVelocity < 0) {
                    lateralVelocity = 0;
                }
            } else {
                lateralVelocity += FixedMath.multiply(524288, step);
                if (lateralVelocity > 0) {
                    lateralVelocity = 0;
                }
            }
        }
        // Bit 0x00020000, set by startPhase, lifts the final ±91749 clamp.
        if (lacksFlag(0x00020000)) {
            int max = isPlayerControlled() ? 91749 : 91749;
            if (lateral < -max) {
                lateral = -max;
            } else if (lateral > max) {
                lateral = max;
            }
        }
    }

    /**
     * airTime grows while bit 16384 is clear, and the canvas vibrates every tick while on track.
     * Leaving the ±72089 band, where updateSteer starts setting 2048 or 4096, ends any running or
     * chaining trick.
     */
    public final void updatePlayer(int dt) {
        if (lacksFlag(16384)) {
            airTime += dt;
        }
        if (isOnTrack()) {
            world.canvas.vibrate(250);
        }
        updateBoost(dt);
        if ((lateral < -72089 || lateral > 72089)
                && (world.isTrickActive() || world.isTrickChaining())) {
            world.endTrick();
        }
    }

    /**
     * setState has no case for 5, so this only resets elapsed and stores the state.
     */
    public final void onFinishLine() {
        setState((short) 5);
    }

    public final int distanceFrom(Actor other) {
        return distanceTo(other);
    }

    /**
     * Returns the only rival if one side is empty, or null if both are. Otherwise it returns the
     * one with the smaller distanceFrom value, and the left one on a tie.
     */
    public final Actor pickNearestRival() {
        Actor result;
        if (leftRival == null || rightRival == null) {
            result = leftRival != null ? leftRival : rightRival;
        } else {
            int distLeft = distanceFrom(leftRival);
            int distRight = distanceFrom(rightRival);
            if (distLeft > distRight) {
                result = rightRival;
            } else {
                result = leftRival;
            }
        }
        return result;
    }

    /**
     * Picks which side of the nearest rival to pass on and returns the lateral target for it,
     * possibly lowering targetSpeed or setting the brake bit. It dereferences the rival, so at
     * least one of leftRival and rightRival must be set; callers check bit 32768, which the rival
     * setters raise. A change of rival resets sideState so a new side is chosen.
     */
    public final int chooseTarget(int dt) {
        boolean slowRival;
        int distance;
        int angle;
        int absAngle;
        int laneLimit;
        Actor rival = pickNearestRival();
        Actor other = rival == leftRival ? rightRival : leftRival;
        if (rival != lastRival) {
            sideState = 0;
        }
        lastRival = rival;
        distance = distanceTo(rival);
        angle = offsetFrom(rival);
        absAngle = Math.abs(angle);
        int otherAngle = other != null ? offsetFrom(other) : 0;
        int rivalSpeed = rival.position;
        int speedDiff = rivalSpeed - position;
        laneLimit = rival.getCrossWidth();
        // This is the mean of this actor's carWidth and the rival's lane width. Shift has lower
        // precedence than +, so the sum is halved.
        laneLimit = carWidth + laneLimit >> 1;
        int wantSide = sideState;
        boolean picked = false;
        // A rival moving in direction 0 that is at least as fast and more than 196608 away needs
        // no new choice, so sideState carries over.
        slowRival = rival.direction == 0 && speedDiff >= 0 && distance > 196608;
        if (wantSide == 0 && !slowRival) {
            // The offset is rival.lateral minus lateral. A nearly level rival (under 19660) gets a
            // random side; otherwise the side away from it is taken. A rival at -30000 with this
            // actor at 0 gives side 2, a target above the rival.
            if (absAngle < 19660) {
                if (GameCanvas.getInstance().randomPercent() < 50) {
                    wantSide = 1;
                } else {
                    wantSide = 2;
                }
            } else if (angle < 0) {
                wantSide = 2;
            } else {
                wantSide = 1;
            }
            // If the second rival is on the side just chosen, the choice flips and picked records
            // that it was forced.
            if (other != null) {
                boolean overlapLeft = otherAngle < 0 && wantSide == 1;
                boolean overlapRight = otherAngle > 0 && wantSide == 2;
                if (overlapLeft || overlapRight) {
                    wantSide = oppositeSide(wantSide);
                    picked = true;
                }
            }
        }
        int target = laneTarget(rival, wantSide);
        // A target outside ±52428 is too far out. A forced side matches the rival's speed and
        // brakes, a distant rival (over 131072) makes it try the other side, and a close one slows
        // it to the rival's position scaled by 45875.
        if (target < -52428 || target > 52428) {
            if (picked) {
                targetSpeed = rival.position;
                setFlag(1024);
            } else if (distance > 131072) {
                int altSide = oppositeSide(wantSide);
                target = laneTarget(rival, altSide);
                if (target > -52428 && target < 52428) {
                    wantSide = altSide;
                }
            } else {
                targetSpeed = FixedMath.multiply(rivalSpeed, 45875);
            }
        }
        // slowRival is reused here for a fast actor (above 204800) that overlaps the rival
        // laterally. For a rival facing the other way the closing rate uses the rival's negated
        // position. When distance over the closing rate is under 32768, the brake bit is set.
        slowRival = position > 204800 && Math.abs(angle) < laneLimit;
        if (slowRival) {
            boolean headOn = facingEachOther(this, rival);
            int compareTo = headOn ? -rival.position : rival.position;
            int diff = position - compareTo;
            if (diff > 0) {
                int ratio = FixedMath.divide(distance, diff);
                if (ratio < 32768) {
                    setFlag(1024);
                }
            }
        }
        // The target is recomputed because wantSide may have changed above, and storing sideState
        // keeps the side for the next tick.
        target = laneTarget(rival, wantSide);
        sideState = wantSide;
        return target;
    }

    public final int oppositeSide(int side) {
        return side == 2 ? 1 : 2;
    }

    /**
     * Side 2 targets width + 26214 above the rival's lateral, side 1 the same distance below, and
     * any other side this actor's current lateral. A rival at 10000 with width 20000 and side 1
     * gives -36214.
     */
    public final int laneTarget(Actor rival, int side) {
        int lat = rival.lateral;
        int width = rival.getCrossWidth();
        int target;
        switch (side) {
            default:
                target = lateral;
                break;
            case 2:
                target = lat + width + 26214;
                break;
            case 1:
                target = lat - width - 26214;
                break;
        }
        return target;
    }

    /**
     * Bit 0x00200000 latches, so world.handleBoundary runs once until flags are reset by init or
     * by state 7.
     */
    public final void markBoundary() {
        if (lacksFlag(0x00200000)) {
            world.handleBoundary(this);
        }
        setFlag(0x00200000);
    }

    /**
     * Bit 32768 is raised even for a null car, and clearRivals drops both rivals at the end of
     * every tick.
     */
    public final void setLeftRival(Actor car) {
        setFlag(32768);
        leftRival = car;
    }

    public final void setRightRival(Actor car) {
        setFlag(32768);
        rightRival = car;
    }

    /**
     * lastRival is kept, so chooseTarget keeps sideState while the same rival is picked on later
     * ticks.
     */
    public final void clearRivals() {
        clearFlag(32768);
        leftRival = null;
        rightRival = null;
    }

    /**
     * Advances the running action along phaseTable[actionType], six entries per phase. Finished
     * phases are skipped, and their end pose becomes the start pose. The current phase
     * interpolates angle, turnOffset and slideAngle from that pose by its progress and adds its
     * lateral drift. With table 0 at actionTime 10000, the first phase ends at 9096 and the second
     * at 13192, so progress is 904 over 4096.
     */
    public final void updatePhase(int dt) {
        int phaseStart = 0;
        int phaseEnd = 0;
        int fromAngle = 0;
        int fromTurn = 0;
        int fromSlide = 0;
        // The finish-now bit ends the action at once and starts the drift. It also starts a 1080
        // spin for player types 3 and 4, and sends types 11 and 12 with bit 4 into state 6.
        if (hasFlag(0x04000000)) {
            clearFlag(0x00040000);
            armAction();
            if (isPlayerControlled() && (actionType == 3 || actionType == 4)) {
                spinTimer = 1080;
            }
            if ((actionType == 11 || actionType == 12) && hasFlag(4)) {
                setState((short) 6);
            }
            actionType = -1;
            clearFlag(0x04000000);
            return;
        }
        int[] phases = phaseTable[actionType];
        int i = 0;
        while (i < phases.length) {
            // skip phases that have already finished
            if ((phaseEnd += phases[i]) <= actionTime) {
                phaseStart = phaseEnd;
                fromAngle = phases[i + 2];
                fromTurn = phases[i + 1];
                fromSlide = phases[i + 3];
                i += 6;
                continue;
            }
            int toAngle = phases[i + 2];
            int toTurn = phases[i + 1];
            int toSlide = phases[i + 3];
            int lateralStep = phases[i + 4];
            // An actionArg0 of 0 mirrors the action to the other side: angle, turn offset, slide
            // and lateral drift flip sign, as the final pose below does.
            if (actionArg0 == 0) {
                toAngle *= -1;
                toTurn *= -1;
                toSlide *= -1;
                lateralStep *= -1;
                fromAngle *= -1;
                fromTurn *= -1;
                fromSlide *= -1;
            }
            int progress = FixedMath.divide(actionTime - phaseStart, phases[i + 0]);
            angle = FixedMath.lerp(fromAngle, toAngle, progress);
            turnOffset = FixedMath.lerp(fromTurn, toTurn, progress);
            slideAngle = FixedMath.lerp(fromSlide, toSlide, progress);
            // dt here is already shifted by updateTimers, and direction 1 reverses the drift like
            // every other lateral move.
            int shift = FixedMath.multiply(lateralStep, dt);
            if (direction == 1) {
                shift *= -1;
            }
            lateral += shift;
            break;
        }
        // Every phase is done. Actors with bit 16 are removed; others keep the last phase's pose,
        // mirrored when actionArg0 is 0, and move on to the drift through armAction.
        if (i == phases.length) {
            if (hasFlag(16)) {
                deactivate();
            } else {
                int last = phases.length - 6;
                angle = phases[last + 2];
                turnOffset = phases[last + 1];
                slideAngle = phases[last + 3];
                if (actionArg0 == 0) {
                    angle *= -1;
                    turnOffset *= -1;
                    slideAngle *= -1;
                }
                clearFlag(0x00040000);
                armAction();
            }
            actionType = -1;
            return;
        }
        // After actionArg1, when actionArg2 is not -1, position shrinks by the share dt /
        // (actionArg2 - actionTime), reaching 0 near actionArg2. Once actionTime passes
        // actionArg2, position is zeroed.
        if (actionTime > actionArg1 && actionArg2 != -1 && position > 0) {
            int remaining = actionArg2 - actionTime;
            if (remaining > 0) {
                position -= FixedMath.multiply(position, FixedMath.divide(dt, remaining));
                if (position < 0) {
                    position = 0;
                }
            } else {
                position = 0;
            }
        }
    }

    /**
     * Bit 0x00080000 makes updateTimers call updateDrift instead of updatePhase on the next tick.
     */
    public final void armAction() {
        setFlag(0x00080000);
        actionTime = 0;
    }

    /**
     * Unwinds angle after an action. The first call after startPhase sees 0x00020000, starts a
     * 1080 spin and clears the bit without moving. After that angle is wrapped into 0..411775 and
     * turned toward 411775 when past 205887, or toward 0 otherwise, at a rate proportional to
     * position. Reaching the end zeroes angle and clears both the action and drift bits.
     */
    public final void updateDrift(int dt) {
        boolean done = false;
        dt <<= 6;
        int sign;
        if (hasFlag(0x00020000)) {
            spinTimer = 1080;
            clearFlag(0x00020000);
            return;
        }
        if (angle != 0) {
            // For example, -50000 wraps to 361775, which is above 205887, so it turns upward with
            // sign 1.
            angle %= 411775;
            if (angle < 0) {
                angle += 411775;
            }
            int limit;
            if (angle > 205887) {
                limit = 411775;
                sign = 1;
            } else {
                limit = 0;
                sign = -1;
            }
            int speed = FixedMath.multiply(411775, FixedMath.multiply(position, 8192));
            angle += FixedMath.multiply(speed, dt) * sign;
            // Within 102944 of 102944 or of 308831, depending on the sign, the actor also slides
            // sideways, again reversed for direction 1.
            if ((sign == -1 && Math.abs(angle - 102944) < 102944)
                    || (sign == 1 && Math.abs(angle - 308831) < 102944)) {
                int offset = FixedMath.multiply(196608, FixedMath.multiply(position, 8192));
                speed = FixedMath.multiply(offset, dt) * sign;
                if (direction == 1) {
                    speed = -speed;
                }
                lateral += speed;
            }
            if ((sign == 1 && angle >= limit)
                    || (sign == -1 && angle <= limit)) {
                done = true;
            }
        } else {
            done = true;
        }
        if (done) {
            angle = 0;
            clearFlag(0x000C0000);
        }
    }

    /**
     * On a segment whose curve is 0, the forward rate is position itself. On a curve, |lateral|
     * times 46812 and the bonusSteps entry for |curve| give a fraction of position. That fraction
     * is added when lateral lies on the curve's sign side and subtracted otherwise. bonusSteps has
     * four entries, so |curve| must be at most 3.
     */
    public final int computeOffset() {
        int offset = position;
        int sideDirection = getTurnDirection();
        if (sideDirection != 0) {
            int absLateral = Math.abs(lateral);
            offset = FixedMath.multiply(absLateral, 46812);
            int delta = FixedMath.multiply(
                    bonusSteps[Math.abs(sideDirection)],
                    offset);
            delta = FixedMath.multiply(position, delta);
            boolean applyAdd = (sideDirection > 0 && lateral > 0)
                    || (sideDirection < 0 && lateral < 0);
            if (applyAdd) {
                offset = position + delta;
            } else {
                offset = position - delta;
            }
        }
        return offset;
    }

    public final void resetLimits() {
        lateralMin = -91749;
        lateralMax = 91749;
    }

    /**
     * True only while an action of type 2, 3 or 4 runs.
     */
    public final boolean isInSpecialZone() {
        if (hasFlag(0x00040000)) {
            if (actionType == 3
                    || actionType == 4
                    || actionType == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * extraOffset only adds to the angle while 0x00800000 is set. That is the same flag that lets
     * drainLaneShift feed it.
     */
    public final int getEffectiveAngle() {
        int speed = angle;
        if (hasFlag(0x00800000)) {
            speed += extraOffset;
        }
        return speed;
    }

    /**
     * Starts or restarts a scripted action; the running type cannot restart unless it is 0 or 1.
     * With bit 4, an expired pressTimer and a heading under 65536, types 0 to 4 and 6 count a
     * press and rearm the hit cooldown. Enough presses replace the type with 11 or 12 at random
     * and enter state 6 unless the actor is already there. init leaves maxPresses at 0, so unless
     * it is raised the first counted press does this.
     */
    public final void startManeuver(int type, int arg) {
        int arg1 = 0;
        int arg2 = -1;
        brakeForce = 0;
        // repeating the running action is only allowed for types 0 and 1
        if (actionType != type || type == 0 || type == 1) {
            if (hasFlag(4)
                    && pressTimer <= 0
                    && getHeading() < 65536) {
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        pressCount++;
                        cooldown = 300;
                        hitCount = 0;
                        break;
                    default:
                        break;
                }
                if (pressCount >= maxPresses && (state != 6 || state == 7)) {
                    type = world.canvas.randomPercent() < 50 ? 11 : 12;
                    setState((short) 6);
                }
            }
            // Each type sets its brakeForce. Types 3 and 4 also cut position by the 85196 factor
            // and schedule the slowdown in updatePhase, and types 11 and 12 end any boost.
            switch (type) {
                case 1:
                    brakeForce = 32768;
                    break;
                case 2:
                    brakeForce = 98304;
                    break;
                case 3:
                case 4:
                    arg1 = 0;
                    arg2 = 98304;
                    position = FixedMath.multiply(position, 85196);
                    brakeForce = 98304;
                    break;
                case 11:
                case 12:
                    setBoosting(false);
                    arg1 = 131072;
                    arg2 = 1800;
                    break;
                default:
                    break;
            }
            beginPhase(type, arg, arg1, arg2);
            // pressTimer blocks further counted presses for 1000 time units.
            pressTimer = 1000;
        }
    }

    /**
     * Clears the finish-now and drift bits and sets the action bit, so updateTimers steps this
     * action on the next tick. The names shift: arg1 lands in actionArg0, the mirror switch, arg2
     * in actionArg1 and arg3 in actionArg2.
     */
    public final void beginPhase(int type, int arg1, int arg2, int arg3) {
        clearFlag(0x04000000 | 0x00080000);
        setFlag(0x00040000);
        actionTime = 0;
        actionType = type;
        actionArg0 = arg1;
        actionArg1 = arg2;
        actionArg2 = arg3;
        // A one-entry table is flagged to finish on the next updatePhase call.
        if (phaseTable[type].length == 1) {
            setFlag(0x04000000);
        }
    }

    public final void startAction(int arg) {
        startManeuver(10, arg);
    }

    /**
     * Zeroes the pose and raises 0x00020000. That bit blocks player acceleration, lifts the
     * lateral clamp, adds a drag term in updateSteer and makes updateDrift start a spin. The
     * action runs unmirrored with arg 1. brakeAmount spreads position over the first phase's
     * duration, using position after startManeuver may have already reduced it.
     */
    public final void startPhase(int type) {
        turnOffset = 0;
        angle = 0;
        slideAngle = 0;
        setFlag(0x00020000);
        startManeuver(type, 1);
        brakeAmount = FixedMath.divide(position, phaseTable[type][0]);
    }

    /**
     * The player ends a chaining trick when passed, and a mode 3 actor pauses its steering
     * decisions for 500.
     */
    public final void onRivalPass(Actor rival) {
        switch (mode) {
            case 0:
                if (world.isTrickChaining()) {
                    world.endTrick();
                    return;
                }
                break;
            case 3:
                countdownTimer = 500;
                break;
            default:
                break;
        }
    }

    /**
     * The three zone arrays are parallel and indexed by zone, and each must hold at least
     * laneCount entries.
     */
    public final void setZone(int index) {
        laneLimitLow = zoneDistances[index];
        laneLimitHigh = zoneLimits[index];
        gearLimit = zoneTimes[index];
        laneIndex = index;
    }

    /**
     * Reads zoneLimits, the upper limit that updateCruise compares position with.
     */
    public final int getZoneTime(int index) {
        return zoneLimits[index];
    }

    public final int getLastZoneTime() {
        return zoneLimits[laneCount - 1];
    }

    /**
     * Each setter reloads the current zone's value at once, so the matching limit never lags the
     * array.
     */
    public final void setZoneTimes(int[] times) {
        zoneTimes = times;
        gearLimit = times[laneIndex];
    }

    public final void setZoneDistances(int[] distances) {
        zoneDistances = distances;
        laneLimitLow = distances[laneIndex];
    }

    /**
     * speedScale is derived from the last zone's limit, using laneCount as it is at call time.
     */
    public final void setZoneLimits(int[] limits) {
        zoneLimits = limits;
        laneLimitHigh = limits[laneIndex];
        speedScale = FixedMath.divide(65536, getLastZoneTime());
    }

    public final void nextZone() {
        if (laneIndex < laneCount - 1) {
            setZone(laneIndex + 1);
        }
    }

    public final void previousZone() {
        if (laneIndex > 0) {
            setZone(laneIndex - 1);
        }
    }

    /**
     * Side effects run before the new state is stored. Leaving state 4 restores maxSpeed to 425984
     * and accelRate to 65536. Entering 2 sets a cruise target, 3 fires the boundary latch with a
     * 7000 signal, 4 sets a 4000 signal, and 7 zeroes position and wipes all flags, which also
     * stops physics.
     */
    public final void setState(short state) {
        elapsed = 0;
        switch (this.state) {
            case 4:
                maxSpeed = 425984;
                accelRate = 65536;
                break;
            default:
                break;
        }
        switch (state) {
            case 2:
                targetSpeed = 409600;
                steerTarget = 45875;
                break;
            case 3:
                markBoundary();
                signalTimer = 7000;
                break;
            case 4:
                signalTimer = 4000;
                break;
            case 7:
                position = 0;
                flags = 0;
                steerTarget = lateral;
                break;
            default:
                break;
        }
        this.state = state;
    }

    public final boolean isActionIdle() {
        return lacksFlag(786432);
    }

    /**
     * Each time cooldown runs out, hitCount rises and 300 is added back until hitCount reaches 4.
     * Starting from 300 and 0, it expires four times; after the fourth, cooldown stays at or below
     * 0 and tick stops calling this.
     */
    public final void updateHitTimer(int dt) {
        cooldown -= dt;
        if (cooldown <= 0) {
            hitCount++;
            if (hitCount < 4) {
                cooldown += 300;
            }
        }
    }

    public final void onCrash() {
        setState((short) 6);
    }

    /**
     * Steering is refused while any of 0x4000, 0x20000 or 0x00400000 is set. It is also refused
     * for inactive actors, for modes 28, 32 and 33, in state 7, and for actors with bit 16 while
     * an action runs.
     */
    public final boolean canSteer() {
        return !hasFlag(0x00424000) && mode != -1
                && mode != 32 && mode != 28
                && mode != 33 && state != 7
                && (!hasFlag(16)
                || !hasFlag(0x00040000));
    }

    /**
     * The indicator spans laneValues[0] to laneValues[2]. Modes 1 and 3 share one colour and modes
     * 32 and 33 another. The player's range is updated but kept hidden, and every other mode,
     * including -1 after deactivate, only hides it.
     */
    public final void updateIndicator() {
        int[] laneValues = track.getLaneValues(trackIndex);
        int color = 0;
        if (mode == 1 || mode == 3) {
            indicator.visible = true;
            indicator.color = color = 16711680;
            indicator.setRange(laneValues[0], laneValues[2]);
        } else if (mode == 0) {
            indicator.visible = false;
            indicator.setRange(laneValues[0], laneValues[2]);
        } else if (mode == 32) {
            indicator.setRange(laneValues[0], laneValues[2]);
            indicator.visible = true;
            indicator.color = color = 13369599;
        } else if (mode == 33) {
            indicator.setRange(laneValues[0], laneValues[2]);
            indicator.visible = true;
            indicator.color = color = 13369599;
        } else {
            indicator.visible = false;
        }
    }

    /**
     * Uses this actor's track with the other actor's lane index.
     */
    public final int distanceTo(Actor other) {
        return track.distance(trackIndex, other.trackIndex);
    }

    public final int getTrackPosition() {
        return track.segmentAt(trackIndex);
    }

    public final int getTrackLength() {
        return track.segmentLength(getTrackPosition());
    }

    /**
     * A result of 0 makes computeOffset return position unchanged and sends updateSpeed into its
     * random wander.
     */
    public final int getTurnDirection() {
        int trackPosition = track.segmentAt(trackIndex);
        return track.segmentCurve(trackPosition);
    }

    public final int getTrackOffset() {
        return track.lanePosition(trackIndex);
    }

    public final void setTrack(int trackValue) {
        track.setLaneValue(trackIndex, trackValue);
    }

    /**
     * True when the two directions differ.
     */
    public static final boolean facingEachOther(Actor first, Actor second) {
        return first.direction != second.direction;
    }

    public int index;
    public RaceScreen world;
    /**
     * The actor this one measures heading and offsets against: the world's player car, or itself
     * for the player.
     */
    public Actor target;
    /**
     * -1 is inactive, 0 the player, 1 runs updateCruise and 3 runs updateSpeed; other modes get no
     * per-mode controller in tick.
     */
    public int mode;
    /**
     * Bits used here: 1 physics, 2 zone freeze, 4 press counting, 8 active, 16 removal at action
     * end, 64 visible, 128 steering, 256 warm-up, 512 accelerate, 1024 brake, 2048 and 4096
     * lateral bands, 8192 boost, 16384 stall, 32768 rivals, 0x00020000 phase start, 0x00040000
     * action, 0x00080000 drift.
     */
    public int flags;
    /**
     * Values 2 to 7 appear here, and setState runs their side effects, so changes go through it.
     */
    public short state;
    public int elapsed;
    public int stallTimer;
    public int accelTimer;
    public int countdown;
    public int speedValue;
    public int lateralTimer;
    public Animator path;
    public int slot;
    public int carWidth;
    public int carLength;
    public int spinTimer;
    public Track track;
    public int trackIndex;
    /**
     * The forward rate that updateMotion raises and lowers and that computeOffset turns into
     * movement along the track.
     */
    public int position;
    public int targetSpeed;
    public int gearLimit;
    public int maxSpeed;
    public int accelRate;
    /**
     * -1 while not braking; see updateMotion.
     */
    public int brakeRate;
    public int brakeAmount;
    public int boostTime;
    public int speedScale;
    /**
     * 0 or 1; 1 reverses track movement and every lateral shift from actions and drift.
     */
    public int direction;
    public int lateralOffset;
    /**
     * Sideways offset, normally kept within ±91749.
     */
    public int lateral;
    public int steerTarget;
    public int steerVelocity;
    public int steerRate;
    public int lateralVelocity;
    public int lateralMin;
    public int lateralMax;
    public int prevLateral;
    public int randomSteer;
    /**
     * Index of the current zone into the three zone arrays.
     */
    public int laneIndex;
    public int laneCount;
    public int laneLimitLow;
    public int laneLimitHigh;
    public int holdTimer;
    public int airTime;
    public int startTime;
    public int stepCount;
    public int maxGear;
    /**
     * The target's distanceTo this actor, refreshed at the start of each tick; 0 for the player.
     */
    public int relSpeed;
    /**
     * A value of -1 parks the countdown in tick.
     */
    public int signalTimer;
    public int speedFactor;
    public int warmupTimer;
    public int countdownTimer;
    /**
     * 0 means no side is chosen, 1 pass below the rival and 2 pass above it, as laneTarget reads
     * it.
     */
    public int sideState;
    public int hitCount;
    public int cooldown;
    public int pressCount;
    public int maxPresses;
    public int pressTimer;
    /**
     * Index into phaseTable, or -1 when no action runs.
     */
    public int actionType;
    public int angle;
    public int turnOffset;
    public int slideAngle;
    /**
     * Elapsed time in the running action or drift, counted in dt shifted by 6.
     */
    public int actionTime;
    public int brakeForce;
    public int actionArg1;
    public int actionArg2;
    /**
     * 0 mirrors the action's pose and drift.
     */
    public int actionArg0;
    public int extraOffset;
    public int laneShift;
    public int tiltTarget;
    public int tilt;
    public int[] zoneTimes;
    public int[] zoneDistances;
    public int[] zoneLimits;
    public Actor leftRival;
    public Actor rightRival;
    public Actor lastRival;

    public short relAngle;
    public Indicator indicator = new Indicator();

    // recomputed in recomputeSpeedTables whenever the speed factor changes
    public int gripSlow;
    public int gripFast;
    public int reverseTurn;
    public int reverseHigh;
    public int brakeCurveLow;
    public int brakeCurveHigh;
    public int reverseLimit;
    public int reverseLimitHigh;
    public int steerDampLow;
    public int steerDampHigh;
    public int gearShift;
    public int steerRateHigh;
    public int slideLow;
    public int slideHigh;
    public int turnScale;
    public int boostCooldown;
    public int boostDelay;

    /**
     * Indexed by the absolute curve value in computeOffset.
     */
    public static final int[] bonusSteps = {2621, 5242, 7864, 9830}; // looks like it's [0.04, 0.08, 0.12, 0.15].
    // six values per phase: duration, turn offset, angle, slide angle, lateral drift, spare
    public static final int[][] phaseTable = {
            {
                    9096,
                    0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0, -4000, 0, 0, 0,
                    9000, 0, 0, 4000, 0, 0,
                    10000, 0, 0, 0, 0, 0
            },
            {
                    9096,
                    0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0,
                    9000, 0, -14000, 0, 0, 0, 9000, 0, 0, 8000, 0, 0,
                    10000, 0, 0, 0, 0, 0
            },
            {
                    10096,
                    0, -38000, -10000, -100000, 0,
                    10096, 0, -38000, 0, -100000, 0, 15192, 0, -2000, 0, 0, 0,
                    13768, 0, 40000, 10000, -50000, 0, 15768, 0, 48000, 10000, 0, 0,
                    12096, 0, 40000, 10000, 0, 0,
                    28000, 0, 0, -10000, 0, 0, 10000, 0, 0, 0, 0, 0
            },
            {65536, 0, 0, 0, 0, 0},
            {65536, 0, 0, 0, 0, 0},
            {4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0,
                    5000, 0, -70000, 0, -70000, 0, 14096, 0, -100000, 0, -40000, 0,
                    5000, 0, -100000, 0, -30000, 0, 50000, 0, -100000, 0, -20000, 0},
            {5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0},
            {4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0,
                    14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 20000, 0, 0, 0, 0, 0},
            {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -30000, 0, -10000, 0,
                    5000, 0, -30000, 0, -10000, 0, 14096, 0, -30000, 0, -10000, 0,
                    5000, 0, -30000, 0, -10000, 0, 20000, 0, 0, 0, 0, 0},
            {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0,
                    5000, 0, -60000, 0, -10000, 0, 14096, 0, -60000, 0, -10000, 0,
                    5000, 0, -30000, 0, -10000, 0, 100000, 0, 0, 0, 0, 0},
            {
                    20000, 100000, -50000, 0, 0, 25000,
                    1000, 100000, -50000, 0, -20000, 25000,
                    20000, 100000, -50000, 0, -20000, 0
            },
            {131072, 0, 0, 0, 0, 0},
            {131072, 0, 0, 0, 0, 0},
    };
}
