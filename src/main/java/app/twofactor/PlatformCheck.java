/*
 * Reports feature support when the stored registration version is 4 or higher.
 */
package app.twofactor;

public class PlatformCheck {

    public static boolean supportsFeature() {
        return AppPreferences.getRegistrationVersion() >= 4;
    }

}
