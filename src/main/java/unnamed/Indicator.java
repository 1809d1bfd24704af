package unnamed;

/** The marker drawn beside a car: its colour and the stretch of road it covers. */
public final class Indicator {
    public boolean visible;
    public int color;
    /**
     * Road positions; RaceScreen draws the marker from the row of to down to the row of from.
     */
    public int from;
    public int to;

    public final void setRange(int from, int to) {
        this.from = from;
        this.to = to;
    }
}
