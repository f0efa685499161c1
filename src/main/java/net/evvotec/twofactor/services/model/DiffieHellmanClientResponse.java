/*
 * Request body that returns the client's key exchange result for one exchange identifier; the
 * basic nonce base class supplies nonce and timestamp.
 */
package net.evvotec.twofactor.services.model;

public class DiffieHellmanClientResponse extends BasicNonceProtectedRequest {

    /**
     * Final and initialized to true, so it is always true.
     */
    private final Boolean hexMode = true;
    private final String keyExchangeUuid;
    private final String keyExchangeResult;

    public DiffieHellmanClientResponse(String keyExchangeUuid, String keyExchangeResult) {
        super();
        this.keyExchangeUuid = keyExchangeUuid;
        this.keyExchangeResult = keyExchangeResult;
    }

}
