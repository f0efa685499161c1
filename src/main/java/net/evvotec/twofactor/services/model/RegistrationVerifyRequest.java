/*
 * Confirms a registration by sending the application id, the authentication code and nested app
 * and device details, with the push token and validation data coming from
 * ApplicationPushNotificationRequest.
 */
package net.evvotec.twofactor.services.model;

public class RegistrationVerifyRequest extends ApplicationPushNotificationRequest {

    private final String applicationUuid;
    private final String authenticationCode;
    private final ApplicationDetails applicationDetails;
    private final DeviceDetails deviceDetails;

    public RegistrationVerifyRequest(String applicationUuid, String authenticationCode,
            String pushNotificationToken, ApplicationDetails applicationDetails, DeviceDetails deviceDetails) {
        // The push token goes to the parent, whose NonceProtectedRequest base also creates the
        // nonce holder.
        super(pushNotificationToken);
        this.applicationUuid = applicationUuid;
        this.authenticationCode = authenticationCode;
        this.applicationDetails = applicationDetails;
        this.deviceDetails = deviceDetails;
    }

}
