/*
 * Stand-in for the account's sign-in server (auth.example) and ChatGPT's (auth.openai.com), which can't be
 * reached here: one local HTTPS server on port 443 with stand-in.p12 (the hosts file points both names at
 * this machine). It does the OAuth work for real: authorize approves at once and redirects with a fresh code
 * and the state; token checks the code, its redirect URI, the PKCE verifier against the challenge and the
 * client id, issues access/refresh/id tokens (the id token a JWT with name and email) and honours the
 * refresh_token grant; anything refused is invalid_grant. Also the ChatGPT discovery document and the
 * revocation endpoint. One per JVM: the start driver and the sign-in tests call start().
 */
package com.evrevik.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SignInServer {
    /** The signed-in person. */
    public static final String NAME = "Kim Minji";
    public static final String EMAIL = "minji@example.com";
    /** Lifetime of an access token, seconds. */
    public static final int EXPIRES_IN = 600;

    /** code -> {client id, redirect URI, challenge, nonce}; a code is spent by its first use. */
    private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** refresh token -> client id; rotated on each refresh, dropped when revoked. */
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final byte[] signingKey = randomToken().getBytes(StandardCharsets.US_ASCII);
    private static HttpsServer server;

    /**
     * A server-side TLS context with the stand-in certificate (stand-in.p12 beside the trust store). Robolectric
     * puts Conscrypt first, and the JDK's TLS classes, started after that, fail on its EC curves: so Conscrypt's
     * TLS when it is there, else the JDK's, started at once.
     */
    public static SSLContext tlsContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        Path trust = Path.of(System.getProperty("javax.net.ssl.trustStore"));
        try (InputStream in = Files.newInputStream(trust.resolveSibling("stand-in.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = java.security.Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        tls.createSSLEngine();
        return tls;
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        SSLContext tls = tlsContext();
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException inUse) {
            return; // a copy of this class in another class loader (or another start) serves the port; tried again next call
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", SignInServer::handle);
        server.start();
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            serve(x);
        } catch (Exception e) {
            throw new IOException(e); // the server drops the connection
        }
    }

    private static void serve(HttpExchange x) throws Exception {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        String host = "https://" + x.getRequestHeaders().getFirst("Host");
        switch (x.getRequestURI().getPath()) {
            case "/oauth2/authorize":
            case "/api/accounts/authorize": {
                String redirect = q.get("redirect_uri");
                if (redirect == null || q.get("client_id") == null || q.get("code_challenge") == null
                        || !"S256".equals(q.get("code_challenge_method")) || !"code".equals(q.get("response_type"))) {
                    send(x, 400, "text/plain", "invalid_request");
                    return;
                }
                String code = randomToken();
                codes.put(code, new String[] {q.get("client_id"), redirect, q.get("code_challenge"), q.get("nonce")});
                x.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                        + "code=" + enc(code) + "&state=" + enc(q.getOrDefault("state", "")));
                send(x, 302, "text/plain", "");
                return;
            }
            case "/oauth2/token":
            case "/api/accounts/oauth/token":
                token(x, form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), host);
                return;
            case "/.well-known/openid-configuration":
                send(x, 200, "application/json", new JSONObject().put("issuer", host)
                        .put("authorization_endpoint", host + "/api/accounts/authorize")
                        .put("token_endpoint", host + "/api/accounts/oauth/token")
                        .put("revocation_endpoint", host + "/oauth/revoke").toString());
                return;
            case "/oauth/revoke": {
                Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String token = f.getOrDefault("token", "");
                if (token.length() > 0 && refreshTokens.getOrDefault(token, "").equals(f.get("client_id"))) {
                    refreshTokens.remove(token);
                }
                send(x, 200, "application/json", "{}");
                return;
            }
            default:
                send(x, 404, "text/plain", "not found");
        }
    }

    private static void token(HttpExchange x, Map<String, String> f, String issuer) throws Exception {
        String client = f.get("client_id");
        String nonce = null;
        boolean ok;
        if ("authorization_code".equals(f.get("grant_type"))) {
            String[] c = codes.remove(f.getOrDefault("code", ""));
            ok = c != null && c[0].equals(client) && c[1].equals(f.get("redirect_uri"))
                    && c[2].equals(s256(f.getOrDefault("code_verifier", "")));
            nonce = c == null ? null : c[3];
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            String owner = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
            ok = owner != null && owner.equals(client);
        } else {
            send(x, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (!ok) {
            send(x, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = randomToken();
        refreshTokens.put(refresh, client);
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", issuer).put("sub", "user-1").put("aud", client)
                .put("iat", now).put("exp", now + EXPIRES_IN).put("name", NAME).put("email", EMAIL);
        if (nonce != null) claims.put("nonce", nonce);
        send(x, 200, "application/json", new JSONObject().put("access_token", randomToken())
                .put("token_type", "Bearer").put("expires_in", EXPIRES_IN).put("refresh_token", refresh)
                .put("id_token", jwt(claims)).toString());
    }

    private static String jwt(JSONObject claims) throws Exception {
        String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return body + "." + b64(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String s256(String verifier) throws Exception {
        return b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return b64(b);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
