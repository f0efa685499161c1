/*
 * Nonce-protected request carrying one push notification id, set only by the constructor.
 */
package net.evvotec.twofactor.services.model;

public class PushNotificationRequest extends NonceProtectedRequest {

    private String pushNotificationId;

    public PushNotificationRequest(String pushNotificationId) {
        super();
        this.pushNotificationId = pushNotificationId;
    }

}
