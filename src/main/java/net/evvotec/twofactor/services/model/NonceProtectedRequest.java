/*
 * Base for requests that keep nonce and timestamp inside a nested ValidationData object and
 * delegate each INonceProtectedRequest method to it.
 */
package net.evvotec.twofactor.services.model;

public abstract class NonceProtectedRequest implements INonceProtectedRequest {

    /**
     * Created with the object, so the delegating methods never meet a null holder.
     */
    private ValidationData validationData = new ValidationData();

    public NonceProtectedRequest() {
        super();
    }

    @Override
    public String getNonce() {
        return validationData.getNonce();
    }

    @Override
    public String getTimestamp() {
        return validationData.getTimestamp();
    }

    @Override
    public void setNonce(String nonce) {
        validationData.setNonce(nonce);
    }

}
