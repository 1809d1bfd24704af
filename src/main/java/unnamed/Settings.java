package unnamed;

public final class Settings {
    /**
     * Each accessor returns a fixed constant, so every check on these values takes the same branch
     * wherever it is read. Changing one value changes all callers.
     */
    public static final boolean isFlagOff() {
        return false;
    } /* isFlagOff(). */

    public static final boolean isFlagOn() {
        return true;
    } /* isFlagOn(). */

    public static final boolean isLocked() {
        return false;
    } /* isLocked(). */

    public static final boolean isHidden() {
        return false;
    } /* isHidden(). */

    public static final boolean isVisible() {
        return true;
    } /* isVisible(). */

    public static final int getBaseIndex() {
        return 0;
    } /* getBaseIndex(). */

    public static final int getMaxLevel() {
        return 7;
    } /* getMaxLevel(). */

    public static final byte getMinStep() {
        return 6;
    } /* getMinStep(). */

    public static final byte getMaxStep() {
        return 8;
    } /* getMaxStep(). */

    public static final boolean isDebug() {
        return false;
    } /* isDebug(). */

    public static final int getMaxSounds() {
        return 8;
    } /* getMaxSounds(). */
} /* class Settings. */
