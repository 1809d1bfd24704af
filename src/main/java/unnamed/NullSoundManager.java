package unnamed;

/** The device's sound back end. */
public final class NullSoundManager extends SoundManager {
}
