package unnamed;

/** The marker drawn over a car. */
public final class Indicator {
    public boolean visible;
    public int color;

    public final void setRange(int from, int to) { }
}
