/*
 * Checks the app's crypto helpers end to end: AesCipher sealing and opening text and bytes and
 * computing an HMAC, KeyExchanger agreeing an ECDH key with a key pair made here for the other
 * side, and the hex and decimal point classes converting both ways. Each test builds its own
 * objects, so no state passes between them; the Robolectric device comes from AppTest.
 */
package app.twofactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;

import org.junit.Test;

import app.keyexchange.KeyExchanger;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.services.model.EllipticPoint;
import net.evvotec.twofactor.services.model.HexPoint;
import net.evvotec.twofactor.services.model.KeyExchangeResult;

public class CryptoTest extends AppTest {

    /**
     * 64 hex digits, so a 32-byte key, used by the byte round trip to both seal and open.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";

    @Test
    public void dataRoundTripsUnderTheSharedKeysAndTamperingIsCaught() {
        AesCipher cipher = new AesCipher();
        String sealed = cipher.encryptData("hello");
        assertEquals("hello", cipher.decryptData(sealed));
        byte[] bytes = Base64.decode(sealed, Base64.NO_WRAP);
        // Flipping the lowest bit of the last decoded byte changes the sealed data by one bit,
        // which opening must notice rather than return altered text.
        bytes[bytes.length - 1] ^= 1;
        RuntimeException e = assertThrows(RuntimeException.class, () -> cipher.decryptData(Base64.encodeToString(bytes, Base64.NO_WRAP)));
        // The cause of the cause has to mention tampering, so the failure is checked two wrappings
        // deep inside what decryptData throws.
        assertTrue(e.getCause().getCause().getMessage().contains("tampered"));
    }

    @Test
    public void bytesRoundTripUnderAHexKey() {
        AesCipher cipher = new AesCipher();
        // Sealing and opening with the same hex key must give back the exact UTF-8 bytes.
        String sealed = cipher.encryptBytes("12345".getBytes(StandardCharsets.UTF_8), KEY);
        assertEquals("12345", new String(cipher.decryptBase64WithKey(sealed, KEY), StandardCharsets.UTF_8));
    }

    @Test
    public void hmacOfAKnownKeyAndText() {
        // RFC 4231, test case 2
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=", new AesCipher().hmacBase64("what do ya want for nothing?", "4a656665"));
    }

    @Test
    public void keyExchangeAgreesWithTheOtherSidesKeyPair() throws Exception {
        KeyExchanger exchanger = new KeyExchanger();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair theirs = generator.generateKeyPair();
        ECPublicKey theirPublic = (ECPublicKey) theirs.getPublic();
        HexPoint theirPoint = new HexPoint(theirPublic.getW().getAffineX(), theirPublic.getW().getAffineY());
        // The other side offers its public point as JSON with hex x and y, sealed with encryptData
        // as a peer's message would be.
        String offered = new AesCipher().encryptData("{\"x\":\"" + theirPoint.getX() + "\",\"y\":\"" + theirPoint.getY() + "\"}");

        // The result carries our public point in hex, the AES key the exchanger derived, and test
        // data sealed under that key.
        KeyExchangeResult result = exchanger.exchangeWithRetry(offered);

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
        agreement.init(theirs.getPrivate());
        // Our point is rebuilt from its hex coordinates on their curve parameters so the other
        // side can run ECDH itself.
        java.security.spec.ECPoint ours = new java.security.spec.ECPoint(new BigInteger(result.getX(), 16), new BigInteger(result.getY(), 16));
        agreement.doPhase(KeyFactory.getInstance("EC", "SC").generatePublic(new ECPublicKeySpec(ours, theirPublic.getParams())), true);
        // The secret's bytes are read as a positive number and written as 64 zero-padded hex
        // digits, so a secret starting with a zero byte keeps its leading 00; the assertion then
        // needs deriveKeyHex of that text to equal the key the exchanger returned.
        String secret = String.format("%064x", new BigInteger(1, agreement.generateSecret()));
        assertEquals(exchanger.deriveKeyHex(secret), result.getAesKey());
        // Opening the test data with the derived key must give only decimal digits.
        assertTrue(new String(new AesCipher().decryptBase64WithKey(result.getEncryptedTestData(), result.getAesKey()), StandardCharsets.UTF_8).matches("\\d+"));
    }

    @Test
    public void hexAndDecimalPointsConvert() {
        // Hex ff and 10 become 255 and 16; converting back gives lower-case hex without padding.
        EllipticPoint point = new EllipticPoint(new HexPoint("ff", "10"));
        assertEquals(BigInteger.valueOf(255), point.getX());
        assertEquals(BigInteger.valueOf(16), point.getY());
        HexPoint back = new HexPoint(point);
        assertEquals("ff", back.getX());
        assertEquals("10", back.getY());
    }
}
