/*
 * Background request of type 5 that sends the user's chosen action and code for one notification
 * through TwoFactorClient, then wraps the outcome in a DataResponse. Success returns the action
 * with code 0. A RuntimeException whose message names an invalid notification_id maps to code 6.
 * Any other RuntimeException, or an IOException, maps to code 1.
 */
package app.requests;

import android.util.Log;

import model.NotificationAction;
import app.twofactor.Diagnostics;
import app.keyexchange.TwoFactorClient;

import java.io.IOException;

public class NotificationResponseTask extends RequestTask
{
    private static final String TAG = NotificationResponseTask.class.getSimpleName();
    private NotificationAction action;
    private String notificationId;
    private String code;

    public NotificationResponseTask(String id, String code, NotificationAction action)
    {
        notificationId = id;
        this.code = code;
        this.action = action;
    }

    @Override
    public int getType()
    {
        return 5;
    }

    @Override
    public Response doInBackground()
    {
        Diagnostics.traceWith(TAG, "execute() [try to send notification response by id]");
        try
        {
            // Responds to the notification identified by notificationId with the chosen action and
            // code.
            TwoFactorClient.getInstance().respondToNotification(notificationId, action, code);
            return new DataResponse(action);
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "Error sending push notification response", e);
            // The null check is needed because getMessage may return null. The text match is the
            // only way this code tells a rejected notification id apart from other failures.
            if (e.getMessage() != null && e.getMessage().contains("Invalid Request: notification_id")) {
                return new DataResponse(6, e.getMessage());
            }
            return new DataResponse(1, e.getMessage());
        }
        catch (IOException e)
        {
            return new DataResponse(1, e.getMessage());
        }
    }
}
