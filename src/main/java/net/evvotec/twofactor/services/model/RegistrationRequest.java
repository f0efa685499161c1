/*
 * Nonce-protected request that registers a phone number for an application, with a mode and a
 * locale.
 */
package net.evvotec.twofactor.services.model;

public class RegistrationRequest extends NonceProtectedRequest {

    private final String applicationUuid;
    private final String phoneNumber;
    private final RegistrationMode mode;
    private String locale;

    public RegistrationRequest(String applicationUuid, String phoneNumber, RegistrationMode mode, String locale) {
        super();
        this.applicationUuid = applicationUuid;

        this.phoneNumber = phoneNumber;
        this.mode = mode;
        // An empty locale becomes "en_US"; a null locale throws NullPointerException at equals.
        this.locale = locale.equals("") ? "en_US" : locale;
    }

}
