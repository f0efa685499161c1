/*
 * Static getters and setters for app settings kept in one private SharedPreferences file, whose
 * name comes from a string resource. Reads give fixed defaults when a key is missing. Writes go
 * through putValue, which picks the typed editor method from the value's runtime class and saves
 * with apply().
 */
package app.twofactor;

import android.content.Context;
import android.content.SharedPreferences;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.AppManager;

public class AppPreferences {

    /**
     * Read once when the class is initialised, so AppManager must already have its context before
     * this class is first used.
     */
    private static final String preferencesName = AppManager.getAppContext().getString(R.string.shared_preferences_name);

    public static LaunchMode getLaunchMode() {
        String name = getPreferences().getString("app_launch_mode",
                LaunchMode.APPLICATION_LAUNCH_MODE_FIRST_LAUNCH.name());
        // valueOf throws IllegalArgumentException if the stored name matches no LaunchMode
        // constant; a missing key gives the first-launch mode.
        return LaunchMode.valueOf(name);
    }

    public static String getCountryIsoCode() {
        return getPreferences().getString("country_iso_code_preference", "");
    }

    public static String getGcmToken() {
        // Unlike the other string getters, a missing token gives null rather than "".
        return getPreferences().getString("app_gcm_token", null);
    }

    public static String getPhoneNumber() {
        return getPreferences().getString("phone_number_preference", "");
    }

    public static int getRegistrationVersion() {
        return getPreferences().getInt("app_registration_version", 0);
    }

    private static SharedPreferences getPreferences() {
        return AppManager.getAppContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static boolean isSoftTokenConfigured() {
        return getPreferences().getBoolean("soft_token_configured", false);
    }

    public static void setLaunchMode(LaunchMode mode) {
        putValue("app_launch_mode", mode.name());
    }

    public static void setCountryIsoCode(String isoCode) {
        putValue("country_iso_code_preference", isoCode);
    }

    public static void setGcmToken(String token) {
        putValue("app_gcm_token", token);
    }

    public static void setPhoneNumber(String number) {
        putValue("phone_number_preference", number);
    }

    /**
     * value.getClass() needs a non-null value, so passing null (e.g. setGcmToken(null)) throws
     * NullPointerException.
     */
    private static void putValue(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        Class<?> type = value.getClass();
        if (type.equals(Boolean.class)) {
            editor.putBoolean(key, (Boolean) value);
        } else if (type.equals(Float.class)) {
            editor.putFloat(key, (Float) value);
        } else if (type.equals(Integer.class)) {
            editor.putInt(key, (Integer) value);
        } else if (type.equals(Long.class)) {
            editor.putLong(key, (Long) value);
        } else if (type.equals(String.class)) {
            editor.putString(key, (String) value);
        } else {
            // Any other type is stored as its toString() text.
            editor.putString(key, value.toString());
        }
        // apply() updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    public static void setRegistrationVersion(int version) {
        // The int is boxed to Integer, so putValue stores it with putInt.
        putValue("app_registration_version", version);
    }

    public static void setSoftTokenConfigured(boolean configured) {
        putValue("soft_token_configured", configured);
    }
}
