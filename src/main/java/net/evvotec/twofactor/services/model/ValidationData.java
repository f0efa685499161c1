package net.evvotec.twofactor.services.model;

/**
 * The nonce and creation timestamp of a request, serialized inside its body, where the server
 * reads them to check the request's HMAC.
 */
public class ValidationData {

    private String nonce;
    private String timestamp = String.valueOf(System.currentTimeMillis());

    public String getNonce() {
        return nonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
