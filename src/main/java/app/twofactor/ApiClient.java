package app.twofactor;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import j3.e_2;
import net.intermedia.verikey.R;
import net.evvotec.twofactor.services.model.INonceProtectedRequest;
import net.evvotec.twofactor.services.model.Nonce;
import network.UserAgentInterceptor;
import security.SecureStorage;
import t3.i_2;
import t3.r_2;
import t3.s_2;
import t3.u_2;
import t3.v_2;
import t3.w_2;

public class ApiClient {

    /**
     * The tag is a fixed string and does not follow a rename of this class.
     */
    private static final String logTag = "o5.l";

    private static final e_2 jsonMapper = new e_2();

    private final s_2 httpClient;

    private final SecureStorage config;

    private AesCipher nonceCipher;

    public ApiClient(Context context, SecureStorage config) {

        this.config = config;
        httpClient = new s_2();

        //Get current app version
        String appVersion = "2.2.0";

        // Produces "<app name>/2.2.0/Android", sent on every request by the interceptor added
        // below.
        String userAgent = context.getString(R.string.app_name) + "/" + appVersion + "/Android";

        httpClient.E().add(new UserAgentInterceptor(userAgent));

        httpClient.G(
            20,
            TimeUnit.SECONDS);

        httpClient.K(
            20,
            TimeUnit.SECONDS);

        httpClient.N(
            20,
            TimeUnit.SECONDS);

        httpClient.I(false);

        httpClient.J(false);

        httpClient.L(true);

        httpClient.H(new i_2(2, 30000L));

        // Every connection goes through this factory, so it is limited to TLS 1.2.
        httpClient.M(new TlsSocketFactory());

        nonceCipher = new AesCipher();

    }

    /**
     * A blank or whitespace-only body yields null. When useNonce is set, the body is Base64
     * ciphertext under the stored secret key.
     */
    private <T> T decodeBody(boolean useNonce, String responseBody, Class<T> type) {

        Object objResult = null;

        if (responseBody.trim().length() > 0) {

            if (useNonce) {

                byte[] decoded = nonceCipher.decryptBase64WithKey(responseBody, config.getSecretKey());

                try {
                    objResult = jsonMapper.h(new String(decoded, "UTF-8"), type);
                }
                catch (UnsupportedEncodingException ignored) {
                    // Falls back to the platform default charset.
                    objResult = jsonMapper.h(new String(decoded), type);
                }
            } else {
                objResult = jsonMapper.h(responseBody, type);
            }
        }
        return (T) objResult;
    }

    private String withLeadingSlash(String urn) {

        // "nonce" becomes "/nonce" and "/nonce" stays as is. The slashed form is what gets signed
        // and appended to the host.
        return !urn.startsWith("/")
                ? "/" + urn
                : urn;
    }

    private u_2 buildRequest(String method, String urn, Object body) throws EOFException {

        u_2.b_2 builder =
                new u_2.b_2();

        // The same condition decides body encryption in encodeBody and response decryption in
        // request. All three must stay in step.
        if (config.hasSecretKey() && body instanceof INonceProtectedRequest) {

            INonceProtectedRequest bodyNonce = (INonceProtectedRequest) body;

            // The signed string is e.g. "POST+/nonce+<timestamp>+<nonce>". The method and urn must
            // match the request exactly as sent.
            String request = method + "+" + urn + "+" + bodyNonce.getTimestamp() + "+" + bodyNonce.getNonce();

            String hmac = nonceCipher.hmacBase64(request, config.getSecretKey());

            builder = builder.f("Authorization", "HMAC " + config.getKeyId() + ":" + hmac);
        }

        String apiHost = "https://api.example";

        builder = builder.o(apiHost + urn);

        u_2.b_2 requestBuilder;

        switch (method) {

            // PUT falls through and is built like POST.
            case "PUT":

            case "POST":
                Pair<String, byte[]> encodedBody = encodeBody(body);
                requestBuilder = builder.m(v_2.c(r_2.b(encodedBody.first), encodedBody.second));
                break;

            case "GET":
                // GET and DELETE send no body, even if one is given.
                requestBuilder = builder.j();
                break;

            case "DELETE":
                requestBuilder = builder.h();
                break;

            default:
                throw new RuntimeException("HTTP method [" + method + "] not supported.");
        }

        return requestBuilder.g();
    }

    /**
     * Returns the body only for 200. Any other code goes to the listener, if one is given, and
     * null is returned. IOExceptions are logged and rethrown.
     */
    private String sendRequest(String method, String urn, Object body, ResultListener resultListener) throws IOException {

        try {

            u_2 request = buildRequest(method, urn, body);

            w_2 httpResponse = httpClient.F(request).b();

            Log.w(logTag, "Request [" + method + "] sent to [" + urn +
                    "], response code [" + httpResponse.n() + "]");

            if (httpResponse.n() == HttpURLConnection.HTTP_OK) {
                return httpResponse.k().q();

            } else {
                if (resultListener != null) {
                    resultListener.onResult(httpResponse.n(), httpResponse.s());
                }
            }

        } catch (IOException e) {
            Log.e(logTag, "Error calling [" + method + "] sent to [" + urn + "]", e);
            throw e;
        }

        return null;
    }

    private Pair<String, byte[]> encodeBody(Object body) {

        String stringBody = jsonMapper.r(body);
        byte[] byteBody;
        String contentType;

        try {
            byteBody = stringBody.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ignored) {
            byteBody = stringBody.getBytes();
        }

        if (config.hasSecretKey() && body instanceof INonceProtectedRequest) {

            // The cipher output is a String and is sent as text, hence the text/plain type.
            byteBody = nonceCipher.encryptBytes(byteBody, config.getSecretKey()).getBytes();

            contentType = "text/plain;charset=utf-8";

        } else {
            contentType = "application/json";
        }
        return new Pair<>(contentType, byteBody);
    }

    public <T> T request(String method, String urn, Object body, Class<T> type,
                         ResultListener resultListener) throws IOException {

        String responseBody = sendRequest(method, withLeadingSlash(urn), body, resultListener);
        // Without a target type the raw response body is returned
        T responseObject = (T) responseBody;

        if (type != null) {

            if (responseBody != null) {
                boolean useNonce = body instanceof INonceProtectedRequest && config.hasSecretKey();
                responseObject = decodeBody(useNonce, responseBody, type);
            }
        }

        return responseObject;
    }

    /**
     * Two round trips. The server first answers a phone nonce of "<uuid>_<millis>", then the body
     * carries "<uuid>_<millis>|<serverCode>" encrypted.
     */
    public <T> T requestWithNonce(String method, String urn, INonceProtectedRequest body,
                                  Class<T> type, ResultListener resultListener) throws IOException {

        // Send a timestamp and nonce, generated by the phone to the server.
        String rawNonce =
                UUID.randomUUID().toString()
                        + "_"
                        + System.currentTimeMillis();

        String encryptedNonce =
            nonceCipher.encryptData(rawNonce);

        Nonce requestedNonce =
                new Nonce(encryptedNonce);

        // A non-200 reply makes this null, and the next getServerCode call throws
        // NullPointerException.
        requestedNonce =
                request("POST", "/nonce", requestedNonce, Nonce.class, null);

        // Generate a new nonce by combining the phone nonce and server nonce.
        String serverCode =
                requestedNonce.getServerCode();

        rawNonce += "|" + serverCode;

        String encodedNonce =
                nonceCipher.encryptData(rawNonce);
        body.setNonce(encodedNonce);

        return request(method, urn, body, type, resultListener);
    }
}
