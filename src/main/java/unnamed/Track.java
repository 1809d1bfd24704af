package unnamed;

/** The road of a race: its segments and the lanes that the cars drive along it. */
public final class Track {
    public int laneLength;

    public final int addLane() { return 0; }
    public final int lanePosition(int lane) { return 0; }
    public final void moveLane(int lane, int distance) { }
    public final void setLaneValue(int lane, int value) { }
    public final int[] getLaneValues(int lane) { return new int[3]; }
    public final int distance(int lane, int other) { return 0; }
    public final int segmentAt(int lane) { return 0; }
    public final int segmentCurve(int segment) { return 0; }
    public final int segmentLength(int segment) { return 0; }
}
