package app.oauth;

import android.content.SharedPreferences;
import android.net.Uri;

import app.service.TaskRunnable;
import app.storage.TokenStore;
import app.webbridge.AuthTokens;
import app.webbridge.BridgeFailure;
import app.webbridge.CallbackCode;
import app.webbridge.CallbackError;
import app.webbridge.CallbackIgnored;
import app.webbridge.CallbackResult;
import app.webbridge.OAuthLoginManager;
import app.webbridge.ResponseCallback;
import app.webbridge.ResultCallback;
import app.webbridge.SecretEntry;
import app.webbridge.UrlUtils;

import com.evrevik.browser.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChatGPT sign-in: the authorize page opens in the system browser and the redirect comes back to a
 * loopback listener (TaskRunnable 10); sign-out is TaskRunnable 11. MainActivity fills the fields.
 */
public final class ChatGptAuthManager {
    private static final String ORIGIN = "https://api.openai.com";
    private static final String TOKEN_URL = "https://auth.openai.com/api/accounts/oauth/token";

    public MainActivity activity;
    public Object secrets;
    public Object openBrowser;
    public Object bringToFront;
    public Object listener;
    public Object clientId;
    public Object busy;
    public Object lock;
    public Object random;

    /** Runs the sign-in on its own thread, since it waits up to five minutes for the redirect. */
    public final void signIn(ResponseCallback callback) {
        if (((String) clientId).length() == 0) {
            callback.invoke(null, "client ID \uc5c6\uc74c");
            return;
        }
        if (!((AtomicBoolean) busy).compareAndSet(false, true)) {
            callback.invoke(null, "\uc774\ubbf8 \ub85c\uadf8\uc778 \uc911");
            return;
        }
        new Thread(new TaskRunnable(10, this, callback), "browser-chatgpt").start();
    }

    /** On its own thread, because the revocation request needs the network. */
    public final void signOut(ResultCallback callback) {
        new Thread(new TaskRunnable(11, this, callback), "browser-chatgpt").start();
    }

    /** The stored "chatgpt" tokens, or null when there are none or they cannot be read. */
    public final AuthTokens loadTokens() {
        SecretEntry entry = ((TokenStore) secrets).find("chatgpt");
        if (entry == null || !ORIGIN.equals(entry.origin)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(entry.secret);
            return new AuthTokens(json.getString("access"), json.optString("refresh", ""),
                    json.optLong("expiresAt", 0L), json.optString("idToken", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /** The value of ext_agent_host_id: made once, then kept in the app's preferences. */
    public final String getOrCreateHostId() {
        SharedPreferences prefs = activity.getSharedPreferences("chatgpt", 0);
        String id = prefs.getString("hostId", null);
        if (id == null) {
            byte[] bytes = new byte[16];
            ((java.security.SecureRandom) random).nextBytes(bytes);
            id = UrlUtils.base64Encode(bytes);
            prefs.edit().putString("hostId", id).apply();
        }
        return id;
    }

    /**
     * The access token for a request to origin. Under lock, so a refresh token is spent once;
     * a token with less than five minutes left is refreshed and saved first.
     */
    public final String getAccessToken(String origin) throws BridgeFailure {
        if (!ORIGIN.equals(origin)) {
            throw new BridgeFailure("\ud0a4 \uc8fc\uc18c \ubd88\uc77c\uce58");
        }
        synchronized (lock) {
            AuthTokens tokens = loadTokens();
            if (tokens == null) {
                throw new BridgeFailure("ChatGPT \ub85c\uadf8\uc778 \ud544\uc694");
            }
            if (tokens.expiresAt - 300000L > System.currentTimeMillis()) {
                return tokens.accessToken;
            }
            if (tokens.refreshToken.length() == 0) {
                throw new BridgeFailure("ChatGPT \ub2e4\uc2dc \ub85c\uadf8\uc778");
            }
            try {
                Pair<Integer, String> resp = OAuthLoginManager.postForm(TOKEN_URL,
                        new Pair<>("grant_type", "refresh_token"),
                        new Pair<>("client_id", (String) clientId),
                        new Pair<>("refresh_token", tokens.refreshToken));
                int status = resp.getFirst();
                if (200 > status || status >= 300) {
                    throw new BridgeFailure("\ud1a0\ud070 \uac31\uc2e0 \uc2e4\ud328(HTTP " + status + ")");
                }
                JSONObject tok = new JSONObject(resp.getSecond());
                String accessToken = tok.getString("access_token");
                // Values the server leaves out are kept from the stored tokens.
                String refreshToken = tok.optString("refresh_token", "");
                if (refreshToken.length() == 0) refreshToken = tokens.refreshToken;
                String idToken = tok.optString("id_token", "");
                if (idToken.length() == 0) idToken = tokens.idToken;
                long expMs = tok.optLong("expires_in", 3600L) * 1000 + System.currentTimeMillis();
                ((TokenStore) secrets).save("chatgpt", new JSONObject().put("access", accessToken)
                        .put("refresh", refreshToken)
                        .put("expiresAt", expMs)
                        .put("idToken", idToken).toString(), ORIGIN);
                return accessToken;
            } catch (BridgeFailure e) {
                throw e;
            } catch (Exception e) {
                throw new BridgeFailure("\ud1a0\ud070 \uac31\uc2e0 \uc2e4\ud328: " + e.getClass().getSimpleName());
            }
        }
    }

    /** The OpenID discovery document of auth.openai.com, or null when it does not answer 200. */
    public static JSONObject fetchDiscovery() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://auth.openai.com/.well-known/openid-configuration").openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return new JSONObject(new String(ByteStreamsKt.readBytes(in), Charsets.UTF_8));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A listener on address:port, or null when the port cannot be bound. */
    public static ServerSocket bindServerSocket(InetAddress address, int port) {
        try {
            return new ServerSocket(port, 0, address);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads one browser request and answers it. A GET of /auth/callback whose state matches gives
     * its code or its error; anything else is ignored.
     */
    public static CallbackResult readCallback(Socket client, String expectedState) throws IOException {
        // A connection that sends nothing must not hold up the wait for the real redirect.
        client.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), Charsets.UTF_8));
        String requestLine = in.readLine();
        // The headers are read up to the blank line before the answer is written.
        for (String header = in.readLine(); header != null && header.length() != 0; header = in.readLine()) {
        }
        CallbackResult result = CallbackIgnored.INSTANCE;
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length >= 2 && parts[0].equals("GET")) {
            Uri uri = Uri.parse("http://127.0.0.1" + parts[1]);
            if ("/auth/callback".equals(uri.getPath()) && expectedState.equals(uri.getQueryParameter("state"))) {
                String code = uri.getQueryParameter("code");
                String error = uri.getQueryParameter("error");
                if (error != null) {
                    result = new CallbackError(error);
                } else if (code != null && code.length() != 0) {
                    result = new CallbackCode(code);
                }
            }
        }
        String answer = result == CallbackIgnored.INSTANCE ? "HTTP/1.1 404 Not Found\r\n"
                : "HTTP/1.1 200 OK\r\n";
        String text = result == CallbackIgnored.INSTANCE ? ""
                : "\ub85c\uadf8\uc778 \ucc3d\uc744 \ub2eb\uace0 \uc571\uc73c\ub85c \ub3cc\uc544\uac00\uc138\uc694.";
        client.getOutputStream().write((answer + "Content-Type: text/plain; charset=utf-8\r\nConnection: close\r\n\r\n"
                + text).getBytes(Charsets.UTF_8));
        client.getOutputStream().flush();
        return result;
    }

    /** The email claim of the id token, or null. */
    public static String emailFromIdToken(String idToken) {
        JSONObject claims = OAuthLoginManager.decodeJwtPayload(idToken);
        String email = claims == null ? "" : claims.optString("email", "");
        return email.length() == 0 ? null : email;
    }
}
