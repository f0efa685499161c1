/*
 * Background request of type 1 that registers a phone number with TwoFactorClient in manual mode,
 * attaching the Firebase messaging token when one can be read. Old credentials are cleared before
 * registering. A failure to read the token is only logged, and registration then goes ahead
 * without a push id. Any Throwable raised during registration becomes code 1.
 */
package app.requests;

import android.text.TextUtils;
import android.util.Log;

import net.evvotec.twofactor.services.model.RegistrationMode;

import analytics.AnalyticsTracker;
import app.keyexchange.TwoFactorClient;
import app.twofactor.AppPreferences;
import app.twofactor.Diagnostics;

public class RegisterDeviceTask extends RequestTask {
    private static final String TAG = RegisterDeviceTask.class.getSimpleName();

    private String countryCode;
    private String phoneNumber;
    /**
     * Starts empty. If getFcmToken throws or returns null, TextUtils.isEmpty is true and
     * registration takes the null-token branch.
     */
    private String devicePushId = "";
    public RegisterDeviceTask(String countryCode, String phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public Response doInBackground()
    {
        Diagnostics.traceWith(TAG, "execute() [try to register on GCM and receive devicePushId]");

        try {
            devicePushId = AnalyticsTracker.getFcmToken();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try
        {
            TwoFactorClient.getInstance().clearCredentials();
            if (TextUtils.isEmpty(devicePushId)) {
                TwoFactorClient.getInstance().register(countryCode, phoneNumber, null, RegistrationMode.manual);
            } else {
                TwoFactorClient.getInstance().register(countryCode, phoneNumber, devicePushId, RegistrationMode.manual);
                // The token is saved only when it was sent, so PushTokenSyncTask later finds it
                // equal to the stored value and skips a redundant update.
                AppPreferences.setGcmToken(devicePushId);
            }
            return new Response(0);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Error registering phone", e);
            return new Response(1, e.getMessage());
        }
    }
}
