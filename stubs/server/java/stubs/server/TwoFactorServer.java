/*
 * Stand-in for the two-factor API server, which can't be had here. A small working server on
 * 127.0.0.1, written from the app's callers (ApiClient, TwoFactorClient, KeyExchanger, AesCipher and
 * the services/model classes): ECDH P-256 key exchange, PBKDF2 channel key, the AES/HMAC formats
 * the app uses, registration with an SMS code, TOTP seeds, push tokens and push login requests.
 * Its "SMS" and "FCM" sides are an outbox, printed and readable by tests and over /outbox.
 * Start: bash build/server.sh (README); tests start it in-process with TwoFactorServer.start().
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class TwoFactorServer {

    /** What a device registered (or is registering) with: its channel key, number, code, seed, token. */
    static class Device {
        String key;
        String phoneNumber;
        String smsCode;
        String totpSeed;
        String pushToken;
    }

    private static final Path SETTINGS = Path.of("src/main/res/values/settings.xml");
    private static TwoFactorServer running;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] aesKey;
    private final byte[] macKey;
    private final HttpServer http;
    private final Map<String, KeyPair> exchanges = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> serverCodes = new HashSet<>();
    private final Map<String, String> pushRequests = new HashMap<>();
    private final Map<String, String> answers = new HashMap<>();
    private final List<String> sms = new ArrayList<>();
    private final List<JsonObject> fcm = new ArrayList<>();
    private String lastNonce;
    private boolean down;

    public TwoFactorServer(int port, String aesKey, String macKey) throws IOException {
        this.aesKey = Base64.getDecoder().decode(aesKey);
        this.macKey = Base64.getDecoder().decode(macKey);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
    }

    /** Reads one string of the app's settings resource. */
    static String setting(String name) throws IOException {
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(Files.readString(SETTINGS));
        if (!m.find()) {
            throw new IOException("no setting " + name);
        }
        return m.group(1);
    }

    /** The server of this process, on the port and keys of the app's settings; started once. */
    public static synchronized TwoFactorServer start() throws IOException {
        if (running == null) {
            running = new TwoFactorServer(URI.create(setting("api_host")).getPort(), setting("aes_key"), setting("mac_key"));
            running.http.start();
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Two-factor stand-in on " + setting("api_host") + "; push request: curl -d '' '"
                + setting("api_host") + "/push?number=%2B<number>'; outbox: curl " + setting("api_host") + "/outbox");
    }

    // ---- what the outbox and the tests read

    public synchronized String lastSmsCode(String phoneNumber) {
        for (int i = sms.size() - 1; i >= 0; i--) {
            if (sms.get(i).startsWith("+" + phoneNumber + " ")) {
                return sms.get(i).substring(sms.get(i).lastIndexOf(' ') + 1);
            }
        }
        return null;
    }

    public synchronized String totpSeed(String phoneNumber) {
        Device device = deviceOf(phoneNumber);
        return device == null ? null : device.totpSeed;
    }

    public synchronized String pushToken(String phoneNumber) {
        Device device = deviceOf(phoneNumber);
        return device == null ? null : device.pushToken;
    }

    public synchronized String answer(String pushRequestId) {
        return answers.get(pushRequestId);
    }

    public synchronized String lastNonce() {
        return lastNonce;
    }

    /** While down, every connection is closed unanswered, as by a server that fails. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** A login request for the device registered with that number; returns its FCM data payload. */
    public synchronized Map<String, String> createPushRequest(String phoneNumber, String title, String desc) {
        Device device = deviceOf(phoneNumber);
        if (device == null) {
            return null;
        }
        String id = UUID.randomUUID().toString();
        pushRequests.put(id, phoneNumber);
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("desc", desc);
        data.addProperty("id", id);
        data.addProperty("type", "2fa");
        fcm.add(data);
        System.out.println("FCM to " + device.pushToken + ": " + data);
        Map<String, String> payload = new HashMap<>();
        data.entrySet().forEach(e -> payload.put(e.getKey(), e.getValue().getAsString()));
        return payload;
    }

    private Device deviceOf(String phoneNumber) {
        for (Device device : devices.values()) {
            if (phoneNumber.equals(device.phoneNumber) && device.totpSeed != null) {
                return device;
            }
        }
        return null;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (down) {
                    exchange.close();
                    return;
                }
                switch (path) {
                    case "/dh/servercomponent": reply(exchange, 200, gson.toJson(serverComponent())); return;
                    case "/dh/clientcomponent": reply(exchange, 200, clientComponent(JsonParser.parseString(body).getAsJsonObject())); return;
                    case "/nonce": reply(exchange, 200, gson.toJson(nonce(JsonParser.parseString(body).getAsJsonObject()))); return;
                    case "/push": reply(exchange, 200, gson.toJson(createPushRequest(
                            exchange.getRequestURI().getQuery().replaceFirst("number=\\+?", ""), "Login request", "Login to the web portal"))); return;
                    case "/outbox": reply(exchange, 200, String.join("\n", sms) + "\n" + fcm + "\n"); return;
                    case "/fcm": reply(exchange, 200, fcm.isEmpty() ? "{}" : fcm.get(fcm.size() - 1).toString()); return;
                    default: secured(exchange, path, body);
                }
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            reply(exchange, 400, String.valueOf(e));
        }
    }

    private void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> serverComponent() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        KeyPair pair = generator.generateKeyPair();
        String uuid = UUID.randomUUID().toString();
        exchanges.put(uuid, pair);
        ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
        JsonObject point = new JsonObject();
        point.addProperty("x", w.getAffineX().toString(16));
        point.addProperty("y", w.getAffineY().toString(16));
        Map<String, String> response = new HashMap<>();
        response.put("keyExchangeUuid", uuid);
        response.put("serverComponent", encryptData(point.toString()));
        return response;
    }

    private String clientComponent(JsonObject request) throws GeneralSecurityException {
        KeyPair pair = exchanges.remove(request.get("keyExchangeUuid").getAsString());
        JsonObject result = JsonParser.parseString(decryptData(request.get("keyExchangeResult").getAsString())).getAsJsonObject();
        ECPublicKey ours = (ECPublicKey) pair.getPublic();
        ECPoint theirs = new ECPoint(new BigInteger(result.get("x").getAsString(), 16), new BigInteger(result.get("y").getAsString(), 16));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(theirs, ours.getParams())), true);
        String key = deriveKeyHex(hex(agreement.generateSecret()));
        String testData = new String(decryptWithHexKey(result.get("encryptedTestData").getAsString(), key), StandardCharsets.UTF_8);
        if (!testData.matches("\\d+")) {
            throw new GeneralSecurityException("test data does not decrypt");
        }
        Device device = new Device();
        device.key = key;
        String saasId = UUID.randomUUID().toString();
        devices.put(saasId, device);
        return saasId;
    }

    private Map<String, String> nonce(JsonObject request) throws GeneralSecurityException {
        decryptData(request.get("clientKey").getAsString());
        String serverCode = hex(randomBytes(16));
        serverCodes.add(serverCode);
        return Map.of("serverCode", serverCode);
    }

    /** A request on the secured channel: HMAC checked, body and answer encrypted with its key. */
    private void secured(HttpExchange exchange, String path, String body) throws IOException, GeneralSecurityException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = null;
        JsonObject request = null;
        if (authorization != null && authorization.startsWith("HMAC ") && authorization.contains(":")) {
            String saasId = authorization.substring(5, authorization.lastIndexOf(':'));
            device = devices.get(saasId);
            if (device != null) {
                try {
                    request = JsonParser.parseString(new String(decryptWithHexKey(body, device.key), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (GeneralSecurityException | RuntimeException e) {
                    request = null;
                }
            }
        }
        if (request == null) {
            reply(exchange, 401, "");
            return;
        }
        JsonObject validation = request.has("validationData") ? request.getAsJsonObject("validationData") : new JsonObject();
        String nonce = validation.has("nonce") ? validation.get("nonce").getAsString() : null;
        String timestamp = validation.has("timestamp") ? validation.get("timestamp").getAsString() : null;
        String signed = exchange.getRequestMethod() + "+" + path + "+" + timestamp + "+" + nonce;
        String hmac = Base64.getEncoder().encodeToString(mac("HmacSHA256", unhex(device.key), signed.getBytes(StandardCharsets.UTF_8)));
        if (!MessageDigest.isEqual(hmac.getBytes(StandardCharsets.UTF_8),
                authorization.substring(authorization.lastIndexOf(':') + 1).getBytes(StandardCharsets.UTF_8))) {
            reply(exchange, 401, "");
            return;
        }
        if (nonce != null) {
            String plain = decryptData(nonce);
            if (!serverCodes.remove(plain.substring(plain.lastIndexOf('|') + 1))) {
                reply(exchange, 401, "");
                return;
            }
            lastNonce = plain;
        }
        Object answer;
        switch (path) {
            case "/mobile/registration/register": {
                device.phoneNumber = request.get("phoneNumber").getAsString();
                device.smsCode = String.format("%06d", random.nextInt(1000000));
                device.totpSeed = null;
                sms.add("+" + device.phoneNumber + " Your verification code: " + device.smsCode);
                System.out.println("SMS to " + sms.get(sms.size() - 1));
                Map<String, String> response = new HashMap<>();
                response.put("status", "sent");
                if ("auto".equals(request.get("mode").getAsString())) {
                    response.put("authenticationCode", device.smsCode);
                }
                answer = response;
                break;
            }
            case "/mobile/registration/validate": {
                JsonElement code = request.get("authenticationCode");
                if (device.smsCode == null || code == null || !device.smsCode.equals(code.getAsString())) {
                    reply(exchange, 406, "");
                    return;
                }
                for (Device other : devices.values()) {
                    if (other != device && device.phoneNumber.equals(other.phoneNumber)) {
                        other.totpSeed = null;
                    }
                }
                device.smsCode = null;
                device.totpSeed = hex(randomBytes(20));
                if (request.has("pushNotificationToken")) {
                    device.pushToken = request.get("pushNotificationToken").getAsString();
                }
                answer = Map.of("totpSeed", device.totpSeed);
                break;
            }
            case "/mobile/application":
                device.pushToken = request.get("pushNotificationToken").getAsString();
                answer = null;
                break;
            case "/mobile/notification/allow":
            case "/mobile/notification/deny": {
                String id = request.get("pushNotificationId").getAsString();
                if (!device.phoneNumber.equals(pushRequests.remove(id))) {
                    reply(exchange, 404, "");
                    return;
                }
                answers.put(id, path.substring(path.lastIndexOf('/') + 1));
                System.out.println("Answer to push request " + id + ": " + answers.get(id));
                Map<String, Object> response = new HashMap<>();
                response.put("phoneNumber", device.phoneNumber);
                response.put("registrationRequired", false);
                answer = response;
                break;
            }
            default:
                reply(exchange, 404, "");
                return;
        }
        reply(exchange, 200, answer == null ? "" : encryptWithHexKey(gson.toJson(answer).getBytes(StandardCharsets.UTF_8), device.key));
    }

    // ---- the app's formats: "data" is [16][IV][32][HMAC][AES-CBC] under the shared Base64 keys,
    // "hex key" is [16][IV][AES-CBC] under the channel key, both Base64.

    private String encryptData(String text) throws GeneralSecurityException {
        byte[] iv = randomBytes(16);
        byte[] cipherText = aes(Cipher.ENCRYPT_MODE, aesKey, iv, text.getBytes(StandardCharsets.UTF_8));
        byte[] hmac = mac("HmacSHA256", macKey, concat(iv, cipherText));
        ByteBuffer buffer = ByteBuffer.allocate(2 + iv.length + hmac.length + cipherText.length);
        buffer.put((byte) 16).put(iv).put((byte) 32).put(hmac).put(cipherText);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    private String decryptData(String data) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(data));
        byte[] iv = new byte[buffer.get()];
        buffer.get(iv);
        byte[] hmac = new byte[buffer.get()];
        buffer.get(hmac);
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);
        if (!MessageDigest.isEqual(hmac, mac("HmacSHA256", macKey, concat(iv, cipherText)))) {
            throw new GeneralSecurityException("MAC mismatch");
        }
        return new String(aes(Cipher.DECRYPT_MODE, aesKey, iv, cipherText), StandardCharsets.UTF_8);
    }

    private String encryptWithHexKey(byte[] data, String key) throws GeneralSecurityException {
        byte[] iv = randomBytes(16);
        return Base64.getEncoder().encodeToString(concat(concat(new byte[] {16}, iv), aes(Cipher.ENCRYPT_MODE, unhex(key), iv, data)));
    }

    private byte[] decryptWithHexKey(String data, String key) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(data.trim()));
        byte[] iv = new byte[buffer.get()];
        buffer.get(iv);
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);
        return aes(Cipher.DECRYPT_MODE, unhex(key), iv, cipherText);
    }

    /** PBKDF2-HMAC-SHA1 of the ECDH secret's hex, salt "saasid_salt", 1000 rounds, 256 bits, as hex. */
    static String deriveKeyHex(String secretHex) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(secretHex.toCharArray(), "saasid_salt".getBytes(StandardCharsets.UTF_8), 1000, 256);
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] mac(String algorithm, byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data);
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
