/*
 * Pairs a client key, given to the constructor, with a server code that can only be read.
 */
package net.evvotec.twofactor.services.model;

public class Nonce {

    private String serverCode;
    private String clientKey;

    public Nonce() {
        super();
    }

    public String getServerCode() {
        return serverCode;
    }

    public Nonce(String clientKey) {
        this.clientKey = clientKey;
    }

}
