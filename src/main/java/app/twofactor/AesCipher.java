/*
 * Encrypts and decrypts data with AES in CBC mode with PKCS7 padding, in two layouts. The
 * authenticated layout is built by encryptWithIv and read by decryptBytes. It holds one IV-length
 * byte, the 16-byte IV, one MAC-length byte, the 32-byte HMAC-SHA256 over the IV then the
 * ciphertext, and then the ciphertext, all Base64-encoded, and its AES and MAC keys are Base64
 * strings. The hex-key layout is built by encryptBytes and read by decryptBase64WithKey, drops the
 * MAC fields and takes a hex AES key. Cipher, Mac and SecureRandom objects are kept per thread and
 * re-initialised on each call, and the default keys come from app string resources.
 */
package app.twofactor;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.evvotec.twofactor.AppManager;
import net.intermedia.verikey.R;

/**
 * AES/CBC encryption of data, authenticated with HMAC-SHA256.
 */
public class AesCipher {

    final private static String TAG = "AesCipher";

    /**
     * Cipher objects keep state between init and doFinal, so each thread lazily gets its own
     * instance. A provider that lacks the transformation makes the first get on that thread throw
     * a RuntimeException.
     */
    private static ThreadLocal<Cipher> cipherHolder = new ThreadLocal<Cipher>() {
        @Override
        protected Cipher initialValue() {
            try {
                return Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (NoSuchPaddingException | NoSuchAlgorithmException ex) {
                throw new RuntimeException("Error creating Cipher", ex);
            }
        }
    };

    /**
     * Per-thread random source, used only by randomIv to fill fresh IVs.
     */
    private static ThreadLocal<SecureRandom> randomHolder = new ThreadLocal<SecureRandom>() {
        @Override
        protected SecureRandom initialValue() {
            try {
                return SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException("Error creating Cipher", ex);
            }
        }
    };

    /**
     * Per-thread HMAC-SHA256 engine shared by hmac and hmacBase64. Each caller runs init with its
     * own key before use, which replaces any earlier key and state.
     */
    private static ThreadLocal<Mac> macHolder = new ThreadLocal<Mac>() {
        @Override
        protected Mac initialValue() {
            try {
                return Mac.getInstance("HmacSHA256");
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException("Error creating Cipher", ex);
            }
        }
    };

    /**
     * Default keys are read from app string resources each time an instance is created, so
     * AppManager must already hold an app context. encryptData and decryptData use them, and the
     * methods that take keys as parameters ignore them.
     */
    private String aesKey = AppManager.getAppContext().getString(R.string.aes_key);
    private String macKey = AppManager.getAppContext().getString(R.string.mac_key);

    /**
     * Reads the hex-key layout: one length byte that must be 16, the IV, then everything left as
     * ciphertext. A bad hex key throws NumberFormatException, and input shorter than 17 bytes
     * throws BufferUnderflowException. Neither is a GeneralSecurityException, so both pass through
     * unwrapped.
     */
    private byte[] decryptWithHexKey(byte[] rawBytes, String key) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(rawBytes);
            // The length is read as a signed byte, and any value other than 16 is rejected before
            // it can size the IV array.
            byte ivLen = bb.get();
            if (ivLen != 16) {
                throw new RuntimeException("The Initialization Vector size is not as expected");
            }
            byte[] iv = new byte[ivLen];
            bb.get(iv);

            byte[] data = new byte[bb.remaining()];
            bb.get(data);

            byte[] decodedKey = hexToBytes(key);
            SecretKey secretKey = new SecretKeySpec(decodedKey, "AES");
            Cipher cipher = cipherHolder.get();
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException("Error decrypting data", ex);
        }
    }

    /**
     * Turns each pair of hex digits into one byte, so "0aff" gives {10, -1}, because 255 cast to
     * byte wraps to -1. A trailing odd digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    private byte[] hexToBytes(String hex) {
        int length = hex.length() / 2;
        byte[] array = new byte[length];
        for (int i = 0; i < array.length; i++) {
            String byteVal = hex.substring(i * 2, (i + 1) * 2);
            array[i] = (byte) Integer.parseInt(byteVal, 16);
        }
        return array;
    }

    /**
     * Computes HMAC-SHA256 over the IV followed by the ciphertext, with a Base64-encoded key. The
     * output is 32 bytes, which is the length decryptBytes demands.
     */
    private byte[] hmac(String key, byte[] iv, byte[] cipherText) throws InvalidKeyException {
        byte[] decodedKey = Base64.decode(key, Base64.NO_WRAP);
        SecretKey secretKey = new SecretKeySpec(decodedKey, "HmacSHA256");

        Mac mac = macHolder.get();
        mac.init(secretKey);
        mac.update(iv);
        mac.update(cipherText);
        return mac.doFinal();
    }

    /**
     * Decrypt Data using the stored AES and MAC keys
     */
    public String decryptData(String encryptedData) {
        if ((aesKey != null) && (macKey != null)) {
            return decryptWithKeys(encryptedData, aesKey, macKey);
        } else {
            throw new RuntimeException("AES and MAC keys have not been provided, either provide them directly as part of the decryptData call, or construct the class using a properties file");
        }
    }

    /**
     * Decrypt an encrypted data string using the provided keys.
     */
    public String decryptWithKeys(String encryptedData, String aesKey, String macKey) {
        try {
            // Undoes the Base64 wrapping applied by encryptWithIv, then decodes the plaintext as
            // UTF-8. A failure inside decryptBytes arrives here already wrapped, so the cause
            // chain holds two RuntimeExceptions.
            byte[] encryptedBytes = Base64.decode(encryptedData, Base64.NO_WRAP);
            byte[] decrypted = decryptBytes(encryptedBytes, aesKey, macKey);
            return new String(decrypted, "UTF8");
        } catch (Exception ex) {
            throw new RuntimeException("Error decrypting data", ex);
        }
    }

    /**
     * Decrypt an encrypted data byte[] using the provided keys.
     * No Base64 decoding is performed on the raw data
     */
    public byte[] decryptBytes(byte[] encryptedData, String aesKey, String macKey) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(encryptedData);
            byte ivLen = bb.get();
            if (ivLen != 16) {
                throw new RuntimeException("The Initialization Vector size is not as expected");
            }
            byte[] iv = new byte[ivLen];
            bb.get(iv);

            // HMAC-SHA256 yields 32 bytes, so any other stored length means the input does not
            // follow the authenticated layout.
            byte macLen = bb.get();
            if (macLen != 32) {
                throw new IllegalArgumentException("Invalid MAC length");
            }
            byte[] messageMac = new byte[macLen];
            bb.get(messageMac);

            // Whatever follows the 50 header bytes (1+16+1+32) is ciphertext.
            byte[] ciphertext = new byte[bb.remaining()];
            bb.get(ciphertext);

            // The MAC is checked before any decryption, so input whose IV or ciphertext differs
            // from what was signed is rejected without being decrypted.
            byte[] hmac = hmac(macKey, iv, ciphertext);
            if (!MessageDigest.isEqual(hmac, messageMac)) {
                throw new RuntimeException("The expected MAC is not the same as the one provided, this data has been tampered with");
            }

            SecretKey secretKey;
            Cipher cipher;
            cipher = cipherHolder.get();
            // This AES key is Base64, unlike the hex keys used by decryptWithHexKey and
            // encryptBytes. A decoded key of 16, 24 or 32 bytes selects AES-128, -192 or -256.
            byte[] decodedKey = Base64.decode(aesKey, Base64.NO_WRAP);
            secretKey = new SecretKeySpec(decodedKey, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return cipher.doFinal(ciphertext);
        } catch (Exception ex) {
            throw new RuntimeException("Error decrypting data", ex);
        }
    }

    /**
     * Base64-decodes the input and reads the hex-key layout, which reverses encryptBytes given the
     * same hex key.
     */
    public byte[] decryptBase64WithKey(String encryptedData, String aesKey) {
        byte[] decoded = Base64.decode(encryptedData, Base64.NO_WRAP);
        return decryptWithHexKey(decoded, aesKey);
    }

    /**
     * Encrypt an unencrypted data string using the static AES and MAC keys.
     */
    public String encryptData(String unencryptedData) {
        if ((aesKey != null) && (macKey != null)) {
            return encryptWithKeys(unencryptedData, aesKey, macKey);
        } else {
            throw new RuntimeException("AES and MAC keys have not been provided, either provide them directly as part of the encryptData call, or construct the class using a properties file");
        }
    }

    /**
     * Encrypt an unencrypted data string using the provided AES and Mac keys.
     */
    public String encryptWithKeys(String unencryptedData, String aesKey, String macKey) {
        // A fresh random IV on each call means encrypting the same text twice gives different
        // output.
        byte[] iv = randomIv();
        return encryptWithIv(unencryptedData, aesKey, macKey, iv);
    }

    /**
     * Encrypt the specified data with the specified AES and Mac keys using the provided iv
     * @param unencryptedData The data to encrypt, encoded as UTF-8
     * @return A base64 encoded string containing the data
     */
    public String encryptWithIv(String unencryptedData, String aesKey, String macKey, byte[] iv) {
        // With the same key, IV and text the result is always identical, because nothing else
        // random enters.
        try {
            byte[] decodedKey = Base64.decode(aesKey, Base64.NO_WRAP);
            SecretKey secretKey = new SecretKeySpec(decodedKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher;
            cipher = cipherHolder.get();
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] unEncrypted = unencryptedData.getBytes("UTF8");
            byte[] cipherText = cipher.doFinal(unEncrypted);

            byte[] mac = hmac(macKey, iv, cipherText);

            // For example, 5 bytes of UTF-8 text pad to one 16-byte block, so the buffer is
            // 1+16+1+32+16 = 66 bytes and the Base64 string is 88 characters.
            ByteBuffer bb = ByteBuffer.allocate(1 + iv.length + 1 + mac.length + cipherText.length);
            bb.put((byte)iv.length);
            bb.put(iv);
            bb.put((byte)mac.length);
            bb.put(mac);
            bb.put(cipherText);

            return Base64.encodeToString(bb.array(), Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new RuntimeException("Error encrypting data", ex);
        }
    }

    /**
     * Encrypts raw bytes with a hex AES key and a fresh IV into the MAC-less layout, which
     * decryptBase64WithKey reads back. Only GeneralSecurityException is caught, so a bad hex key
     * surfaces as NumberFormatException.
     */
    public String encryptBytes(byte[] unencryptedData, String key) {
        try {
            byte[] iv = randomIv();
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = cipherHolder.get();
            SecretKey secretKey = new SecretKeySpec(hexToBytes(key), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] cipherText = cipher.doFinal(unencryptedData);
            ByteBuffer bb = ByteBuffer.allocate(1 + iv.length + cipherText.length);
            bb.put((byte)iv.length);
            bb.put(iv);
            bb.put(cipherText);

            return Base64.encodeToString(bb.array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException("Error encrypting data", ex);
        }
    }

    /**
     * Generate a base64 encoded hash of the provided data.
     */
    public String hmacBase64(String data, String hexKey) {
        // Signs the UTF-8 bytes of data with HMAC-SHA256 under a hex key. The 32-byte result
        // always Base64-encodes to 44 characters.
        byte[] keyBytes = hexToBytes(hexKey);
        SecretKey signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");

        try {
            Mac mac = macHolder.get();
            mac.init(signingKey);

            byte[] macData = mac.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(macData, Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to generate hash of data.", ex);
            throw new RuntimeException("Unable to generate hash of data [" + data + "].", ex);
        }
    }

    public byte[] randomIv() {
        // 16 bytes is the AES block size, which CBC needs for the IV and which both decrypt paths
        // check for.
        byte[] iv = new byte[16];
        SecureRandom random = randomHolder.get();
        random.nextBytes(iv);
        return iv;
    }

}
