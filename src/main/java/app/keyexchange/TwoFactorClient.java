/*
 * Pairs the app with a two-factor service and produces its one-time codes. Construction starts a
 * background thread that, while storage is not secured, runs a two-request key exchange through
 * KeyExchanger and stores the returned id and key. After that, register sends the phone number and
 * saves the push token, and verifyRegistration sends device details and saves the TOTP seed.
 * getTotpCode computes codes from that seed, and isRegistered reports whether a seed is stored.
 * All lasting state is kept in SecureStorage, and each step reads what the step before it wrote.
 */
package app.keyexchange;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.services.model.ApplicationDetails;
import net.evvotec.twofactor.services.model.ApplicationPushNotificationRequest;
import net.evvotec.twofactor.services.model.DeviceDetails;
import net.evvotec.twofactor.services.model.DiffieHellmanClientResponse;
import net.evvotec.twofactor.services.model.DiffieHellmanServerComponentRequest;
import net.evvotec.twofactor.services.model.DiffieHellmanServerComponentResponse;
import net.evvotec.twofactor.services.model.KeyExchangeResult;
import net.evvotec.twofactor.services.model.PushNotificationRequest;
import net.evvotec.twofactor.services.model.PushNotificationResponse;
import net.evvotec.twofactor.services.model.RegistrationMode;
import net.evvotec.twofactor.services.model.RegistrationRequest;
import net.evvotec.twofactor.services.model.RegistrationResponse;
import net.evvotec.twofactor.services.model.RegistrationVerifyRequest;
import net.evvotec.twofactor.services.model.RegistrationVerifyResponse;

import app.twofactor.ApiClient;
import app.twofactor.AesCipher;
import app.twofactor.ResultListener;

import storage.SecureStorage;

import analytics.AnalyticsTracker;

import model.NotificationAction;

import com.google.android.gms.security.ProviderInstaller;

import org.spongycastle.util.encoders.Hex;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class TwoFactorClient {

    private static final String logTag = "TwoFactorClient";

    /**
     * Created on the first getInstance call and shared by every later call.
     */
    private static TwoFactorClient instance;
    private Gson jsonMapper = new Gson();

    private SecureStorage secureStorage;

    private Context context;

    private ApiClient apiClient;

    private AesCipher aesHelper;

    private KeyExchanger keyExchanger;

    /**
     * The constructor returns before the channel is set up. Network work runs on the new thread,
     * and any exception that thread rethrows ends the thread instead of reaching the caller.
     */
    private TwoFactorClient(final Context context) {
        super();
        this.secureStorage = new SecureStorage(context);
        this.context = context;
        this.apiClient = new ApiClient(context, this.secureStorage);
        this.aesHelper = new AesCipher();
        this.keyExchanger = new KeyExchanger();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!secureStorage.isSecured()) {
                    try {
                        establishSecureChannel();
                    } catch (RuntimeException cause) {
                        // establishSecureChannel wraps an IOException in a RuntimeException, and
                        // SSLHandshakeException is an IOException. A failed TLS handshake
                        // therefore shows up here as the cause.
                        if (cause.getCause() != null && cause.getCause() instanceof SSLHandshakeException) {
                            try {
                                // The SSL Provider is probably out of date, lets try updating
                                ProviderInstaller.installIfNeeded(context);
                                // A failure on this second attempt is not caught again and ends
                                // the thread.
                                establishSecureChannel();
                            } catch (GooglePlayServicesRepairableException gps) {
                                // The SSL Provider could not be updated yet, let the user repair it
                                GoogleApiAvailability.getInstance().showErrorNotification(context, gps.getConnectionStatusCode());
                                // Then retry once more
                                establishSecureChannel();
                            } catch (GooglePlayServicesNotAvailableException gps) {
                                // No point in retrying, the SSL Provider cannot be updated
                                throw cause;
                            }
                        } else {
                            // Any other failure is rethrown unchanged, including the
                            // RuntimeException raised by the server-error listener.
                            throw cause;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * The first call builds the instance with the application context from AppManager, which also
     * starts the channel thread; later calls return that same object.
     */
    public static TwoFactorClient getInstance() {
        if (instance == null) {
            instance = new TwoFactorClient(AppManager.getAppContext());
        }
        return instance;
    }

    private void establishSecureChannel() {
        // The check is repeated here because the constructor's retry paths call this method more
        // than once. With storage already secured, every call does nothing.
        if (!secureStorage.isSecured()) {
            try {
                DiffieHellmanServerComponentRequest serverComponentRequest = new DiffieHellmanServerComponentRequest(context.getPackageName());
                // The first request sends the package name to /dh/servercomponent. Its response
                // carries the value that KeyExchanger decrypts as the server's point, plus the
                // exchange id needed in the second request.
                DiffieHellmanServerComponentResponse diffieHellmanServerComponentResponse = apiClient.request("POST",
                        "/dh/servercomponent",
                        serverComponentRequest,
                        DiffieHellmanServerComponentResponse.class,
                        null);

                // A SecurityException from the exchange is unchecked, so it passes the IOException
                // catch below and leaves this method as it is.
                KeyExchangeResult keyExchangeResult = keyExchanger.exchangeWithRetry(diffieHellmanServerComponentResponse.getServerComponent());

                String keyExchangeResultJson = jsonMapper.toJson(keyExchangeResult);

                // The whole result, including the derived key, is turned into JSON and encrypted
                // with aesHelper before it is sent.
                String keyExchangeResultEncryptedHex = aesHelper.encryptData(keyExchangeResultJson);

                DiffieHellmanClientResponse diffieHellmanClientResponse = new DiffieHellmanClientResponse(
                        diffieHellmanServerComponentResponse.getKeyExchangeUuid(),
                        keyExchangeResultEncryptedHex
                );

                // The second request sends the exchange id and the encrypted result to
                // /dh/clientcomponent, and the returned value is kept as the saas id. The listener
                // turns whatever code and body ApiClient reports into a RuntimeException carrying
                // the body.
                String saasId = apiClient.request("POST",
                        "/dh/clientcomponent",
                        diffieHellmanClientResponse,
                        null,
                        new ResultListener() {
                            @Override
                            public void onResult(int code, String responseBody) {
                                throw new RuntimeException("Error securing application [" + responseBody + "]");
                            }
                        });

                // Nothing is stored until both requests and the exchange succeed, so a failure
                // anywhere above leaves isSecured false.
                secureStorage.setSecureChannel(saasId, keyExchangeResult.getAesKey());
            } catch (IOException ioe) {
                Log.e(logTag, "Error securing application", ioe);
                // The IOException is logged and then wrapped, so the constructor's thread can
                // inspect its cause.
                throw new RuntimeException(ioe);
            }

        }
    }


    /**
     * Clears only the push token and the TOTP seed; the saas id and channel key set by
     * establishSecureChannel are left as they are.
     */
    public void clearCredentials() {
        this.secureStorage.setFcmToken(null);
        this.secureStorage.setTotpSeed(null);
    }

    public Integer getTotpCode() {
        if (this.secureStorage.hasTotpSeed()) {
            try {
                // The seed is kept as hex and decoded here into the raw HMAC key.
                byte[] key = Hex.decode(secureStorage.getTotpSeed());
                // The counter takes 8 bytes (64 / 8), written in ByteBuffer's default big-endian
                // order.
                ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
                // Time in seconds
                long time = System.currentTimeMillis() / 1000;
                // Windows of 30 seconds
                long timeWindow = time / 30;
                // For example, at 59 seconds after the epoch the window is 1 and at 60 it becomes
                // 2, so the code changes every 30 seconds.
                buffer.putLong(timeWindow);
                byte[] hash = buffer.array();

                SecretKeySpec signKey = new SecretKeySpec(key, "HmacSHA1");
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(signKey);
                // HMAC-SHA1 gives 20 bytes, so an offset of at most 15 keeps offset + 3 inside the
                // array.
                byte[] hmac = mac.doFinal(hash);

// put selected bytes into result int
                // The next step is to extract up to 31 bits from the hmac. This is done by converting the chosen 4 bytes from the hmac value into a 31-bit binary number.
                // This is done by taking the last 4 bits of the last byte in the hmac, and using that as a pointer (offset) to the part of the hmac that will be converted to the 31-bit number.
                // Start by taking the last byte of the hmac value, and performing a bitwise AND with 15 (binary 1111)
                // Use the value obtained - in the range 0 to 15 to point to a cell in the hmac; as an offset.
                // Starting with the byte at the calculated offset take that byte (cell) and cell+1, cell+2, and cell+3; a total of 4 bytes.
                // Discard the most significant bit in the first of these 4 bytes. And finally, combine the modified bytes into a 31-bit number, by bit-shifting the bytes, and concatenating using the bitwise-or operator (|).
                int offset = hmac[ hmac.length - 1 ] & 0xf;
                // Example: if the last byte is 0x5a, the offset is 10 and bytes 10 to 13 form the
                // number.
                long truncatedHmac = hmac[ offset] & 0x7f;
                // Masking the later bytes with 0xff stops a negative byte from sign-extending over
                // bits already shifted in. The result holds 31 bits, at most 2147483647, so the
                // modulo leaves 0 to 999999 and the int cast cannot overflow. Leading zeros are
                // not kept: 012345 comes back as 12345.
                for (int i = 1; i < 4; i++) {
                    truncatedHmac <<= 8;
                    truncatedHmac |= (hmac[offset + i] & 0xff);
                }
// truncate. Take the 31-bit number and reduce it modulo N to obtain the decimal OTP value; here N is 10^6, giving 6 digits

                return (int) (truncatedHmac % 1000000);
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(nsae);
            } catch (InvalidKeyException ike) {
                throw new RuntimeException(ike);
            }
        } else {
            // Returns null, not zero, when no seed is stored yet.
            return null;
        }
    }


    /**
     * Registration status comes only from whether a TOTP seed is stored; verifyRegistration sets
     * the seed and clearCredentials sets it to null.
     */
    public boolean isRegistered() {
        return this.secureStorage.hasTotpSeed();
    }

    /**
     * Relies on the saas id stored by establishSecureChannel. The phone number is countryCode and
     * phoneNumber joined with no separator, so "44" and "123" give "44123".
     */
    public RegistrationResponse register(String countryCode, String phoneNumber, String fcmToken, RegistrationMode registrationMode) throws IOException {
        Locale locale = AppManager.getLocale(context);
        String country = locale.getCountry();
        String languageTag = null;
        // With no country the tag is just the language; otherwise it is language, a dash and the
        // lower-case country, so en with GB gives "en-gb".
        if (country == null || country.length() == 0) {
            languageTag = locale.getLanguage();
        } else {
            languageTag = locale.getLanguage() + "-" + country.toLowerCase();
        }
        RegistrationRequest request = new RegistrationRequest(
                this.secureStorage.getSaasId(),
                countryCode + phoneNumber,
                registrationMode,
                languageTag
        );

        RegistrationResponse response = apiClient.request("POST",
                "/mobile/registration/register",
                request,
                RegistrationResponse.class,
                new ResultListener() {
                    @Override
                    public void onResult(int code, String responseBody) {
                        throw new RuntimeException("Unexpected error with registation [" + code + "]");
                    }
                });

        // The push token is saved only after the request returns without throwing, and
        // verifyRegistration later sends this saved value.
        secureStorage.setFcmToken(fcmToken);
        return response;
    }


    public void respondToNotification(String notificationId, NotificationAction allowOrDeny, String code) throws IOException {
        final PushNotificationRequest request = new PushNotificationRequest(notificationId);
        String url = null;
        // Any action other than Allow, including null, posts to the deny URL.
        if (allowOrDeny == NotificationAction.Allow) {
            url = "/mobile/notification/allow";
        } else {
            url = "/mobile/notification/deny";
        }
        PushNotificationResponse response = apiClient.request("POST",
                url,
                request,
                PushNotificationResponse.class,
                new ResultListener() {
                    @Override
                    public void onResult(int code, String responseBody) {
                        // Only 404 raises an exception here; for other codes the listener returns
                        // normally, and the response is checked for null before use.
                        if (code == 404) {
                            throw new RuntimeException("Invalid Request: notification_id");
                        }
                    }
                });
        if (response != null) {
            // When the server asks for it, registration is redone in auto mode with an empty
            // country code, so the phone number from the server is sent as it is. The push token
            // comes from AnalyticsTracker, and the returned code goes to verifyRegistration, which
            // stores a new seed.
            if (response.getRegistrationRequired()) {
                RegistrationResponse rr = register("", response.getPhoneNumber(), AnalyticsTracker.getFcmToken(), RegistrationMode.auto);
                verifyRegistration(rr.getAuthenticationCode());
            }
        }
    }

    /**
     * Sends the new token to /mobile/application but does not write it to storage, so
     * verifyRegistration still sends the token saved by register. An IOException is rethrown
     * unchecked.
     */
    public void updateFirebaseToken(String fcmToken) {
        ApplicationPushNotificationRequest request = new ApplicationPushNotificationRequest(fcmToken);
        try {
            apiClient.request("POST",
                    "/mobile/application",
                    request,
                    null,
                    new ResultListener() {
                        @Override
                        public void onResult(int code, String responseBody) {
                            throw new RuntimeException("Error updating Firebase token [" + responseBody + "]");
                        }
                    });

        } catch (IOException e) {
            throw new RuntimeException("Error contacting server to update Firebase token", e);
        }
    }

    /**
     * Must run after register, because it sends the push token and saas id already in storage
     * along with the given code.
     */
    public void verifyRegistration(String registrationCode) throws IOException {
        String savedToken = this.secureStorage.getFcmToken();
        String packageName = this.context.getPackageName();
        // The language comes from the default locale here, while register uses
        // AppManager.getLocale.
        String language = Locale.getDefault().getLanguage();
        String osName = "android";
        String osVersion = android.os.Build.VERSION.RELEASE;
        // build holds the constant Build.VERSION_CODES.P as a string, so it is the same on every
        // device; the OS version comes from Build.VERSION.RELEASE.
        String build = String.valueOf( android.os.Build.VERSION_CODES.P);
        ApplicationDetails applicationDetails = new ApplicationDetails(build, "2.2.0", packageName);

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The carrier name reported by TelephonyManager is sent with the device details.
        DeviceDetails deviceDetails = new DeviceDetails(language, osName, osVersion, manager.getNetworkOperatorName());

        RegistrationVerifyRequest request = new RegistrationVerifyRequest(
                this.secureStorage.getSaasId(),
                registrationCode,
                savedToken,
                applicationDetails,
                deviceDetails
        );

        RegistrationVerifyResponse response = this.apiClient.request(
                "POST",
                "/mobile/registration/validate",
                request,
                RegistrationVerifyResponse.class,
                new ResultListener() {
                    @Override
                    public void onResult(int code, String responseBody) {
                        // 404 and 406 get their own messages; every other reported code gets a
                        // generic message that includes the code.
                        if (code == 404) {
                            throw new RuntimeException("'Date' or 'x-ts-date' header is not within tolerable range");
                        } else if (code == 406) {
                            throw new RuntimeException("Invalid verification code");
                        } else {
                            throw new RuntimeException("Unexpected error with registation verification [" + code + "]");
                        }

                    }
                }
        );
        // Storing the seed makes isRegistered true and lets getTotpCode produce codes.
        this.secureStorage.setTotpSeed(response.getTotpSeed());


    }

}
