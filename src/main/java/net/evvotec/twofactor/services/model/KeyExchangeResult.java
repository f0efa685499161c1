/*
 * Carries an AES key, point coordinates x and y, and encrypted test data; the full constructor
 * sets all four and getters only read them.
 */
package net.evvotec.twofactor.services.model;

public class KeyExchangeResult {

    /**
     * Transient, so serialization leaves the key out while the other three fields go along.
     */
    private transient String aesKey;
    private String x;
    private String y;
    private String encryptedTestData;

    public KeyExchangeResult() {
        super();
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getEncryptedTestData() {
        return encryptedTestData;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public KeyExchangeResult(String aesKey, String x, String y, String encryptedTestData) {
        this.aesKey = aesKey;
        this.x = x;
        this.y = y;
        this.encryptedTestData = encryptedTestData;
    }

}
