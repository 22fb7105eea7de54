package app.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.oauth.ChatGptAuthManager;
import app.storage.CredentialStore;
import app.webbridge.AuthTokens;
import app.webbridge.BridgeFailure;
import app.webbridge.CallbackCode;
import app.webbridge.CallbackError;
import app.webbridge.CallbackIgnored;
import app.webbridge.CleanupTask;
import app.webbridge.DownloadManager;
import app.webbridge.DownloadTask;
import app.webbridge.JsBridge;
import app.webbridge.LoginWebDialog;
import app.webbridge.OAuthLoginManager;
import app.webbridge.PushManager;
import app.webbridge.ResponseCallback;
import app.webbridge.ResultCallback;
import app.webbridge.UrlUtils;
import app.webbridge.WebTabManager;
import app.webbridge.WorkTask;

import com.evrevik.browser.MainActivity;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import app.service.y_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Runs one of several small background or UI tasks, selected by {@code kind}. */
public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object payload;
    public final Object extra;

    public TaskRunnable(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0 -> {
                    FirebaseMessaging messaging = (FirebaseMessaging) payload;
                    j1.i_2 source = (j1.i_2) extra;
                    try {
                        source.a(messaging.a());
                    } catch (Exception e) {
                        source.a.j(e);
                    }
                }
                case 1 -> {
                    y_2 item = (y_2) payload;
                    j1.i_2 handle = (j1.i_2) extra;
                    try {
                        handle.a(item.a());
                    } catch (Exception e) {
                        handle.a.j(e);
                    }
                }
                case 2 -> {
                    JobService js = (JobInfoSchedulerService) payload;
                    JobParameters params = (JobParameters) extra;
                    // False tells JobScheduler not to reschedule the job.
                    js.jobFinished(params, false);
                }
                case 3 -> {
                    final n1.n_2 obj = (n1.n_2) payload;
                    final z1.a_2 value = (z1.a_2) extra;
                    // A second call throws, because the check passes only while b still equals
                    // n1.n_2.d.
                    if (obj.b != n1.n_2.d) {
                        throw new IllegalStateException("provide() can be called only once.");
                    }
                    synchronized (obj) {
                        obj.a = null;
                        obj.b = value;
                    }
                }
                case 4 -> {
                    final n1.m_2 obj = (n1.m_2) payload;
                    final z1.a_2 deferredComponent = (z1.a_2) extra;
                    synchronized (obj) {
                        if (obj.b == null) {
                            obj.a.add(deferredComponent);
                        } else {
                            obj.b.add(deferredComponent.get());
                        }
                    }
                }
                case 5 -> {
                    final o1.a_2 factory = (o1.a_2) payload;
                    final Runnable task = (Runnable) extra;
                    // Priority and StrictMode policy are applied to the current thread before the
                    // task runs, so they hold for everything the task does on this thread.
                    android.os.Process.setThreadPriority(factory.c);
                    final StrictMode.ThreadPolicy policy = factory.d;
                    if (policy != null) {
                        StrictMode.setThreadPolicy(policy);
                    }
                    task.run();
                }
                case 6 -> {
                    final Callable callable = (Callable) payload;
                    final x.h_2 completer = (x.h_2) extra;
                    try {
                        final Object obj = callable.call();
                        final o1.i_2 future = (o1.i_2) completer.c;
                        final Object value = (obj != null) ? obj : f.h_2.h;
                        if (f.h_2.g.f(future, null, value)) {
                            f.h_2.c(future);
                        }
                    } catch (Exception ex) {
                        completer.w(ex);
                    }
                }
                case 7 -> {
                    final OAuthLoginManager m = (OAuthLoginManager) payload;
                    final ResponseCallback callback = (ResponseCallback) extra;

                    Object result;
                    try {
                        m.refreshTokens();
                        result = m.currentStatus();
                    } catch (BridgeFailure e) {
                        result = k1.b_2.m(e);
                    } catch (Exception e) {
                        result = k1.b_2.m(new BridgeFailure("\uac31\uc2e0 \uc2e4\ud328: ".concat(e.getClass().getSimpleName())));
                    }
                    // Deliver the result back on the handler's thread.
                    m.handler.post(new TaskRunnable(8, result, callback));
                }
                case 8 -> {
                    final Object result = payload;
                    final ResponseCallback callback = (ResponseCallback) extra;
                    // Case 8 pairs with case 7: result is either the status JSON or the failure
                    // value built there.
                    final Throwable error = v3.e_2.a(result);
                    if (error == null) {
                        callback.reply((JSONObject) result, null);
                    } else {
                        final String message = error.getMessage();
                        // A fixed message is used when the failure carries none.
                        callback.reply(null, message != null ? message : "\uac31\uc2e0 \uc2e4\ud328");
                    }
                }
                case 9 -> {
                    final LoginWebDialog dialog = (LoginWebDialog) payload;
                    final LinkedHashMap wm = (LinkedHashMap) extra;
                    // The finished check keeps finish() from running twice when several matches
                    // arrive.
                    if (!dialog.finished && (Boolean) dialog.urlMatcher.h(wm)) {
                        dialog.finish();
                    }
                }
                case 10 -> runOAuthLogin();
                case 11 -> {
                    final ChatGptAuthManager m = (ChatGptAuthManager) payload;
                    final ResultCallback callback = (ResultCallback) extra;
                    try {
                        final AuthTokens tokens;
                        // Loading and deleting under the same lock means no other holder of m.lock
                        // can read the tokens between the two steps.
                        synchronized (m.lock) {
                            tokens = m.loadTokens();
                            ((CredentialStore) m.store).delete("chatgpt");
                        }
                        // Success is reported before any revocation request, so network latency or
                        // failure never delays or fails the logout.
                        callback.complete(null);
                        if (tokens == null) {
                            return;
                        }
                        // With an empty refresh token the revocation request is skipped.
                        if (tokens.refreshToken.length() > 0) {
                            try {
                                final JSONObject disc = ChatGptAuthManager.fetchDiscovery();
                                String ep = disc == null ? null : disc.optString("revocation_endpoint");
                                if (ep == null) ep = "";
                                final URI revUri = new URI(ep);
                                // The discovered endpoint is used only when it is https on that
                                // exact host, with the default port and no user info. Otherwise
                                // revocation is silently skipped.
                                if (g4.g_2.a(revUri.getScheme(), "https")
                                        && g4.g_2.a(revUri.getHost(), "auth.openai.com")
                                        && revUri.getPort() == -1
                                        && revUri.getRawUserInfo() == null) {
                                    ChatGptAuthManager.postForm(ep, new v3.c_2[]{
                                            new v3.c_2("token", tokens.refreshToken),
                                            new v3.c_2("token_type_hint", "refresh_token"),
                                            new v3.c_2("client_id", (String) m.clientId),
                                    });
                                }
                            } catch (Exception ignored) {
                                // Server-side revocation is best effort; the local tokens are already removed.
                            }
                        }
                    } catch (Exception e) {
                        callback.complete("\ub85c\uadf8\uc544\uc6c3 \uc2e4\ud328: ".concat(e.getClass().getSimpleName()));
                    }
                }
                case 12 -> {
                    final DownloadManager m = (DownloadManager) payload;
                    final DownloadTask task = (DownloadTask) extra;
                    long done = 0L, total = task.totalBytes;
                    OutputStream out = null;
                    try {
                        try {
                            final InputStream in;
                            // For data: URLs the payload is decoded in memory, and total becomes
                            // the decoded length.
                            if (m4.o.K(task.url, 0, "data:", 0, 5, true)) {
                                final byte[] bytes = DownloadManager.decodeDataUrl(task.url);
                                total = bytes.length;
                                in = new ByteArrayInputStream(bytes);
                            } else {
                                // Only non-POST requests are fetched here; a POST download fails
                                // with "not GET" and goes through the cleanup path.
                                if (task.postRequest) {
                                    throw new IOException("not GET");
                                }
                                final HttpURLConnection conn =
                                        k1.b_2.y(task.url, task.userAgent, task.cookies, task.referer, 60000);
                                task.connection = conn;
                                final int responseCode = conn.getResponseCode();
                                // Any status outside 200 to 299 throws, so the partial file is
                                // removed and the state becomes "failed".
                                if (200 > responseCode || responseCode >= 300) {
                                    throw new IOException("HTTP " + conn.getResponseCode());
                                }
                                // A length of -1 means unknown, and total then keeps
                                // task.totalBytes.
                                if (conn.getContentLengthLong() >= 0L) {
                                    total = conn.getContentLengthLong();
                                }
                                in = conn.getInputStream();
                            }
                            out = m.openOutput(task);
                            final byte[] buf = new byte[65536];
                            long lastEmit = 0L;
                            try {
                                while (true) {
                                    // Cancellation is checked once per chunk, so it takes effect
                                    // only after the current read returns.
                                    if (task.canceled) {
                                        throw new IOException("canceled");
                                    }
                                    final int n = in.read(buf);
                                    if (n < 0) {
                                        break;
                                    }
                                    out.write(buf, 0, n);
                                    done += n;
                                    final long now = SystemClock.uptimeMillis();
                                    // Throttle progress updates.
                                    if (now - lastEmit > 300L) {
                                        m.emitProgress(task, done, total);
                                        lastEmit = now;
                                    }
                                }
                            } catch (Throwable t) {
                                k1.b_2.g(in, t);
                                throw t;
                            }
                            in.close();
                            out.close();
                            // Nulling out keeps the catch block from closing the stream again.
                            out = null;

                            // onFinished runs before the state becomes "done", and that final emit
                            // carries the full byte count.
                            m.onFinished(task);
                            task.state = "done";
                            m.emitProgress(task, done, total);
                        } catch (Exception e) {
                            if (out != null) {
                                try { out.close(); } catch (Exception ignored) { }
                            }
                            // Remove the partially written file.
                            try {
                                // On API 29 and later the output is a content Uri, deleted through
                                // the resolver. Older versions track a File in pendingFiles keyed
                                // by task id.
                                if (Build.VERSION.SDK_INT >= 29) {
                                    final Uri mediaUri = task.mediaUri;
                                    if (mediaUri != null) {
                                        m.context.getContentResolver().delete(mediaUri, null, null);
                                    }
                                } else {
                                    final File partial = (File) m.pendingFiles.remove(task.id);
                                    if (partial != null) partial.delete();
                                }
                            } catch (Exception ignored) { }
                            task.mediaUri = null;
                            // Cancellation also arrives as an IOException, so the canceled flag,
                            // not the exception, decides between "canceled" and "failed".
                            task.state = !task.canceled ? "failed" : "canceled";
                            m.emitProgress(task, done, total);
                        }
                    } finally {
                        // Runs on every path, including success. For data: URLs no connection is
                        // stored by this case.
                        final HttpURLConnection toClose = task.connection;
                        if (toClose != null) {
                            try { toClose.disconnect(); } catch (Exception ignored) { }
                        }
                    }
                }
                case 13 -> {
                    final DownloadManager m = (DownloadManager) payload;
                    final JSONObject state = (JSONObject) extra;
                    final JsBridge bridge = m.bridge;
                    bridge.emit("download.state", state);
                }
                case 14 -> {
                    final MainActivity activity = (MainActivity) payload;
                    activity.openUrl((String) extra);
                }
                case 15 -> {
                    final MainActivity activity = (MainActivity) payload;
                    activity.sendEvent("debug.task", (JSONObject) extra);
                }
                case 16 -> ((f4.l_2) payload).h((JSONObject) extra);
                case 17 -> PushManager.handle((String) payload, (JSONObject) extra);
                case 18 -> {
                    final g4.l_2 answered = (g4.l_2) payload;
                    final ResultCallback callback = (ResultCallback) extra;
                    final JSONObject json = new JSONObject().put("ok", false);
                    WebTabManager.replyOnce(answered, callback, json);
                }
                case 19 -> {
                    final g4.l_2 replied = (g4.l_2) payload;
                    final ResponseCallback callback = (ResponseCallback) extra;
                    // The flag is set before replying, so whichever of the timeout or the normal
                    // reply comes first answers the callback, and only once.
                    if (!replied.b) {
                        replied.b = true;
                        callback.reply(null, "\ucc44\uc6b0\uae30 \uc2dc\uac04 \ucd08\uacfc");
                    }
                }
                case 20 -> {
                    final ResponseCallback callback = (ResponseCallback) payload;
                    final v3.c_2 result = (v3.c_2) extra;
                    callback.reply(result.b, result.c);
                }
                case 21 -> {
                    final ViewGroup parent = (FrameLayout) payload;
                    final TextView view = (TextView) extra;
                    // Removal errors are ignored; the view may already be gone.
                    try { parent.removeView(view); } catch (Exception ignored) { }
                }
                case 22 -> {
                    final WebView view = (WebView) payload;
                    final WebTabManager tab = (WebTabManager) extra;
                    try {
                        // The view is stopped and detached from the container before destroy(), so
                        // no destroyed view stays attached. Failures are ignored because the tab
                        // is being discarded.
                        view.stopLoading();
                        tab.container.removeView(view);
                        view.destroy();
                    } catch (Exception ignored) { }
                }
                default -> {
                    final g4.l_2 replied = (g4.l_2) payload;
                    final ResponseCallback callback = (ResponseCallback) extra;
                    // Same check-and-set as case 19, so the callback is answered once.
                    if (!replied.b) {
                        replied.b = true;
                        callback.reply(null, "\ub9e1\uae30\uae30 \uc2e4\ud589 \uc2dc\uac04 \ucd08\uacfc");
                    }
                }
            }
        } catch (Throwable t) {
            // Checked exceptions from the cases, such as the IOException thrown in case 12, leave
            // run() unchanged instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    /** OAuth PKCE sign-in with a local loopback redirect listener and token exchange. */
    private void runOAuthLogin() {
        try {
            final ChatGptAuthManager m = (ChatGptAuthManager) payload;
            final v4.b_2 slot = (v4.b_2) m.slot;
            final String clientId = (String) m.clientId;
            final SecureRandom random = (SecureRandom) m.metrics;
            final AtomicBoolean active = (AtomicBoolean) m.signInActive;
            final ResponseCallback callback = (ResponseCallback) extra;
            ServerSocket server = null;
            try {
                // PKCE verifier and S256 challenge, plus random state and nonce.
                final byte[] verifier = new byte[32];
                random.nextBytes(verifier);
                final String codeVerifier = UrlUtils.base64Encode(verifier);
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The challenge is the SHA-256 of the encoded verifier string's bytes, not of the
                // raw random bytes, and codeVerifier is sent unchanged in the token exchange.
                final byte[] challenge = digest.digest(codeVerifier.getBytes(m4.a_2.b));
                final String codeChallenge = UrlUtils.base64Encode(challenge);
                final byte[] stateBytes = new byte[24];
                random.nextBytes(stateBytes);
                final String state = UrlUtils.base64Encode(stateBytes);
                final byte[] nonceBytes = new byte[24];
                random.nextBytes(nonceBytes);
                final String nonce = UrlUtils.base64Encode(nonceBytes);

                // Prefer the fixed callback port, fall back to any free port.
                final InetAddress loopback = InetAddress.getByName("127.0.0.1");
                // Port 1455 is tried first; port 0 lets the system choose any free port. Only if
                // both binds return null does sign-in fail.
                server = ChatGptAuthManager.bindServerSocket(loopback, 1455);
                if (server == null) {
                    server = ChatGptAuthManager.bindServerSocket(loopback, 0);
                    if (server == null) {
                        throw new BridgeFailure("\ub85c\uadf8\uc778 \ub9ac\uc2a4\ub108\ub97c \uc5f4 \uc218 \uc5c6\uc74c", 0);
                    }
                }
                // This exact string is sent again in the token exchange below, and it is built
                // from the actually bound port, so it matches whichever bind succeeded.
                final String redirectUri =
                        "http://127.0.0.1:" + server.getLocalPort() + "/auth/callback";

                final Uri authUrl = Uri.parse("https://auth.openai.com/api/accounts/authorize").buildUpon()
                        .appendQueryParameter("client_id", clientId)
                        .appendQueryParameter("response_type", "code")
                        .appendQueryParameter("redirect_uri", redirectUri)
                        .appendQueryParameter("scope", "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct")
                        .appendQueryParameter("resource", "https://api.openai.com/v1")
                        .appendQueryParameter("state", state)
                        .appendQueryParameter("nonce", nonce)
                        .appendQueryParameter("code_challenge", codeChallenge)
                        .appendQueryParameter("code_challenge_method", "S256")
                        .appendQueryParameter("ext_agent_host_id", m.getOrCreateHostId())
                        .build();

                final CompletableFuture<Boolean> opened = new CompletableFuture<>();
                slot.h(new WorkTask(opened, m, authUrl, 0));
                // Blocks this thread until the browser-open task completes the future. False
                // aborts before the listener starts waiting.
                if (!opened.get()) {
                    throw new BridgeFailure("\ube0c\ub77c\uc6b0\uc800\ub97c \uc5f4 \uc218 \uc5c6\uc74c", 0);
                }

                // Wait up to five minutes for the redirect carrying the authorization code.
                final long deadline = System.currentTimeMillis() + 300000L;
                String code = null;
                while (code == null) {
                    final long left = deadline - System.currentTimeMillis();
                    if (left <= 0L) {
                        throw new BridgeFailure("\ub85c\uadf8\uc778 \uc2dc\uac04 \ucd08\uacfc(5\ubd84)", 0);
                    }
                    // The timeout is reset to the time left on each pass, so stray connections
                    // never stretch the total wait past the deadline. For example, a stray request
                    // at 120000 ms leaves the next accept at most 180000 ms. The left <= 0 check
                    // above matters because setSoTimeout(0) would mean waiting forever, and left
                    // is at most 300000, so the int cast cannot overflow.
                    server.setSoTimeout((int) left);
                    final Socket client;
                    try {
                        client = server.accept();
                    } catch (SocketTimeoutException te) {
                        throw new BridgeFailure("\ub85c\uadf8\uc778 \uc2dc\uac04 \ucd08\uacfc(5\ubd84)", 0);
                    }
                    try {
                        w4.b_2 parsed;
                        try {
                            // readCallback is given the expected state. Any request it throws on
                            // counts as ignored, and the loop keeps listening; only a code or an
                            // explicit error result ends the wait.
                            parsed = ChatGptAuthManager.readCallback(client, state);
                        } catch (Exception ignored) {
                            parsed = CallbackIgnored.INSTANCE;
                        }
                        if (parsed instanceof CallbackCode) {
                            code = ((CallbackCode) parsed).code;
                        } else if (parsed instanceof CallbackError) {
                            throw new BridgeFailure("\ub85c\uadf8\uc778 \uac70\ubd80: " + ((CallbackError) parsed).error);
                        }
                    } catch (Throwable t) {
                        k1.b_2.g(client, t);
                        throw t;
                    }
                    k1.b_2.g(client, null);
                }
                // The listener is closed as soon as a code arrives, so the port is released before
                // the network exchange. Nulling it keeps the finally block from closing it a
                // second time.
                server.close();
                server = null;

                // Exchange the authorization code for tokens.
                final v3.c_2 resp = ChatGptAuthManager.postForm("https://auth.openai.com/api/accounts/oauth/token",
                        new v3.c_2[]{
                                new v3.c_2("grant_type", "authorization_code"),
                                new v3.c_2("client_id", clientId),
                                new v3.c_2("code", code),
                                new v3.c_2("code_verifier", codeVerifier),
                                new v3.c_2("redirect_uri", redirectUri),
                                new v3.c_2("resource", "https://api.openai.com/v1"),
                        });
                final int status = ((Number) resp.b).intValue();
                if (200 > status || status >= 300) {
                    throw new BridgeFailure("\ud1a0\ud070 \uad50\ud658 \uc2e4\ud328(HTTP " + resp.b + ")");
                }
                final JSONObject tok = new JSONObject((String) resp.c);
                final String accessToken = tok.getString("access_token");
                // A missing refresh token is stored as an empty string. Case 11 treats an empty
                // refresh token as nothing to revoke.
                final String refreshToken = tok.optString("refresh_token", "");
                final long now = System.currentTimeMillis();
                // expires_in is in seconds and defaults to 3600. For example, expires_in 3600 at
                // now = 1000000 gives 3600000 + 1000000 = 4600000 ms.
                final long expMs = tok.optLong("expires_in", 3600L) * 1000 + now;
                final String idToken = tok.optString("id_token", "");
                final JSONObject tokens = new JSONObject().put("access", accessToken)
                        .put("refresh", refreshToken)
                        .put("expiresAt", expMs)
                        .put("idToken", idToken);

                final CredentialStore store = (CredentialStore) m.store;
                store.save("chatgpt", tokens.toString(), "https://api.openai.com");
                slot.h(new CleanupTask(0, m));

                final JSONObject result = new JSONObject().put("signedIn", true);
                final String email = ChatGptAuthManager.emailFromIdToken(idToken);
                if (email != null) {
                    result.put("email", email);
                }
                callback.reply(result, null);
            } catch (BridgeFailure e) {
                callback.reply(null, e.getMessage());
            } catch (Exception e) {
                callback.reply(null, "\ub85c\uadf8\uc778 \uc2e4\ud328: " + e.getClass().getSimpleName());
            } finally {
                if (server != null) {
                    try { server.close(); } catch (Exception ignored) { }
                }
                // Cleared on every outcome, failures included, so a later sign-in can start.
                active.set(false);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the type parameter is erased, so the throwable propagates
        // unchanged whether checked or not. The RuntimeException return type only lets callers
        // write "throw sneakyThrow(t)" so the compiler treats that branch as ending.
        throw (T) thrown;
    }
}
