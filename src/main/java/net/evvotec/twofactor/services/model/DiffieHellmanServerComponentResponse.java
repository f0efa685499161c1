/*
 * Read-only holder for an exchange identifier and a server component; this class has no
 * constructor arguments or setters for them.
 */
package net.evvotec.twofactor.services.model;

public class DiffieHellmanServerComponentResponse {

    private String keyExchangeUuid;
    private String serverComponent;

    public String getKeyExchangeUuid() {
        return keyExchangeUuid;
    }

    public String getServerComponent() {
        return serverComponent;
    }

}
