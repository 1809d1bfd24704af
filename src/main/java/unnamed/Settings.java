/*
 * Supplies fixed configuration answers through static methods. Each method returns a constant and
 * takes no input or state, so every switch, limit and count here reads the same on every call.
 */
package unnamed;

public final class Settings {
    public static final boolean isFlagOff() {
        return false;
    }

    public static final boolean isFlagOn() {
        return true;
    }

    public static final boolean isLocked() {
        return false;
    }

    public static final boolean isHidden() {
        return false;
    }

    public static final boolean isVisible() {
        return true;
    }

    public static final int getBaseIndex() {
        return 0;
    }

    public static final int getMaxLevel() {
        return 7;
    }

    public static final byte getMinStep() {
        return 6;
    }

    public static final byte getMaxStep() {
        return 8;
    }

    public static final boolean isDebug() {
        return false;
    }

    public static final int getMaxSounds() {
        return 8;
    }
}
