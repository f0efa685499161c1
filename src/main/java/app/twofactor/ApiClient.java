/*
 * Sends JSON requests to the API host over an OkHttp client whose TLS sockets allow only TLSv1.2,
 * signing and encrypting bodies with the stored secret key when one exists. request() passes the
 * body through buildRequest and encodeBody, sends it in sendRequest, then turns the reply into an
 * object with decodeBody. requestWithNonce first POSTs a phone nonce to /nonce, appends the server
 * code, stores the encrypted result in the body and then calls request. Signing, body encryption
 * and reply decryption are all switched on by the same test: the secret key exists and the body
 * implements INonceProtectedRequest. A non-200 reply goes to the ResultListener and gives null.
 */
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

import com.google.gson.Gson;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import net.evvotec.twofactor.AppManager;
import net.intermedia.verikey.R;
import net.evvotec.twofactor.services.model.INonceProtectedRequest;
import net.evvotec.twofactor.services.model.Nonce;
import network.UserAgentInterceptor;
import storage.SecureStorage;

public class ApiClient {

    private static final String logTag = "ApiClient";

    /**
     * Static, so every ApiClient shares one Gson instance; Gson instances can be used from several
     * threads at once.
     */
    private static final Gson jsonMapper = new Gson();

    private final OkHttpClient httpClient;

    private final SecureStorage secureStorage;

    /**
     * Used for four jobs: the HMAC header, encrypting protected bodies, decrypting their replies
     * and encrypting the nonce strings.
     */
    private AesCipher nonceCipher;

    /**
     * Every request made by this instance uses this one client: 20 second connect, read and write
     * timeouts, and a pool keeping at most 2 idle connections for 30000 ms.
     */
    public ApiClient(Context context, SecureStorage secureStorage) {

        this.secureStorage = secureStorage;
        httpClient = new OkHttpClient();

        //Get current app version
        String appVersion = "2.2.0";

        // The app name resource followed by "/2.2.0/Android"; the interceptor adds it to each
        // request.
        String userAgent = context.getString(R.string.app_name) + "/" + appVersion + "/Android";

        httpClient.interceptors().add(new UserAgentInterceptor(userAgent));

        httpClient.setConnectTimeout(
            20,
            TimeUnit.SECONDS);

        httpClient.setReadTimeout(
            20,
            TimeUnit.SECONDS);

        httpClient.setWriteTimeout(
            20,
            TimeUnit.SECONDS);

        // With redirects turned off, a 3xx reply is not followed; sendRequest treats it as non-200
        // and reports it to the listener.
        httpClient.setFollowRedirects(false);

        httpClient.setFollowSslRedirects(false);

        httpClient.setRetryOnConnectionFailure(true);

        httpClient.setConnectionPool(new ConnectionPool(2, 30000L));

        // Every SSL socket the client opens is limited to TLSv1.2 by TlsSocketFactory.
        httpClient.setSslSocketFactory(new TlsSocketFactory());

        nonceCipher = new AesCipher();

    }

    /**
     * A blank or whitespace-only body gives null. When useNonce is set, the body is Base64
     * ciphertext that is decrypted with the stored secret key and parsed as UTF-8 JSON; otherwise
     * the text is parsed as JSON directly.
     */
    private <T> T decodeBody(boolean useNonce, String responseBody, Class<T> type) {

        Object objResult = null;

        if (responseBody.trim().length() > 0) {

            if (useNonce) {

                byte[] decoded = nonceCipher.decryptBase64WithKey(responseBody, secureStorage.getSecretKey());

                try {
                    objResult = jsonMapper.fromJson(new String(decoded, "UTF-8"), type);
                }
                catch (UnsupportedEncodingException ignored) {
                    // Every Java platform must support UTF-8, so this platform-charset fallback is
                    // not expected to run.
                    objResult = jsonMapper.fromJson(new String(decoded), type);
                }
            } else {
                objResult = jsonMapper.fromJson(responseBody, type);
            }
        }
        return (T) objResult;
    }

    /**
     * "nonce" becomes "/nonce", and "/nonce" is left as it is. request applies this before the
     * path is used in the HMAC string and appended to the host.
     */
    private String withLeadingSlash(String urn) {

        return !urn.startsWith("/")
                ? "/" + urn
                : urn;
    }

    private Request buildRequest(String method, String urn, Object body) throws EOFException {

        Request.Builder builder =
                new Request.Builder();

        // A protected body gets the header only when a secret key is stored; otherwise the request
        // goes out unsigned.
        if (secureStorage.hasSecretKey() && body instanceof INonceProtectedRequest) {

            INonceProtectedRequest bodyNonce = (INonceProtectedRequest) body;

            // The signed string joins the method, the path, and the timestamp and nonce from the
            // body, e.g. "POST+/path+<timestamp>+<nonce>".
            String request = method + "+" + urn + "+" + bodyNonce.getTimestamp() + "+" + bodyNonce.getNonce();

            String hmac = nonceCipher.hmacBase64(request, secureStorage.getSecretKey());

            // Header value has the form "HMAC <saasId>:<Base64 HMAC>".
            builder = builder.header("Authorization", "HMAC " + secureStorage.getSaasId() + ":" + hmac);
        }

        String apiHost = AppManager.getAppContext().getString(R.string.api_host);

        // The path is appended directly to the host string, so it relies on the leading slash
        // added in request.
        builder = builder.url(apiHost + urn);

        Request.Builder requestBuilder;

        switch (method) {

            case "PUT":

            case "POST":
                // encodeBody picks the content type and bytes, so a protected body is encrypted at
                // this step.
                Pair<String, byte[]> encodedBody = encodeBody(body);
                requestBuilder = builder.post(RequestBody.create(MediaType.parse(encodedBody.first), encodedBody.second));
                break;

            case "GET":
                // GET and DELETE send no body, but the body's timestamp and nonce can still be
                // used for the Authorization header.
                requestBuilder = builder.get();
                break;

            case "DELETE":
                requestBuilder = builder.delete();
                break;

            default:
                // An unknown method fails here, before any network call.
                throw new RuntimeException("HTTP method [" + method + "] not supported.");
        }

        return requestBuilder.build();
    }

    /**
     * Returns the body text only for HTTP 200. Other codes close the body, pass the code and
     * message to the listener if there is one, and return null. IOExceptions are logged and
     * rethrown. execute() blocks the calling thread until the reply arrives.
     */
    private String sendRequest(String method, String urn, Object body, ResultListener resultListener) throws IOException {

        try {

            Request request = buildRequest(method, urn, body);

            Response httpResponse = httpClient.newCall(request).execute();

            Log.w(logTag, "Request [" + method + "] sent to [" + urn +
                    "], response code [" + httpResponse.code() + "]");

            if (httpResponse.code() == HttpURLConnection.HTTP_OK) {
                // string() reads the whole body and closes it.
                return httpResponse.body().string();

            } else {
                // Closing the unread body frees the connection so it can go back to the pool.
                httpResponse.body().close();
                if (resultListener != null) {
                    resultListener.onResult(httpResponse.code(), httpResponse.message());
                }
            }

        } catch (IOException e) {
            Log.e(logTag, "Error calling [" + method + "] sent to [" + urn + "]", e);
            throw e;
        }

        return null;
    }

    /**
     * Serialises the body to JSON and encodes it as UTF-8 bytes. A protected body with a stored
     * key is replaced by its encrypted text, turned into bytes with the platform charset and sent
     * as text/plain; any other body is sent as application/json.
     */
    private Pair<String, byte[]> encodeBody(Object body) {

        String stringBody = jsonMapper.toJson(body);
        byte[] byteBody;
        String contentType;

        try {
            byteBody = stringBody.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ignored) {
            byteBody = stringBody.getBytes();
        }

        if (secureStorage.hasSecretKey() && body instanceof INonceProtectedRequest) {

            byteBody = nonceCipher.encryptBytes(byteBody, secureStorage.getSecretKey()).getBytes();

            contentType = "text/plain;charset=utf-8";

        } else {
            contentType = "application/json";
        }
        return new Pair<>(contentType, byteBody);
    }

    /**
     * If type is null, or the reply was not a 200, the raw string is returned, which may be null.
     */
    public <T> T request(String method, String urn, Object body, Class<T> type,
                         ResultListener resultListener) throws IOException {

        String responseBody = sendRequest(method, withLeadingSlash(urn), body, resultListener);
        // Without a target type the raw response body is returned
        T responseObject = (T) responseBody;

        if (type != null) {

            if (responseBody != null) {
                // A reply to a protected request is expected to be encrypted with the same key, so
                // the same test as encodeBody decides whether to decrypt it.
                boolean useNonce = body instanceof INonceProtectedRequest && secureStorage.hasSecretKey();
                responseObject = decodeBody(useNonce, responseBody, type);
            }
        }

        return responseObject;
    }

    /**
     * Makes two round trips: first to /nonce, then the real request, so the listener can be called
     * by either one.
     */
    public <T> T requestWithNonce(String method, String urn, INonceProtectedRequest body,
                                  Class<T> type, ResultListener resultListener) throws IOException {

        // Send a timestamp and nonce, generated by the phone to the server.
        String rawNonce =
                UUID.randomUUID().toString()
                        + "_"
                        + System.currentTimeMillis();

        // The phone's part has the form "<random UUID>_<current millis>" before nonceCipher
        // encrypts it.
        String encryptedNonce =
            nonceCipher.encryptData(rawNonce);

        Nonce requestedNonce =
                new Nonce(encryptedNonce);

        // A non-200 reply goes to the listener and, as for the request itself, gives null.
        requestedNonce =
                request("POST", "/nonce", requestedNonce, Nonce.class, resultListener);
        if (requestedNonce == null) {
            return null;
        }

        // Generate a new nonce by combining the phone nonce and server nonce.
        String serverCode =
                requestedNonce.getServerCode();

        // The combined value has the form "<uuid>_<millis>|<serverCode>".
        rawNonce += "|" + serverCode;

        String encodedNonce =
                nonceCipher.encryptData(rawNonce);
        // This changes the caller's body object in place, and buildRequest reads the new nonce
        // when it builds the HMAC header.
        body.setNonce(encodedNonce);

        return request(method, urn, body, type, resultListener);
    }
}
