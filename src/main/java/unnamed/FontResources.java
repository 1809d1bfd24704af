package unnamed;

/** Resource ids of the five fonts: the character map and the style bytes of each. */
public interface FontResources {
    /**
     * All five share char map 180; only the style bytes differ, index by index.
     */
    int[] charIds = {180, 180, 180, 180, 180};
    int[] byteIds = {181, 182, 183, 184, 185};
}
