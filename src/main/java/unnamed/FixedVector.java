/*
 * Holds four 16.16 fixed-point values in one array; the three-value set and add change only the
 * first three and keep values[3].
 */
package unnamed;

/** Four 16.16 fixed-point values. */
public final class FixedVector {
    public final int[] values = new int[4];

    public final void set(int x, int y, int z, int w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    public final void set(int x, int y, int z) {
        set(x, y, z, values[3]);
    }

    public final void add(int x, int y, int z) {
        set(values[0] + x, values[1] + y, values[2] + z, values[3]);
    }

    public final void set(int[] source) {
        // Copies source.length values, so a source longer than four throws.
        System.arraycopy(source, 0, values, 0, source.length);
    }
}
