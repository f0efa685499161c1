/*
 * Read-only holder for the TOTP seed returned after verification.
 */
package net.evvotec.twofactor.services.model;

public class RegistrationVerifyResponse {

    private String totpSeed;

    public String getTotpSeed() {
        return totpSeed;
    }

}
