/*
 * Nonce-protected request naming an app; hexMode starts as true and nothing here changes it.
 */
package net.evvotec.twofactor.services.model;

public class DiffieHellmanServerComponentRequest extends BasicNonceProtectedRequest {

    private Boolean hexMode = true;
    private String appName;

    public DiffieHellmanServerComponentRequest(String appName) {
        super();
        this.appName = appName;
    }

}
