/*
 * Read-only result holding a phone number and a registration-required flag, which is a Boolean and
 * can be null.
 */
package net.evvotec.twofactor.services.model;

public class PushNotificationResponse {

    private String phoneNumber;
    private Boolean registrationRequired;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getRegistrationRequired() {
        return registrationRequired;
    }

}
