/*
 * Holds an authentication code and a status; only the code has a getter.
 */
package net.evvotec.twofactor.services.model;

public class RegistrationResponse {

    private String authenticationCode;
    private String status;

    public String getAuthenticationCode() {
        return authenticationCode;
    }

}
