/*
 * Performs the device side of an elliptic-curve Diffie-Hellman exchange and turns the shared
 * secret into a symmetric key. exchangeWithRetry is the entry point. It calls exchangeKeys, which
 * decrypts and parses the peer's public point and generates a fresh key pair on the fixed curve
 * built in the static block. It then computes the shared secret, stretches it with PBKDF2 into a
 * key, and returns that key, our public point and a check value encrypted under the key. The
 * static block must run first, because every key lookup names the provider it registers.
 */
package app.keyexchange;

import com.google.gson.Gson;

import app.twofactor.AesCipher;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.evvotec.twofactor.services.model.EllipticPoint;
import net.evvotec.twofactor.services.model.HexPoint;
import net.evvotec.twofactor.services.model.KeyExchangeResult;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class KeyExchanger {

    private static final Gson jsonMapper = new Gson();

    /**
     * Built once in the static block. Every generated key pair, and every peer public key rebuilt
     * in computeSharedSecret, uses curveSpec, so a peer point has to lie on this same curve.
     */
    private static final EllipticCurve curve;
    private static final ECParameterSpec curveSpec;

    private AesCipher aesHelper = new AesCipher();

    static {
        // Prime of the field the curve is defined over; all curve parameters are parsed from
        // base-10 strings.
        BigInteger p = new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853951", 10);
        ECFieldFp fp = new ECFieldFp(p);

        BigInteger a = new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853948", 10);
        BigInteger b = new BigInteger("41058363725152142129326129780047268409114441015993725554835256314039467401291", 10);
        curve = new EllipticCurve(fp, a, b);

        BigInteger gx = new BigInteger("48439561293906451759052585252797914202762949526041747995844080717082404635286", 10);
        BigInteger gy = new BigInteger("36134250956749795798585127919587881956611106672985015071877198253568414405109", 10);
        ECPoint g = new ECPoint(gx, gy);
        BigInteger n = new BigInteger("115792089210356248762697446949407573529996955224135760342422259061068512044369", 10);
        // Base point g, order n and cofactor 1 go into the one spec that both generateKeyPair and
        // computeSharedSecret use.
        curveSpec = new ECParameterSpec(curve, g, n, 1);

        // Register Bouncy Castle as the first provider
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving two
     * lowercase digits per byte: 0x0a gives 266, "10a", then "0a"; the byte -1 gives 511, "1ff",
     * then "ff".
     */
    private String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte a : data) {
            sb.append(Integer.toString((a & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * A new SecureRandom and a new key pair are made on each call, so every exchange attempt uses
     * a fresh private key. The "SC" lookup needs the provider inserted by the static block.
     */
    private KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDH", "SC");
        kpg.initialize(curveSpec, new SecureRandom());

        return kpg.generateKeyPair();
    }

    /**
     * Exports the affine x and y of our key so they can be sent as hex. A key that is not an
     * ECPublicKey cannot give them, and the plain RuntimeException thrown then is not caught by
     * the retry loop.
     */
    private EllipticPoint toEllipticPoint(PublicKey publicKey) {
        if (publicKey instanceof ECPublicKey) {
            ECPublicKey ecPub = (ECPublicKey) publicKey;
            BigInteger x = ecPub.getW().getAffineX();
            BigInteger y = ecPub.getW().getAffineY();
            return new EllipticPoint(x, y);
        } else {
            // Bouncy Castle MUST be installed and setup correctly
            throw new RuntimeException("Cannot get a point on our curve without using Bouncy Castle which is not setup correctly");
        }
    }


    /**
     * Rebuilds the peer's public key from its x and y on curveSpec, then runs a single-phase
     * agreement with our private key. It returns the secret as lowercase hex, and that hex text,
     * not the raw bytes, is what deriveKeyHex uses as its password.
     */
    private String computeSharedSecret(EllipticPoint theirPoint, PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        ECPoint w = new ECPoint(theirPoint.getX(), theirPoint.getY());
        KeyFactory kf = KeyFactory.getInstance("ECDH", "SC");
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(w, curveSpec);
        PublicKey theirPublicKey = kf.generatePublic(pubKeySpec);


        KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SC");
        ka.init(privateKey);
        ka.doPhase(theirPublicKey, true);
        byte[] sharedSecret = ka.generateSecret();

        return toHex(sharedSecret);


    }

    /**
     * Order matters here. The peer point is decrypted with aesHelper and read as HexPoint JSON
     * before our key pair exists, and the derived key hex must exist before the check value can be
     * encrypted under it.
     */
    private KeyExchangeResult exchangeKeys(String theirPublicHex) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        try {
            String theirPublicString = aesHelper.decryptData(theirPublicHex);
            HexPoint theirHexPoint = jsonMapper.fromJson(theirPublicString, HexPoint.class);
            EllipticPoint theirPoint = new EllipticPoint(theirHexPoint);
            KeyPair kp = generateKeyPair();

            String sharedSecret = computeSharedSecret(theirPoint, kp.getPrivate());
            EllipticPoint ourPoint = toEllipticPoint(kp.getPublic());
            HexPoint ourHexPoint = new HexPoint(ourPoint);

            String ourPublicKeyXHex = ourHexPoint.getX();
            String ourPublicKeyYHex = ourHexPoint.getY();

            String validationHex = deriveKeyHex(sharedSecret);

            // The current time in milliseconds is written as decimal digits, so a value like
            // 1234567890123 becomes 13 ASCII bytes, and this is what gets encrypted as the check
            // value.
            byte[] randomBytes = (String.valueOf(System.currentTimeMillis())).getBytes("UTF-8");

            String secureRandomHex = aesHelper.encryptBytes(randomBytes, validationHex);

            // The derived key hex is passed first, then our x and y hex, then the encrypted check
            // value.
            return new KeyExchangeResult(validationHex, ourPublicKeyXHex, ourPublicKeyYHex, secureRandomHex);
        } catch (UnsupportedEncodingException e) {
            // This should really never be the case. Java is supposed to implement it, Android uses it,
            // JavaDocs say it'll always be supported.
            throw new RuntimeException(e);
        }

    }


    /**
     * Makes at most 100 attempts, because retry is compared before it is incremented, so the test
     * passes for 0 through 99. Only a SecurityException leads to another attempt, and the loop
     * stops as soon as one result is built.
     */
    public KeyExchangeResult exchangeWithRetry(String theirPublicHex) {
        KeyExchangeResult keyExchangeResult = null;
        int retry = 0;
        while (keyExchangeResult == null && retry++ < 100) {
            try {
                keyExchangeResult = exchangeKeys(theirPublicHex);
            } catch (SecurityException se) {
                // Squelch it and try again
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | InvalidKeySpecException | IllegalStateException cause) {
                // Because this SecurityException is thrown inside a catch block, the retry branch
                // above cannot catch it, so these checked failures end the method at once.
                throw new SecurityException("Error in Diffie-Hellman process", cause);
            }
        }
        if (keyExchangeResult == null) {
            // Reached only when all 100 attempts ended in a SecurityException; the message
            // includes the raw input.
            throw new SecurityException("Diffie hellman calculation failed more than 100 times for [" + theirPublicHex + "]");
        }
        return keyExchangeResult;
    }


    /**
     * Returns 64 lowercase hex characters, two for each of the 32 bytes from deriveKey.
     */
    public String deriveKeyHex(String ecdhSecretHexPair) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return toHex(deriveKey(ecdhSecretHexPair));
    }

    public byte[] deriveKey(String ecdhSecretHexPair) throws NoSuchAlgorithmException, InvalidKeySpecException {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 with HMAC-SHA1 runs 1000 iterations with a fixed salt and asks for 256 bits,
        // which is 32 bytes. The same input string therefore always gives the same key bytes.
        PBEKeySpec keySpec = new PBEKeySpec(ecdhSecretHexPair.toCharArray(), "saasid_salt".getBytes(), 1000, 256);
        SecretKey secretKey = factory.generateSecret(keySpec);
        // Wrapping the bytes in an AES SecretKeySpec and reading them back with getEncoded yields
        // the same 32 key bytes.
        return new SecretKeySpec(secretKey.getEncoded(), "AES").getEncoded();
    }


}
