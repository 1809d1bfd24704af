package unnamed;

/** Marker type of the game objects that share this role. */
public interface TextSource {
}
