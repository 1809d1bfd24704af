package unnamed;

/** Build constants. */
public final class Config {

    /** Steps of the sound loading progress: one per sound. */
    public static final int getStepCount() {
        // One step per id, so adding a sound to SoundIds lengthens the progress.
        return SoundIds.ids.length;
    }
}
