/*
 * Runs the app's two sign-in flows end to end under Robolectric: an AppHost sends bridge ops and
 * collects replies and events, and SignInServer answers the token requests. Before each test, the
 * server is started and a fresh host is built. The helpers start a sign-in, complete its redirect
 * and return the reply. For the account flow the redirect goes through the dialog's page; for
 * chatgpt the host browses to the URL the app opened. The tests then check status ops, stored
 * tokens, refresh, sign-out and the rules for accepting redirects. They wait for background work
 * by polling with until().
 */
package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import app.webbridge.OAuthLoginManager;
import com.evrevik.browser.stubs.SignInServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import kotlin.Pair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in: the account (dialog + custom-scheme redirect) and ChatGPT (system browser + loopback listener). */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Token endpoint that refreshGrant replays the chatgpt refresh token against after sign-out; a
     * 400 there shows the token no longer works.
     */
    static final String TOKEN_URL = "https://auth.openai.com/api/accounts/oauth/token";
    AppHost host;
    /**
     * Data of the latest account.changed event, set by accountSignIn only when the reply is ok, so
     * after a failed sign-in it keeps whatever an earlier call stored.
     */
    JSONObject changed;

    @Before
    public void start() throws Throwable {
        SignInServer.start();
        host = new AppHost();
    }

    /** account.signIn through the dialog's page: the reply, and on success after its account.changed event. */
    JSONObject accountSignIn(String challenge) throws Throwable {
        // The message count before sending lets host.event look only at messages that arrive from
        // here on, not at an account.changed left by an earlier sign-in.
        int from = host.messages.size();
        long id = host.send("account.signIn", new JSONObject());
        // With a null challenge the page completes normally; the tests pass "wrong" to get a code
        // that the exchange then refuses with invalid_grant.
        host.dialogPage(challenge);
        JSONObject reply = host.reply(id);
        if (reply.getBoolean("ok")) changed = host.event("account.changed", from).getJSONObject("data");
        return reply;
    }

    JSONObject chatgptSignIn(String challenge) throws Throwable {
        long id = host.send("chatgpt.signIn", new JSONObject());
        // browserUrl waits for the app to open the system browser; withChallenge adjusts that URL,
        // and browsing it carries the redirect back to the app's listener.
        host.browse(AppHost.withChallenge(browserUrl(), challenge));
        return host.reply(id);
    }

    /** The URL the app sent to the system browser (waits for the sign-in thread to send it). */
    String browserUrl() {
        Intent[] seen = new Intent[1];
        // The one-slot array carries the intent out of the lambda; each poll takes the next
        // started activity, so any started activity that is not ACTION_VIEW is skipped while
        // waiting.
        until(() -> (seen[0] = host.nextStartedActivity()) != null && Intent.ACTION_VIEW.equals(seen[0].getAction()));
        return seen[0].getDataString();
    }

    JSONObject status(String op) throws Throwable {
        // Only the result object is returned, so a failed call surfaces as a JSONException from
        // getJSONObject rather than a false ok.
        return host.call(op, new JSONObject()).getJSONObject("result");
    }

    void until(BooleanSupplier done) {
        // Gives a 20-second deadline; host.settle(20) lets queued work run between checks, and the
        // assert fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle(20);
        }
    }

    /** A refresh_token grant sent straight to the sign-in server: its HTTP status. */
    static int refreshGrant(String url, String clientId, String refreshToken) throws Exception {
        // Posts the form directly, bypassing the app's stored session, and returns the first
        // element of postForm's Pair, which holds the HTTP status.
        return OAuthLoginManager.postForm(url, new Pair<>("grant_type", "refresh_token"),
                new Pair<>("client_id", clientId), new Pair<>("refresh_token", refreshToken)).getFirst();
    }

    @Test
    public void accountSignInShowsTheNameFromTheIdToken() throws Throwable {
        JSONObject reply = accountSignIn(null);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals(SignInServer.NAME, reply.getJSONObject("result").getString("name"));
        assertEquals(SignInServer.NAME, changed.getString("name"));
        assertNull(host.activity.account.authDialog);
    }

    @Test
    public void accountStatus() throws Throwable {
        assertFalse(status("account.status").getBoolean("signedIn"));
        accountSignIn(null);
        JSONObject st = status("account.status");
        assertTrue(st.getBoolean("signedIn"));
        assertEquals(SignInServer.NAME, st.getString("name"));
        // accessExp is in epoch seconds, so it is compared with now/1000 plus EXPIRES_IN within 30
        // s. For example, at 1,700,000,000 s with EXPIRES_IN 3600 it must lie between
        // 1,700,003,570 and 1,700,003,630.
        assertEquals(System.currentTimeMillis() / 1000.0 + SignInServer.EXPIRES_IN, st.getDouble("accessExp"), 30);
    }

    @Test
    public void accountRefreshSpendsTheRefreshToken() throws Throwable {
        accountSignIn(null);
        String access = host.activity.account.loadSession().accessToken;
        JSONObject reply = host.call("account.refresh", new JSONObject());
        assertTrue(reply.toString(), reply.getJSONObject("result").getBoolean("signedIn"));
        // A refresh that spends the refresh token must also store a new access token.
        assertNotEquals(access, host.activity.account.loadSession().accessToken);
        // a refresh answered just as a sign-in ends still gets its reply
        CountDownLatch hold = new CountDownLatch(1);
        // This task parks the account executor's work until countDown, so the sign-in and the
        // refresh are both sent while it waits.
        host.activity.account.executor.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        long signIn = host.send("account.signIn", new JSONObject());
        host.dialogPage(null);
        long refresh = host.send("account.refresh", new JSONObject());
        hold.countDown();
        // get() returns only after this empty task has run on the executor, so the replies are
        // read after the released work has been reached.
        host.activity.account.executor.submit(() -> { }).get();
        assertTrue(host.reply(signIn).getBoolean("ok"));
        assertTrue(host.reply(refresh).getBoolean("ok"));
    }

    @Test
    public void accountSignOutGivesTheLogoutUrl() throws Throwable {
        accountSignIn(null);
        String idToken = host.activity.account.loadSession().idToken;
        int from = host.messages.size();
        JSONObject result = host.call("account.signOut", new JSONObject()).getJSONObject("result");
        // The expected URL carries the stored id token as id_token_hint, so the token must still
        // be readable when the URL is built.
        assertEquals("https://auth.example/connect/logout?client_id=&id_token_hint=" + idToken, result.getString("logoutUrl"));
        assertFalse(host.event("account.changed", from).getJSONObject("data").getBoolean("signedIn"));
        assertFalse(status("account.status").getBoolean("signedIn"));
    }

    @Test
    public void keepAliveRefreshesWhileResumed() throws Throwable {
        accountSignIn(null);
        String access = host.activity.account.loadSession().accessToken;
        // Moves the host's clock five minutes; the loop below passes only once a keep-alive
        // refresh has replaced the access token.
        host.advance(300_000);
        until(() -> !access.equals(host.activity.account.loadSession().accessToken));
    }

    @Test
    public void chatgptStatus() throws Throwable {
        // The signed-out status must be exactly this object, with no email or other fields.
        assertEquals("{\"signedIn\":false}", status("chatgpt.status").toString());
        chatgptSignIn(null);
        JSONObject st = status("chatgpt.status");
        assertTrue(st.getBoolean("signedIn"));
        assertEquals(SignInServer.EMAIL, st.getString("email"));
    }

    @Test
    public void chatgptSignInThroughTheSystemBrowser() throws Throwable {
        JSONObject reply = chatgptSignIn(null);
        assertEquals(SignInServer.EMAIL, reply.getJSONObject("result").getString("email"));
        assertNotNull(host.activity.chatgpt.loadTokens().accessToken);
        // the app is brought back to the front
        Intent[] seen = new Intent[1];
        // After the token exchange, the next started activity must target MainActivity.
        until(() -> (seen[0] = host.nextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), seen[0].getComponent().getClassName());
    }

    @Test
    public void chatgptSignOutRevokesTheRefreshToken() throws Throwable {
        chatgptSignIn(null);
        String refresh = host.activity.chatgpt.loadTokens().refreshToken;
        assertTrue(host.call("chatgpt.signOut", new JSONObject()).getBoolean("ok"));
        assertFalse(status("chatgpt.status").getBoolean("signedIn"));
        // Waits until no thread named browser-chatgpt is alive, so the sign-out's background work
        // has ended before the revoked token is tried.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("browser-chatgpt")));
        assertEquals(400, refreshGrant(TOKEN_URL, "YOUR_CHATGPT_CLIENT_ID", refresh));
    }

    @Test
    public void codesRedeemedWithTheWrongVerifierAreRefused() throws Throwable {
        assertEquals("invalid_grant", accountSignIn("wrong").getString("error"));
        assertFalse(status("account.status").getBoolean("signedIn"));
        // The chatgpt flow reports the token endpoint's HTTP 400 inside its own error message
        // instead of the server's error code.
        assertEquals("\ud1a0\ud070 \uad50\ud658 \uc2e4\ud328(HTTP 400)", chatgptSignIn("wrong").getString("error"));
        assertFalse(status("chatgpt.status").getBoolean("signedIn"));
    }

    @Test
    public void refusedRefreshTokenSignsTheAccountOut() throws Throwable {
        accountSignIn(null);
        // the refresh token is spent elsewhere, so the server refuses the app's copy
        assertEquals(200, refreshGrant("https://auth.example/oauth2/token", "YOUR_CLIENT_ID",
                host.activity.account.loadSession().refreshToken));
        // Marked after the direct grant, so the account.changed found below is the one sent by the
        // failed refresh.
        int from = host.messages.size();
        assertEquals("\ub514\uc9c0\ud138\uc5b4\uc2a4 \ub2e4\uc2dc \ub85c\uadf8\uc778", host.call("account.refresh", new JSONObject()).getString("error"));
        assertFalse(host.event("account.changed", from).getJSONObject("data").getBoolean("signedIn"));
        // The refused refresh removes the stored session, not just the signed-in flag.
        assertNull(host.activity.account.loadSession());
    }

    @Test
    public void accountRedirectRules() throws Throwable {
        long id = host.send("account.signIn", new JSONObject());
        // The state is read back from the authorize URL last loaded in the dialog's WebView.
        String state = Uri.parse(org.robolectric.Shadows.shadowOf(host.dialogWebView()).getLastLoadedUrl()).getQueryParameter("state");
        String cb = OAuthLoginManager.REDIRECT_URI;
        // another state, a repeated parameter and another app scheme are not taken; https still loads
        assertTrue(host.dialogNavigate(cb + "?code=x&state=other"));
        assertTrue(host.dialogNavigate(cb + "?code=x&state=" + state + "&state=" + state));
        assertTrue(host.dialogNavigate("com.example.browser:/oauth/callback?code=x&state=" + state));
        assertFalse(host.dialogNavigate("https://auth.example/help"));
        host.settle(200);
        // Still present, so none of the rejected redirects closed the dialog.
        assertNotNull(host.activity.account.authDialog);
        // the server's error ends the login
        host.dialogNavigate(cb + "?error=access_denied&state=" + state);
        assertEquals("\ub85c\uadf8\uc778 \uac70\ubd80: access_denied", host.reply(id).getString("error"));
        // closing the dialog cancels, and so does the ten-minute timeout
        id = host.send("account.signIn", new JSONObject());
        host.activity.account.authDialog.close();
        assertEquals("\ub85c\uadf8\uc778 \ucde8\uc18c", host.reply(id).getString("error"));
        id = host.send("account.signIn", new JSONObject());
        // Exactly ten minutes on the host's clock is enough to hit the sign-in timeout.
        host.advance(10 * 60 * 1000L);
        assertEquals("\ub85c\uadf8\uc778 \uc2dc\uac04 \ucd08\uacfc", host.reply(id).getString("error"));
    }

    @Test
    public void chatgptListenerRules() throws Throwable {
        long id = host.send("chatgpt.signIn", new JSONObject());
        Uri authorize = Uri.parse(browserUrl());
        // A second sign-in while one is pending fails at once instead of queueing.
        assertEquals("\uc774\ubbf8 \ub85c\uadf8\uc778 \uc911", host.call("chatgpt.signIn", new JSONObject()).getString("error"));
        // The redirect_uri from the authorize URL is the app's loopback listener, reached directly
        // below.
        String cb = authorize.getQueryParameter("redirect_uri");
        // a request without the state is ignored and the listener keeps waiting
        HttpURLConnection stray = (HttpURLConnection) new URL(cb + "?code=x&state=other").openConnection();
        // This request goes straight to the listener, not through host.browse, and its wrong state
        // earns a 404.
        assertEquals(404, stray.getResponseCode());
        // The state is URL-encoded because it is placed raw into the query string.
        host.browse(cb + "?error=access_denied&state=" + Uri.encode(authorize.getQueryParameter("state")));
        assertEquals("\ub85c\uadf8\uc778 \uac70\ubd80: access_denied", host.reply(id).getString("error"));
        // the failed attempt leaves the manager free for the next one
        until(() -> !((java.util.concurrent.atomic.AtomicBoolean) host.activity.chatgpt.busy).get());
        assertTrue(chatgptSignIn(null).getBoolean("ok"));
    }
}
