/*
 * Base for requests that keep the nonce as a plain field, filled later through setNonce, and use
 * the creation time in milliseconds as the timestamp.
 */
package net.evvotec.twofactor.services.model;

public abstract class BasicNonceProtectedRequest implements INonceProtectedRequest {

    private String nonce;
    /**
     * Taken once when the object is built, and transient, so serialization skips it.
     */
    private transient String timestamp = String.valueOf(System.currentTimeMillis());

    public BasicNonceProtectedRequest() {
        super();
    }

    @Override
    public String getNonce() {
        return nonce;
    }

    @Override
    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

}
