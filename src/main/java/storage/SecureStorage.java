/*
 * Each value has its own key in one private preferences file. Getters return null for a key that
 * was never written, and the has and is checks treat null and "" alike as absent. Setters use
 * commit, so the value is on disk when they return, and the calling thread blocks until then.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The secured channel's saas id and secret key (hex), the FCM token and the TOTP seed, kept in the
 * app's private preferences.
 */
public class SecureStorage {

    private static final String PREFERENCES_NAME = "secure_storage";

    private final SharedPreferences preferences;

    public SecureStorage(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isSecured() {
        // Both the saas id and the secret key must be non-empty; either one alone does not count
        // as secured.
        return !TextUtils.isEmpty(getSaasId()) && hasSecretKey();
    }

    public void setSecureChannel(String saasId, String secretKey) {
        // Both values go in one edit, so they are written together.
        preferences.edit().putString("saas_id", saasId).putString("secret_key", secretKey).commit();
    }

    public String getSaasId() {
        return preferences.getString("saas_id", null);
    }

    public String getSecretKey() {
        return preferences.getString("secret_key", null);
    }

    public boolean hasSecretKey() {
        return !TextUtils.isEmpty(getSecretKey());
    }

    public String getFcmToken() {
        return preferences.getString("fcm_token", null);
    }

    public void setFcmToken(String token) {
        preferences.edit().putString("fcm_token", token).commit();
    }

    public String getTotpSeed() {
        return preferences.getString("totp_seed", null);
    }

    public void setTotpSeed(String seed) {
        preferences.edit().putString("totp_seed", seed).commit();
    }

    public boolean hasTotpSeed() {
        return !TextUtils.isEmpty(getTotpSeed());
    }
}
