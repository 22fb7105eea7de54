/*
 * Dispatches one of many small jobs by the integer kind, with payload and extra carrying that
 * job's two inputs, so that a single Runnable type can be posted to handlers and executors.
 * Several kinds bridge a blocking call into a future or task completion, and others deliver a
 * callback on the right thread or tear down views. One kind chains to another: kind 7 does its
 * session work, then posts a kind 8 runnable to the login manager's main handler to report the
 * result. Kind 10 runs a full PKCE sign-in over a loopback listener, and kind 12 streams a
 * download to storage with throttled progress and cleanup on failure.
 */
package app.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.geo.LocationSink;
import app.oauth.ChatGptAuthManager;
import app.storage.TokenStore;
import app.webbridge.AuthTokens;
import app.webbridge.BridgeFailure;
import app.webbridge.CallbackCode;
import app.webbridge.CallbackError;
import app.webbridge.CallbackIgnored;
import app.webbridge.CallbackResult;
import app.webbridge.CleanupTask;
import app.webbridge.DownloadManager;
import app.webbridge.DownloadTask;
import app.webbridge.JsBridgeCall;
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
import com.google.android.gms.tasks.TaskCompletionSource;

import androidx.concurrent.futures.CallbackToFutureAdapter;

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

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

import org.json.JSONObject;

/** Runs one of several small background or UI tasks, selected by {@code kind}. */
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run; any value above 22 falls through to the default timeout reply.
     */
    public final int kind;
    /**
     * First input for the chosen kind; its expected type differs per kind and is cast without
     * checks, so a mismatch fails with ClassCastException.
     */
    public final Object payload;
    /**
     * Second input for the chosen kind, usually the completion target or callback that receives
     * the outcome.
     */
    public final Object extra;

    public TaskRunnable(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Every Throwable is rethrown unchanged through sneakyThrow, which lets checked exceptions
        // escape run() even though it cannot declare them.
        try {
            switch (kind) {
                case 0 -> {
                    FirebaseMessaging messaging = (FirebaseMessaging) payload;
                    TaskCompletionSource source = (TaskCompletionSource) extra;
                    try {
                        // Blocks this thread until the token arrives, so this kind must not run on
                        // the main thread; any failure completes the task source exceptionally
                        // instead of propagating.
                        source.setResult(messaging.blockingGetToken());
                    } catch (Exception e) {
                        source.setException(e);
                    }
                }
                case 1 -> {
                    Callable item = (Callable) payload;
                    TaskCompletionSource handle = (TaskCompletionSource) extra;
                    try {
                        // Generic bridge: runs the Callable on this thread and moves its value or
                        // exception into the task source.
                        handle.setResult(item.call());
                    } catch (Exception e) {
                        handle.setException(e);
                    }
                }
                case 2 -> {
                    JobService service = (JobInfoSchedulerService) payload;
                    JobParameters params = (JobParameters) extra;
                    // Passing false for the reschedule flag tells the job scheduler the work is
                    // finished and must not be retried.
                    service.jobFinished(params, false);
                }
                case 3 -> {
                    // Firebase's OptionalProvider.set: package-private firebase-components state
                    // that no public API reaches; the library runs its own copy.
                }
                case 4 -> {
                    // Firebase's LazySet.add: the same.
                }
                case 5 -> {
                    // firebase-common's CustomThreadFactory thread body: the same.
                }
                case 6 -> {
                    final Callable callable = (Callable) payload;
                    final CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) extra;
                    try {
                        // Same bridge as kind 1, but completes an androidx Completer, so the
                        // ListenableFuture built by CallbackToFutureAdapter resolves with the
                        // value or exception.
                        final Object value = callable.call();
                        completer.set(value);
                    } catch (Exception ex) {
                        completer.setException(ex);
                    }
                }
                case 7 -> {
                    final OAuthLoginManager account = (OAuthLoginManager) payload;
                    final ResponseCallback callback = (ResponseCallback) extra;

                    Object result;
                    try {
                        // The access-token call runs first, so an expired session is refreshed, or
                        // fails, before the status is read.
                        account.getAccessToken();
                        result = account.getSessionStatus();
                    } catch (BridgeFailure e) {
                        // The result is held in Kotlin's Result form: a success stays the raw
                        // JSONObject, while a failure is wrapped in Result.Failure, which kind 8
                        // unwraps.
                        result = ResultKt.createFailure(e);
                    } catch (Exception e) {
                        // Exceptions other than BridgeFailure are reported only by class simple
                        // name after a fixed prefix, so their messages never reach the callback.
                        result = ResultKt.createFailure(new BridgeFailure("\uac31\uc2e0 \uc2e4\ud328: ".concat(e.getClass().getSimpleName())));
                    }
                    // Deliver the result back on the handler's thread.
                    account.mainHandler.post(new TaskRunnable(8, result, callback));
                }
                case 8 -> {
                    final Object result = payload;
                    final ResponseCallback callback = (ResponseCallback) extra;
                    // A plain JSONObject counts as success, and only a Result.Failure carries an
                    // exception.
                    final Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (error == null) {
                        callback.invoke((JSONObject) result, null);
                    } else {
                        final String message = error.getMessage();
                        // A failure whose exception has a null message falls back to the fixed
                        // prefix text alone.
                        callback.invoke(null, message != null ? message : "\uac31\uc2e0 \uc2e4\ud328");
                    }
                }
                case 9 -> {
                    final LoginWebDialog dialog = (LoginWebDialog) payload;
                    final LinkedHashMap params = (LinkedHashMap) extra;
                    // The dialog closes only when it is not already closing and the success
                    // handler returns true for these parameters; if the handler rejects them, the
                    // dialog stays open.
                    if (!dialog.closing && (Boolean) dialog.onSuccess.invoke(params)) {
                        dialog.close();
                    }
                }
                case 10 -> runOAuthLogin();
                case 11 -> {
                    final ChatGptAuthManager auth = (ChatGptAuthManager) payload;
                    final ResultCallback callback = (ResultCallback) extra;
                    try {
                        final AuthTokens tokens;
                        // Loading and deleting under the same lock means no other holder of auth.lock
                        // can read the tokens between the two steps.
                        synchronized (auth.lock) {
                            tokens = auth.loadTokens();
                            ((TokenStore) auth.secrets).remove("chatgpt");
                        }
                        // The callback fires as soon as local tokens are gone, before any network
                        // revocation, so a slow or failing revocation never delays or changes the
                        // sign-out result.
                        callback.invoke(null);
                        if (tokens == null) {
                            // With no stored tokens there is nothing to revoke, and this return
                            // leaves run() directly.
                            return;
                        }
                        // Revocation is attempted only when a non-empty refresh token was stored.
                        if (tokens.refreshToken.length() > 0) {
                            try {
                                final JSONObject discovery = ChatGptAuthManager.fetchDiscovery();
                                String endpoint = discovery == null ? null : discovery.optString("revocation_endpoint");
                                if (endpoint == null) endpoint = "";
                                final URI revUri = new URI(endpoint);
                                // The discovered endpoint is used only if it is https on the exact
                                // expected host, with no explicit port and no user info. For
                                // example, an endpoint written with ":443" is skipped because
                                // getPort returns 443 rather than -1.
                                if (Intrinsics.areEqual(revUri.getScheme(), "https")
                                        && Intrinsics.areEqual(revUri.getHost(), "auth.openai.com")
                                        && revUri.getPort() == -1
                                        && revUri.getRawUserInfo() == null) {
                                    OAuthLoginManager.postForm(endpoint, new Pair[]{
                                            new Pair("token", tokens.refreshToken),
                                            new Pair("token_type_hint", "refresh_token"),
                                            new Pair("client_id", (String) auth.clientId),
                                    });
                                }
                            } catch (Exception ignored) {
                                // Server-side revocation is best effort; the local tokens are already removed.
                            }
                        }
                    } catch (Exception e) {
                        // This is reached only if loading or removing the tokens throws, and then
                        // the callback gets an error string instead of null.
                        callback.invoke("\ub85c\uadf8\uc544\uc6c3 \uc2e4\ud328: ".concat(e.getClass().getSimpleName()));
                    }
                }
                case 12 -> {
                    final DownloadManager downloads = (DownloadManager) payload;
                    final DownloadTask task = (DownloadTask) extra;
                    // total starts from the task's recorded size and is replaced only when a
                    // better figure is known: the decoded byte count for data URLs, or a
                    // non-negative Content-Length. An unknown length of -1 keeps the original.
                    long done = 0L, total = task.totalBytes;
                    OutputStream out = null;
                    try {
                        try {
                            final InputStream in;
                            // A data: URL, matched case-insensitively, is decoded fully in memory
                            // and needs no network connection.
                            if (kotlin.text.StringsKt.startsWith(task.url, "data:", true)) {
                                final byte[] bytes = DownloadManager.decodeDataUrl(task.url);
                                total = bytes.length;
                                in = new ByteArrayInputStream(bytes);
                            } else {
                                if (task.postRequest) {
                                    // Only GET downloads can be replayed here; a POST request
                                    // fails at once and goes through the failure cleanup below.
                                    throw new IOException("not GET");
                                }
                                final HttpURLConnection conn =
                                        DownloadManager.openConnection(task.url, task.userAgent, task.cookies, task.referer, 60000);
                                // The connection is stored on the task before any reading, so the
                                // finally block can disconnect it even when a later step throws.
                                task.connection = conn;
                                final int responseCode = conn.getResponseCode();
                                // Any status outside 200 to 299 is a failure; a 304 or 404, for
                                // example, throws "HTTP 304" or "HTTP 404".
                                if (200 > responseCode || responseCode >= 300) {
                                    throw new IOException("HTTP " + conn.getResponseCode());
                                }
                                if (conn.getContentLengthLong() >= 0L) {
                                    total = conn.getContentLengthLong();
                                }
                                in = conn.getInputStream();
                            }
                            out = downloads.openOutputStream(task);
                            final byte[] buf = new byte[65536];
                            long lastEmit = 0L;
                            try {
                                while (true) {
                                    // Cancellation is polled before each read, so it takes effect
                                    // within one 64 KiB chunk plus whatever time the current read
                                    // blocks.
                                    if (task.cancelled) {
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
                                        downloads.notifyProgress(task, done, total);
                                        lastEmit = now;
                                    }
                                }
                            } catch (Throwable t) {
                                // The input stream is closed on any read or write failure, with
                                // the close error added as suppressed, and the original error then
                                // reaches the outer catch.
                                kotlin.io.CloseableKt.closeFinally(in, t);
                                throw t;
                            }
                            in.close();
                            out.close();
                            // Clearing out marks the stream as closed, so the failure path does
                            // not close it a second time.
                            out = null;

                            // markComplete runs before the state becomes "done", and that final emit
                            // carries the full byte count.
                            downloads.markComplete(task);
                            task.state = "done";
                            downloads.notifyProgress(task, done, total);
                        } catch (Exception e) {
                            // On failure the output is closed first, so the partial file can be
                            // deleted.
                            if (out != null) {
                                try { out.close(); } catch (Exception ignored) { }
                            }
                            // Remove the partially written file.
                            try {
                                // On API 29 and later the output is a content Uri, deleted through
                                // the resolver. Older versions track a File in savedFiles keyed
                                // by task id.
                                if (Build.VERSION.SDK_INT >= 29) {
                                    final Uri mediaUri = task.uri;
                                    if (mediaUri != null) {
                                        downloads.activity.getContentResolver().delete(mediaUri, null, null);
                                    }
                                } else {
                                    // Removing the entry also drops the task from the pre-29
                                    // tracking map.
                                    final File partial = (File) downloads.savedFiles.remove(task.id);
                                    if (partial != null) partial.delete();
                                }
                            } catch (Exception ignored) { }
                            task.uri = null;
                            // A cancellation and a real error are told apart only by the task's
                            // flag; both report the bytes written so far.
                            task.state = !task.cancelled ? "failed" : "canceled";
                            downloads.notifyProgress(task, done, total);
                        }
                    } finally {
                        // Runs on success and on failure, so every HTTP connection recorded on the
                        // task is released, whatever the outcome.
                        final HttpURLConnection toClose = task.connection;
                        if (toClose != null) {
                            try { toClose.disconnect(); } catch (Exception ignored) { }
                        }
                    }
                }
                case 13 -> {
                    final DownloadManager downloads = (DownloadManager) payload;
                    final JSONObject state = (JSONObject) extra;
                    final JsBridgeCall bridge = downloads.store;
                    // Forwards the download state object to the bridge under the event name
                    // "download.state".
                    bridge.invoke("download.state", state);
                }
                case 14 -> {
                    final MainActivity activity = (MainActivity) payload;
                    // Hands a string message from the activity to the web page.
                    activity.postToWeb((String) extra);
                }
                case 15 -> {
                    final MainActivity activity = (MainActivity) payload;
                    activity.emit("debug.task", (JSONObject) extra);
                }
                // Runs a caller-supplied function with the JSON object; this is used when the
                // caller only needs a delivery thread.
                case 16 -> ((Function1) payload).invoke((JSONObject) extra);
                case 17 -> PushManager.dispatchEvent((String) payload, (JSONObject) extra);
                case 18 -> {
                    final Ref.BooleanRef answered = (Ref.BooleanRef) payload;
                    final ResultCallback callback = (ResultCallback) extra;
                    final JSONObject json = new JSONObject().put("ok", false);
                    // A failure reply of {"ok": false} is handed to completeOnce together with the
                    // shared flag, so the reply is dropped if an answer was already given.
                    WebTabManager.completeOnce(answered, callback, json);
                }
                case 19 -> {
                    final Ref.BooleanRef replied = (Ref.BooleanRef) payload;
                    final ResponseCallback callback = (ResponseCallback) extra;
                    // The shared flag keeps this a one-shot reply: if the real response set it
                    // first, this timeout message is never sent, and once it is set here a late
                    // real response can be ignored the same way.
                    if (!replied.element) {
                        replied.element = true;
                        callback.invoke(null, "\ucc44\uc6b0\uae30 \uc2dc\uac04 \ucd08\uacfc");
                    }
                }
                case 20 -> {
                    final ResponseCallback callback = (ResponseCallback) payload;
                    final Pair result = (Pair) extra;
                    // Forwards a precomputed pair as the callback's result and error arguments, in
                    // that order.
                    callback.invoke(result.getFirst(), result.getSecond());
                }
                case 21 -> {
                    final ViewGroup parent = (FrameLayout) payload;
                    final TextView view = (TextView) extra;
                    // Errors are swallowed, so removing a view that is already detached is
                    // harmless.
                    try { parent.removeView(view); } catch (Exception ignored) { }
                }
                case 22 -> {
                    final WebView view = (WebView) payload;
                    final WebTabManager tabs = (WebTabManager) extra;
                    try {
                        // Loading stops and the WebView leaves the tab container before destroy,
                        // so a destroyed view is never left attached.
                        view.stopLoading();
                        tabs.container.removeView(view);
                        view.destroy();
                    } catch (Exception ignored) { }
                }
                default -> {
                    final Ref.BooleanRef replied = (Ref.BooleanRef) payload;
                    final ResponseCallback callback = (ResponseCallback) extra;
                    // Same one-shot timeout guard as kind 19, with a different fixed message.
                    if (!replied.element) {
                        replied.element = true;
                        callback.invoke(null, "\ub9e1\uae30\uae30 \uc2e4\ud589 \uc2dc\uac04 \ucd08\uacfc");
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** OAuth PKCE sign-in with a local loopback redirect listener and token exchange. */
    private void runOAuthLogin() {
        try {
            // Every auth manager member used below is cast on entry, so a wrong type fails before
            // the listener socket is opened.
            final ChatGptAuthManager auth = (ChatGptAuthManager) payload;
            final LocationSink slot = (LocationSink) auth.listener;
            final String clientId = (String) auth.clientId;
            final SecureRandom random = (SecureRandom) auth.random;
            final AtomicBoolean active = (AtomicBoolean) auth.busy;
            final ResponseCallback callback = (ResponseCallback) extra;
            ServerSocket server = null;
            try {
                // PKCE verifier and S256 challenge, plus random state and nonce.
                final byte[] verifier = new byte[32];
                random.nextBytes(verifier);
                // The verifier comes from 32 random bytes, and the S256 challenge is the SHA-256
                // of the verifier's ASCII text, encoded the same way. The token exchange later
                // sends this same verifier so the server can check it against the challenge.
                final String codeVerifier = UrlUtils.base64Encode(verifier);
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                final byte[] challenge = digest.digest(codeVerifier.getBytes(Charsets.US_ASCII));
                final String codeChallenge = UrlUtils.base64Encode(challenge);
                final byte[] stateBytes = new byte[24];
                random.nextBytes(stateBytes);
                // The state value is passed to readCallback so each incoming redirect can be
                // matched to this sign-in.
                final String state = UrlUtils.base64Encode(stateBytes);
                final byte[] nonceBytes = new byte[24];
                random.nextBytes(nonceBytes);
                final String nonce = UrlUtils.base64Encode(nonceBytes);

                // Prefer the fixed callback port, fall back to any free port.
                final InetAddress loopback = InetAddress.getByName("127.0.0.1");
                // Port 1455 is tried first; if it cannot be bound, port 0 lets the system pick any
                // free port, and only when both fail does sign-in abort.
                server = ChatGptAuthManager.bindServerSocket(loopback, 1455);
                if (server == null) {
                    server = ChatGptAuthManager.bindServerSocket(loopback, 0);
                    if (server == null) {
                        throw new BridgeFailure("\ub85c\uadf8\uc778 \ub9ac\uc2a4\ub108\ub97c \uc5f4 \uc218 \uc5c6\uc74c", 0);
                    }
                }
                // Built from the port actually bound, so it is correct after a fallback; the token
                // exchange must send this exact string again.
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
                        .appendQueryParameter("ext_agent_host_id", auth.getOrCreateHostId())
                        .build();

                // The WorkTask receives this future, and this thread blocks on it until the
                // browser launch reports true or false; false aborts sign-in.
                final CompletableFuture<Boolean> opened = new CompletableFuture<>();
                slot.invoke(new WorkTask(opened, auth, authUrl, 0));
                if (!opened.get()) {
                    throw new BridgeFailure("\ube0c\ub77c\uc6b0\uc800\ub97c \uc5f4 \uc218 \uc5c6\uc74c", 0);
                }

                // Wait up to five minutes for the redirect carrying the authorization code.
                final long deadline = System.currentTimeMillis() + 300000L;
                String code = null;
                while (code == null) {
                    final long left = deadline - System.currentTimeMillis();
                    // Checking for no time left before setSoTimeout matters because a timeout of 0
                    // would mean waiting forever.
                    if (left <= 0L) {
                        throw new BridgeFailure("\ub85c\uadf8\uc778 \uc2dc\uac04 \ucd08\uacfc(5\ubd84)", 0);
                    }
                    // Each accept waits only for the time still left. For example, a stray request
                    // at 120 s leaves 180000 ms for the next accept. The cast is safe because left
                    // never exceeds 300000.
                    server.setSoTimeout((int) left);
                    final Socket client;
                    try {
                        client = server.accept();
                    } catch (SocketTimeoutException te) {
                        throw new BridgeFailure("\ub85c\uadf8\uc778 \uc2dc\uac04 \ucd08\uacfc(5\ubd84)", 0);
                    }
                    try {
                        CallbackResult parsed;
                        try {
                            parsed = ChatGptAuthManager.readCallback(client, state);
                        } catch (Exception ignored) {
                            // Requests that cannot be parsed are treated as ignored, so the loop
                            // keeps waiting instead of failing sign-in.
                            parsed = CallbackIgnored.INSTANCE;
                        }
                        if (parsed instanceof CallbackCode) {
                            code = ((CallbackCode) parsed).code;
                        } else if (parsed instanceof CallbackError) {
                            // An explicit error in the redirect ends sign-in at once with that
                            // error text.
                            throw new BridgeFailure("\ub85c\uadf8\uc778 \uac70\ubd80: " + ((CallbackError) parsed).error);
                        }
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(client, t);
                        throw t;
                    }
                    // The client socket is closed after every request, whether or not it carried
                    // the code.
                    CloseableKt.closeFinally(client, null);
                }
                // Once the code arrives, the listener is closed before the network exchange, and
                // nulling it stops the finally block from closing it twice.
                server.close();
                server = null;

                // Exchange the authorization code for tokens.
                final Pair response = OAuthLoginManager.postForm("https://auth.openai.com/api/accounts/oauth/token",
                        new Pair[]{
                                new Pair("grant_type", "authorization_code"),
                                new Pair("client_id", clientId),
                                new Pair("code", code),
                                new Pair("code_verifier", codeVerifier),
                                new Pair("redirect_uri", redirectUri),
                                new Pair("resource", "https://api.openai.com/v1"),
                        });
                final int status = ((Number) response.getFirst()).intValue();
                // A non-2xx token response aborts sign-in and reports the HTTP status in the
                // message.
                if (200 > status || status >= 300) {
                    throw new BridgeFailure("\ud1a0\ud070 \uad50\ud658 \uc2e4\ud328(HTTP " + response.getFirst() + ")");
                }
                final JSONObject body = new JSONObject((String) response.getSecond());
                final String accessToken = body.getString("access_token");
                final String refreshToken = body.optString("refresh_token", "");
                final long now = System.currentTimeMillis();
                // expires_in is read in seconds, defaulting to 3600, and turned into an absolute
                // time in milliseconds. For example, 3600 gives now plus 3,600,000.
                final long expMs = body.optLong("expires_in", 3600L) * 1000 + now;
                final String idToken = body.optString("id_token", "");
                final JSONObject tokens = new JSONObject().put("access", accessToken)
                        .put("refresh", refreshToken)
                        .put("expiresAt", expMs)
                        .put("idToken", idToken);

                final TokenStore store = (TokenStore) auth.secrets;
                // Stored under the same key that the sign-out kind removes, so the two stay
                // paired.
                store.save("chatgpt", tokens.toString(), "https://api.openai.com");
                slot.invoke(new CleanupTask(0, auth));

                final JSONObject result = new JSONObject().put("signedIn", true);
                // An email is added to the result only when it can be extracted from the ID token;
                // an empty ID token may simply leave it out.
                final String email = ChatGptAuthManager.emailFromIdToken(idToken);
                if (email != null) {
                    result.put("email", email);
                }
                callback.invoke(result, null);
            } catch (BridgeFailure e) {
                // BridgeFailure messages go to the caller as they are, while other exceptions are
                // reduced to a fixed prefix plus the class name.
                callback.invoke(null, e.getMessage());
            } catch (Exception e) {
                callback.invoke(null, "\ub85c\uadf8\uc778 \uc2e4\ud328: " + e.getClass().getSimpleName());
            } finally {
                if (server != null) {
                    try { server.close(); } catch (Exception ignored) { }
                }
                // The busy flag is cleared on every exit, including failures and timeouts, so
                // another sign-in can start.
                active.set(false);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the throwable is thrown as it is; the return type lets
        // callers write throw sneakyThrow(t), but the method never returns.
        throw (T) thrown;
    }
}
