package app.twofactor;

/**
 * What mode has the app launched in?
 */
public enum LaunchMode {
    /**
     * Exactly one of these modes applies to a given launch.
     */
    APPLICATION_LAUNCH_MODE_FIRST_LAUNCH,
    APPLICATION_LAUNCH_MODE_UNREGISTERED,
    APPLICATION_LAUNCH_MODE_REGISTERED
}
