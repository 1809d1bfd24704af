package unnamed;

/**
 * The road of a race and the lanes on it. The road is a track shape (resource 144, read by
 * GameCanvas.loadCarStats): its lap length, the gap between cars on the grid, the grass and road
 * colours, and its segments: start, length, roadside colour and curve (-3..3, the sign is the
 * side it bends to, its size indexes Actor.bonusSteps). The road repeats lap after lap. A lane is
 * one car's distance driven (16.16 units); its values are the rear of the car, the segment it is
 * in and its front: the stretch of road the car covers.
 */
public final class Track {
    /** The stretch of road one car covers. */
    public static final int CAR_SPAN = 65536;

    /** A sprint's car stops at the end of its lane length (Actor, RaceScreen.blinkFlags 2). */
    public int laneLength;
    public int lapLength;
    public int gridGap;
    public int grass;
    public int road;
    public int[][] segments;
    public int laneCount;
    public int[][] lanes = new int[4][];

    public Track(int[] shape, int[][] segments, int laneLength) {
        lapLength = shape[0];
        gridGap = shape[1];
        grass = shape[2];
        road = shape[3];
        this.segments = segments;
        this.laneLength = laneLength;
    }

    public final int addLane() {
        if (laneCount == lanes.length) {
            // When full, the table doubles (4, 8, 16...) and keeps the existing lanes at their
            // indexes.
            int[][] grown = new int[laneCount << 1][];
            System.arraycopy(lanes, 0, grown, 0, laneCount);
            lanes = grown;
        }
        lanes[laneCount] = new int[3];
        // A new lane starts at distance 0, with its front CAR_SPAN ahead.
        setLaneValue(laneCount, 0);
        return laneCount++;
    }

    public final int lanePosition(int lane) {
        return lanes[lane][0];
    }

    public final void moveLane(int lane, int distance) {
        // The distance adds to the unwrapped position, so lanePosition keeps growing lap after
        // lap; only the segment wraps.
        setLaneValue(lane, lanes[lane][0] + distance);
    }

    public final void setLaneValue(int lane, int value) {
        int[] values = lanes[lane];
        values[0] = value;
        values[1] = segmentOf(value);
        // The front is one car span ahead: a rear of 131072 gives a front of 196608.
        values[2] = value + CAR_SPAN;
    }

    public final int[] getLaneValues(int lane) {
        return lanes[lane];
    }

    /** How far the car of lane other is ahead of the car of lane lane (negative: behind). */
    public final int distance(int lane, int other) {
        return lanes[other][0] - lanes[lane][0];
    }

    public final int segmentAt(int lane) {
        return lanes[lane][1];
    }

    /** The segment at a distance driven. */
    public final int segmentOf(int position) {
        // lapLength must not be 0. Java's % keeps the sign, so a negative distance is lifted into
        // 0..lapLength-1: -10 on a lap of 1000 gives 990.
        position %= lapLength;
        if (position < 0) {
            position += lapLength;
        }
        int segment = 0;
        // Segments must be sorted by start; the last one starting at or before the position wins,
        // and 0 when none past the first does.
        while (segment < segments.length - 1 && segments[segment + 1][0] <= position) {
            segment++;
        }
        return segment;
    }

    public final int segmentCurve(int segment) {
        return segments[segment][3];
    }

    public final int segmentLength(int segment) {
        return segments[segment][1];
    }
}
