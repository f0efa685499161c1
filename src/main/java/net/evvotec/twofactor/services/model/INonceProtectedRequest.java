/*
 * Contract for request bodies that expose a timestamp and take their nonce after creation.
 */
package net.evvotec.twofactor.services.model;

public interface INonceProtectedRequest {

    String getNonce();

    String getTimestamp();

    void setNonce(String nonce);

}
