package unnamed;

/** Made once when GameCanvas loads; the system fonts and the jar's resources need no set-up. */
public final class Bootstrap {
}
