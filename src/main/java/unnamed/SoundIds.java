package unnamed;

/** Resource id of each sound index, or -1 where there is none. */
public interface SoundIds {
    /**
     * Indexes 0 to 3 have no sound; indexes 4 to 6 map to resources 250 to 252.
     */
    int[] ids = {-1, -1, -1, -1, 250, 251, 252};
}
