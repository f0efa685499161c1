/*
 * Nonce-protected request body carrying one push notification token, fixed at construction and
 * never exposed by a getter.
 */
package net.evvotec.twofactor.services.model;

public class ApplicationPushNotificationRequest extends NonceProtectedRequest {

    private final String pushNotificationToken;

    public ApplicationPushNotificationRequest(String pushNotificationToken) {
        super();
        this.pushNotificationToken = pushNotificationToken;
    }

}
