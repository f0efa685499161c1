/*
 * Background request of type 7 that sends the current Firebase messaging token to the server, but
 * only when the device is registered and the token differs from the one stored in AppPreferences.
 * It returns code 0 whenever nothing throws, including when it skips the update, and code 1 with
 * the exception message on any exception.
 */
package app.requests;

import android.text.TextUtils;

import analytics.AnalyticsTracker;
import app.keyexchange.TwoFactorClient;
import app.twofactor.AppPreferences;

public class PushTokenSyncTask extends RequestTask {
    private final String pushToken;
    public PushTokenSyncTask()
    {
        this(null);
    }
    public PushTokenSyncTask(final String pushToken)
    {
        this.pushToken = pushToken;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public Response doInBackground()
    {
        try {
            if ( TwoFactorClient.getInstance() != null && TwoFactorClient.getInstance().isRegistered() ) {
                String token = pushToken;
                // With the no-argument constructor the token is null, so it is read from
                // AnalyticsTracker instead.
                if (token == null) {
                    token = AnalyticsTracker.getFcmToken();
                }
                if ( token != null && token.length() > 0 &&
                     !TextUtils.equals(token, AppPreferences.getGcmToken()) ) {
                    TwoFactorClient.getInstance().updateFirebaseToken(token);
                    // The token is stored only after the server update returns, so a failed update
                    // keeps the old value and a later sync tries again.
                    AppPreferences.setGcmToken(token);
                }
            }
            return new Response(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new Response(1, e.getMessage());
        }
    }
}
