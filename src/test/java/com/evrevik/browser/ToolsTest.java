/*
 * Robolectric tests for the page tools a tab runs for the app: agent actions, text extraction,
 * screenshots, waiting, transcripts, platform calls and account lookup. Each op is sent through
 * AppHost, the script it hands to a tab is read with host.script, and a canned page answer is fed
 * back to check how the reply is validated, cut down or timed out. Replies are matched by the
 * numeric request id returned from host.send or sendHeld, while events are searched in
 * host.messages from a recorded index. host.advance moves the Robolectric clock so timeouts fire
 * without real waiting. The last tests cover the hidden token page behind platform.account and
 * messages that pages post on named channels.
 */
package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;
import app.webbridge.WebTabManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page tools in tabs: tab.agent/agentMode/extract/screenshot/wait/ytTranscript/platform*, platform.account, page messages. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * PAGE is the address every test tab loads. JWKS is the address of the hidden token page, used
     * as the key for finishLoad, script and postFromTab.
     */
    static final String PAGE = "https://files.example/login.html";
    static final String JWKS = "https://map.portal.example/api/common/app-token/jwks.json";
    /**
     * Starts as null and is made by the first tab() call, so every test calls tab() before using
     * host.
     */
    AppHost host;
    /**
     * Request ids for sendHeld, one more for each call.
     */
    long rawId = 1000;

    /** A tab whose page has loaded. */
    String tab() throws Throwable {
        // The host is made lazily here and reused by any later tab() in the same test.
        host = host == null ? new AppHost() : host;
        String t = host.call("tab.create", new JSONObject().put("url", PAGE)).getJSONObject("result").getString("tabId");
        host.finishLoad(t);
        return t;
    }

    JSONObject args(String t) throws Exception {
        return new JSONObject().put("tabId", t);
    }

    /** Posts the op without running the looper after it, so the script the op gave the tab can be read. */
    long sendHeld(String op, JSONObject args) throws Throwable {
        long id = rawId++;
        // The message takes the same path as one from the app's own UI page: the egisNative
        // channel of the activity's WebView, with UI_ORIGIN as its origin.
        SupportLibReflectionUtil.postFromPage(host.activity.webView, "egisNative",
                new JSONObject().put("id", id).put("op", op).put("args", args).toString(), AppHost.UI_ORIGIN, true);
        return id;
    }

    boolean replied(long id) {
        // Pumps pending work first so any reply is delivered before the search. The default of -1
        // means events, which have no id, never match.
        host.pump();
        return host.messages.stream().anyMatch(m -> m.optLong("id", -1) == id);
    }

    static String quoted(Object json) {
        // Wraps the JSON in a JSON string literal, the form in which evaluateJavascript hands back
        // a string result from the page.
        return JSONObject.quote(json.toString());
    }

    @Test
    public void agentRunsItsScriptMarksTheTabBusyAndTimesOut() throws Throwable {
        String t = tab();
        int from = host.messages.size();
        // The agent's own args are a string. They appear JSON-quoted as the second argument of the
        // call expression checked next.
        long id = host.send("tab.agent", args(t).put("op", "click").put("args", "{\"i\":2}"));
        assertEquals("(" + WebTabManager.AGENT_SCRIPT + ")(\"click\", \"{\\\"i\\\":2}\")", host.script(t, null));
        // The tab reports busy while the agent script runs; after 1000 ms the latest message is a
        // state event with busy false.
        assertTrue(host.event("tab.state", from).getJSONObject("data").getBoolean("busy"));
        host.advance(1000);
        assertFalse(host.messages.get(host.messages.size() - 1).getJSONObject("data").getBoolean("busy"));
        assertFalse(replied(id));
        // 15000 ms after the send, the request gets its timeout error.
        host.advance(14000);
        assertEquals("\ub9e1\uae30\uae30 \uc2e4\ud589 \uc2dc\uac04 \ucd08\uacfc", host.reply(id).getString("error"));
    }

    @Test
    public void agentAnswerIsCheckedAndAnsweredOnce() throws Throwable {
        String t = tab();
        long id = host.send("tab.agent", args(t).put("op", "snapshot"));
        // ok is 1 rather than true, so the result is ok false. The 300-character error is cut to
        // 200, and the empty items list is kept.
        host.script(t, quoted(new JSONObject().put("ok", 1).put("error", "e".repeat(300)).put("items", new JSONArray())));
        JSONObject r = host.reply(id).getJSONObject("result");
        assertFalse(r.getBoolean("ok"));
        assertEquals(200, r.getString("error").length());
        assertEquals(0, r.getJSONArray("items").length());
        // Going past the timeout does not add a second reply: only one message carries this id.
        host.advance(15000);
        assertEquals(1, host.messages.stream().filter(m -> m.optLong("id", -1) == id).count());
        long bad = host.send("tab.agent", args(t).put("op", "snapshot"));
        // A JSON string that does not hold an object yields the agent failure error.
        host.script(t, "\"not json\"");
        assertEquals("\ub9e1\uae30\uae30 \uc2e4\ud589 \uc2e4\ud328", host.reply(bad).getString("error"));
    }

    @Test
    public void agentModeSwitchesTapReportsAndPrivateHosts() throws Throwable {
        String t = tab();
        host.postFromTab(t, "egisPage", "{\"id\":\"tap\"}");
        int from = host.messages.size();
        // Once agent mode is on, a tap message from the page emits tab.userTap with trusted false.
        assertTrue(host.call("tab.agentMode", args(t).put("on", true)).getBoolean("ok"));
        host.postFromTab(t, "egisPage", "{\"id\":\"tap\"}");
        JSONObject tap = host.event("tab.userTap", from).getJSONObject("data");
        assertEquals(t, tap.getString("tabId"));
        assertFalse(tap.getBoolean("trusted"));
        // In agent mode, a link to localhost is stopped with reason private.
        assertTrue(host.link(t, "http://localhost:8080/admin"));
        assertEquals("private", host.event("tab.blocked", from).getJSONObject("data").getString("reason"));
        host.call("tab.agentMode", args(t).put("on", false));
        int off = host.messages.size();
        host.postFromTab(t, "egisPage", "{\"id\":\"tap\"}");
        // With agent mode off, the same localhost link goes ahead in this tab.
        assertFalse(host.link(t, "http://localhost:8080/admin"));
        // After agent mode is off, taps and links produce no events other than tab.state.
        assertTrue(host.messages.subList(off, host.messages.size()).stream().noneMatch(m -> m.has("event")
                && !m.optString("event").equals("tab.state")));
    }

    @Test
    public void extractSendsItsScriptAndTimesOut() throws Throwable {
        String t = tab();
        long id = host.send("tab.extract", args(t).put("maxChars", 500));
        // maxChars is passed to the extract script as its only argument.
        assertEquals("(" + WebTabManager.EXTRACT_SCRIPT + ")(500)", host.script(t, null));
        host.advance(9000);
        assertFalse(replied(id));
        // No reply comes at 9000 ms; the timeout error arrives at 10000 ms.
        host.advance(1000);
        assertEquals("\ud398\uc774\uc9c0\uac00 \uc751\ub2f5\ud558\uc9c0 \uc54a\uc74c(10\ucd08)", host.reply(id).getString("error"));
    }

    @Test
    public void extractShapesThePageAnswer() throws Throwable {
        String t = tab();
        long id = host.send("tab.extract", args(t).put("maxChars", 3));
        // With maxChars 3, text becomes "abc" and truncated is true. length keeps the page's value
        // of 6, and challenge is passed through. selection is not a string, so it becomes "", and
        // pdf is false for an HTML tab.
        host.script(t, quoted(new JSONObject().put("url", PAGE).put("title", "T").put("text", "abcdef")
                .put("length", 6).put("challenge", true).put("selection", 5)));
        JSONObject r = host.reply(id).getJSONObject("result");
        assertEquals("abc", r.getString("text"));
        assertEquals(6, r.getInt("length"));
        assertTrue(r.getBoolean("truncated") && r.getBoolean("challenge"));
        assertFalse(r.getBoolean("pdf"));
        assertEquals("", r.getString("selection"));
        long bad = host.send("tab.extract", args(t).put("maxChars", 3));
        // An object in place of the quoted JSON string is refused with the extract error.
        host.script(t, "{}");
        assertEquals("\ud398\uc774\uc9c0 \ub0b4\uc6a9\uc744 \uc77d\uc9c0 \ubabb\ud568", host.reply(bad).getString("error"));
    }

    @Test
    public void extractOfAPdfTabFetchesTheDocument() throws Throwable {
        String t = tab();
        CompletableFuture<String> agent = new CompletableFuture<>();
        // Port 0 lets the system pick a free port. The handler records the request's User-Agent
        // and answers with HTML instead of a PDF.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", ex -> {
            agent.complete(ex.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = "<html>moved</html>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://files.example:" + server.getAddress().getPort() + "/doc.pdf";
            host.link(t, url);
            // The download with type application/pdf marks the tab as showing a PDF, so the
            // extract that follows fetches the url itself.
            host.startDownload(t, url, null, "application/pdf", 100);
            long id = host.send("tab.extract", args(t).put("maxChars", 100));
            assertEquals("PDF \uac00 \uc544\ub2d8", host.reply(id).getString("error"));
            // The document fetch used the same user agent as the tab's WebView.
            assertEquals(host.tabView(t).getSettings().getUserAgentString(), agent.getNow(null));
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void screenshotIsAJpegOfTheTabAtMaxWidth() throws Throwable {
        String t = tab();
        // Before any layout the tab has no size on screen, so the screenshot fails.
        assertEquals("\ud654\uba74\uc744 \ucc0d\uc9c0 \ubabb\ud568", host.call("tab.screenshot", args(t)).getString("error"));
        host.call("tab.layout", args(t).put("x", 0).put("y", 0).put("width", 300).put("height", 200).put("visible", true));
        // settle gives the laid-out view 100 ms to draw.
        host.settle(100);
        JSONObject r = host.call("tab.screenshot", args(t).put("maxWidth", 100)).getJSONObject("result");
        byte[] jpeg = Base64.decode(r.getString("data"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A JPEG starts with bytes FF D8; read with the first byte low they give 0xd8ff.
        assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
        assertEquals(100, image.getWidth());
        // A 300 by 200 view scaled to a maxWidth of 100 gives a height of 200 * 100 / 300 = 66.7,
        // rounded to 67.
        assertEquals(67, image.getHeight());
        assertEquals(100, r.getInt("w"));
        // cssW is the view's width before scaling, 300.
        assertEquals(300.0, r.getDouble("cssW"), 0.01);
    }

    @Test
    public void waitReturnsOnceTheTabIsIdleOrFalseOnTimeoutOrClose() throws Throwable {
        String t = tab();
        // An idle, loaded tab answers ok at once.
        assertTrue(host.call("tab.wait", args(t).put("timeoutMs", 5000)).getJSONObject("result").getBoolean("ok"));
        // A load the app starts counts as loading before the renderer reports the page started.
        host.call("tab.navigate", args(t).put("url", "https://files.example/next.html"));
        long id = host.send("tab.wait", args(t).put("timeoutMs", 5000));
        assertFalse(replied(id));
        host.finishLoad(t);
        // Finishing the load answers the waiting request with ok true.
        assertTrue(host.reply(id).getJSONObject("result").getBoolean("ok"));
        host.call("tab.reload", args(t));
        long late = host.send("tab.wait", args(t).put("timeoutMs", 500));
        // The reload never finishes, so the 500 ms timeout answers ok false.
        host.advance(500);
        assertFalse(host.reply(late).getJSONObject("result").getBoolean("ok"));
        long closed = host.send("tab.wait", args(t).put("timeoutMs", 30000));
        host.call("tab.close", args(t));
        // Closing the tab answers the pending wait with ok false, well before its 30 s limit.
        assertFalse(host.reply(closed).getJSONObject("result").getBoolean("ok"));
    }

    @Test
    public void transcriptPollsThePageUntilItsTimeout() throws Throwable {
        String t = tab();
        // sendHeld keeps the first script readable, so it can be compared with TRANSCRIPT_SCRIPT
        // itself.
        long id = sendHeld("tab.ytTranscript", args(t));
        assertEquals(WebTabManager.TRANSCRIPT_SCRIPT, host.script(t, null));
        // Answering the start script with null yields a polling script that reads
        // window.__egisYtOut.
        assertTrue(host.script(t, "null").contains("window.__egisYtOut"));
        host.advance(25000);
        assertFalse(replied(id));
        // After 25 s, one more null poll answer and a 300 ms step produce the timeout. It comes
        // inside result, not as a top-level error.
        host.script(t, "null");
        host.advance(300);
        assertEquals("\uc2dc\uac04 \ucd08\uacfc", host.reply(id).getJSONObject("result").getString("error"));
    }

    @Test
    public void transcriptKeepsOnlyValidLines() throws Throwable {
        String t = tab();
        long id = host.send("tab.ytTranscript", args(t));
        // Only [12.7,"hi"] and [90000,"late"] survive: lines with empty text, a non-numeric time
        // or a missing text are dropped. Times are floored (12.7 to 12) and capped at 86400.
        JSONArray lines = new JSONArray("[[12.7,\"hi\"],[1,\"\"],[\"x\",\"y\"],[90000,\"late\"],[3]]");
        host.script(t, quoted(new JSONObject().put("ok", true).put("title", "V").put("error", 5).put("lines", lines)));
        JSONObject r = host.reply(id).getJSONObject("result");
        assertEquals("[[12,\"hi\"],[86400,\"late\"]]", r.getJSONArray("lines").toString());
        // The non-string error field 5 is dropped instead of being passed on.
        assertTrue(r.getBoolean("ok") && !r.has("error"));
        long gone = host.send("tab.ytTranscript", args(t));
        WebView view = host.tabView(t);
        host.call("tab.close", args(t));
        // The tab is closed while its poll is pending; answering the last callback with null and
        // stepping 300 ms then reports the same error text that an unknown tab id gets.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        host.advance(300);
        assertEquals("\ud0ed \uc5c6\uc74c", host.reply(gone).getJSONObject("result").getString("error"));
    }

    @Test
    public void platformLaunchSendsTheLaunchAndPollsForItsResult() throws Throwable {
        String t = tab();
        long id = sendHeld("tab.platformLaunch", args(t).put("appId", "map").put("launch", "{\"x\":1}"));
        // The platform script is called with the action name, the window variable its output goes
        // to, and the arguments as a JSON array of strings.
        assertEquals("(" + WebTabManager.PLATFORM_SCRIPT + ")('launch','__egisLaunchOut',[\"map\",\"{\\\"x\\\":1}\"])",
                host.script(t, null));
        assertTrue(host.script(t, "null").contains("window.__egisLaunchOut"));
        host.advance(30000);
        // Past 30 s, one more null poll and a 500 ms step give the timeout inside result.
        host.script(t, "null");
        host.advance(500);
        assertEquals("\uc2dc\uac04 \ucd08\uacfc", host.reply(id).getJSONObject("result").getString("error"));
    }

    @Test
    public void platformLaunchAnswersAreChecked() throws Throwable {
        String t = tab();
        long id = host.send("tab.platformLaunch", args(t).put("appId", "map").put("launch", "{}"));
        host.script(t, quoted(new JSONObject().put("ok", true)));
        assertTrue(host.reply(id).getJSONObject("result").getBoolean("ok"));
        long failed = host.send("tab.platformLaunch", args(t).put("appId", "map").put("launch", "{}"));
        host.script(t, quoted(new JSONObject().put("ok", "yes").put("error", "e".repeat(100))));
        // ok "yes" is not a boolean, so the result is ok false, and the 100-character error is cut
        // to 60.
        assertEquals("{\"ok\":false,\"error\":\"" + "e".repeat(60) + "\"}", host.reply(failed).getJSONObject("result").toString());
        String loading = host.call("tab.create", new JSONObject().put("url", PAGE)).getJSONObject("result").getString("tabId");
        // A tab whose load was never finished gets an error inside result instead of running the
        // launch.
        JSONObject notReady = host.call("tab.platformLaunch", args(loading).put("appId", "map").put("launch", "{}"));
        assertEquals("\uc2e4\ud589 \uc624\ub958", notReady.getJSONObject("result").getString("error"));
    }

    @Test
    public void platformOverlayDrawsThePlanAndTimesOut() throws Throwable {
        String t = tab();
        long id = sendHeld("tab.platformOverlay", args(t).put("plan", "{\"pins\":[]}"));
        assertEquals("(" + WebTabManager.PLATFORM_SCRIPT + ")('drawPlan','__egisPlanOut',[\"{\\\"pins\\\":[]}\"])",
                host.script(t, null));
        // drawingPlan is set while the overlay script runs, and it is cleared again once the 50 s
        // timeout fires.
        assertTrue(host.activity.tabs.tabs.get(t).drawingPlan);
        assertTrue(host.script(t, "null").contains("window.__egisPlanOut"));
        host.advance(50000);
        host.script(t, "null");
        host.advance(500);
        assertEquals("\uc9c0\ub3c4 \uadf8\ub9ac\uae30 \uc2dc\uac04 \ucd08\uacfc", host.reply(id).getJSONObject("result").getString("error"));
        assertFalse(host.activity.tabs.tabs.get(t).drawingPlan);
    }

    @Test
    public void platformOverlayKeepsOnlyTheCounts() throws Throwable {
        String t = tab();
        long id = host.send("tab.platformOverlay", args(t).put("plan", "{}"));
        host.script(t, quoted(new JSONObject().put("ok", true).put("pins", 3).put("fx", "x").put("extra", 1)));
        // Only ok and pins are kept; fx and extra are dropped.
        assertEquals("{\"ok\":true,\"pins\":3}", host.reply(id).getJSONObject("result").toString());
        long bad = host.send("tab.platformOverlay", args(t).put("plan", "{}"));
        // A reply that is not an object gives the overlay result error.
        host.script(t, "\"oops\"");
        assertEquals("\uc9c0\ub3c4 \uadf8\ub9ac\uae30 \uacb0\uacfc \uc624\ub958", host.reply(bad).getJSONObject("result").getString("error"));
    }

    @Test
    public void platformViewPollsAndTimesOut() throws Throwable {
        String t = tab();
        long id = sendHeld("tab.platformView", args(t));
        assertEquals("(" + WebTabManager.PLATFORM_SCRIPT + ")('view','__egisViewOut',[])", host.script(t, null));
        assertTrue(host.script(t, "null").contains("window.__egisViewOut"));
        host.advance(8000);
        host.script(t, "null");
        host.advance(250);
        // After 8 s and a 250 ms poll step, the view request answers plainly with ok false and no
        // error text.
        assertEquals("{\"ok\":false}", host.reply(id).getJSONObject("result").toString());
    }

    @Test
    public void platformViewKeepsValidCoordinates() throws Throwable {
        String t = tab();
        long id = host.send("tab.platformView", args(t));
        host.script(t, quoted(new JSONObject().put("ok", true).put("lon", 127.0).put("lat", 37.5).put("alt", 30)
                .put("pickLon", 1.0).put("pickLat", 2.0)));
        // lon, lat and alt are kept (127.0 prints as 127), while pickLon and pickLat are dropped.
        assertEquals("{\"ok\":true,\"lon\":127,\"lat\":37.5,\"alt\":30}", host.reply(id).getJSONObject("result").toString());
        long off = host.send("tab.platformView", args(t));
        host.script(t, quoted(new JSONObject().put("ok", true).put("lon", 127.0).put("lat", 91.0)));
        // A latitude of 91 is out of range, so the whole answer becomes ok false.
        assertEquals("{\"ok\":false}", host.reply(off).getJSONObject("result").toString());
    }

    static String nonce(String tokenCall) throws Exception {
        // Parses the JSON string after the last '('. For (f)("abc"), the text "abc") is read as
        // the string abc, and the tokener stops at the closing quote.
        return (String) new org.json.JSONTokener(tokenCall.substring(tokenCall.lastIndexOf('(') + 1)).nextValue();
    }

    @Test
    public void platformAccountReadsTheTokenOnTheHiddenPortalPage() throws Throwable {
        String t = tab();
        // The request opens the hidden page at JWKS. Once it loads, the page is given the token
        // script with a fresh nonce as its only argument.
        long id = host.send("platform.account", args(t));
        host.finishLoad(JWKS);
        String call = host.script(JWKS, null);
        assertEquals("(" + WebTabManager.tokenScript + ")(" + JSONObject.quote(nonce(call)) + ")", call);
        // A token posted on egisToken with the matching nonce answers signedIn true and removes
        // the hidden view.
        host.postFromTab(JWKS, "egisToken", new JSONObject().put("nonce", nonce(call)).put("token", "tok").toString());
        assertTrue(host.reply(id).getJSONObject("result").getBoolean("signedIn"));
        assertNull(host.activity.tabs.tokenView);
    }

    @Test
    public void platformAccountSharesOneFetchAndFailsWithoutAnAnswer() throws Throwable {
        String t = tab();
        long a = host.send("platform.account", args(t));
        // Both requests wait on the one hidden page, and a token with the wrong nonce is ignored
        // by both.
        long b = host.send("platform.account", args(t));
        host.finishLoad(JWKS);
        host.postFromTab(JWKS, "egisToken", "{\"nonce\":\"other\",\"token\":\"x\"}");
        assertFalse(replied(a));
        // With no valid answer within 15 s, both requests fail with the same error.
        host.advance(15000);
        assertEquals("\uacc4\uc815 \ud655\uc778 \uc2e4\ud328", host.reply(a).getString("error"));
        assertEquals("\uacc4\uc815 \ud655\uc778 \uc2e4\ud328", host.reply(b).getString("error"));
        long empty = host.send("platform.account", args(t));
        host.finishLoad(JWKS);
        // An empty token answers signedIn false, while a null token is treated as a failure.
        host.postFromTab(JWKS, "egisToken", new JSONObject().put("nonce", nonce(host.script(JWKS, null))).put("token", "").toString());
        assertFalse(host.reply(empty).getJSONObject("result").getBoolean("signedIn"));
        long refused = host.send("platform.account", args(t));
        host.finishLoad(JWKS);
        host.postFromTab(JWKS, "egisToken", "{\"nonce\":" + JSONObject.quote(nonce(host.script(JWKS, null))) + ",\"token\":null}");
        assertEquals("\uacc4\uc815 \ud655\uc778 \uc2e4\ud328", host.reply(refused).getString("error"));
    }

    @Test
    public void platformTokenBlockingWaitsForTheHiddenPage() throws Throwable {
        tab();
        CompletableFuture<Object> token = new CompletableFuture<>();
        // platformTokenBlocking runs on its own thread because it blocks until the hidden page
        // answers. Any throwable is put into the future so the test can see it.
        Runnable ask = () -> {
            try {
                token.complete(host.activity.platformTokenBlocking());
            } catch (Throwable e) {
                token.complete(e);
            }
        };
        new Thread(ask).start();
        // The test waits until the hidden view exists before finishing its load and posting the
        // token.
        host.await(m -> host.activity.tabs.tokenView != null, 5000);
        host.finishLoad(JWKS);
        host.postFromTab(JWKS, "egisToken", new JSONObject().put("nonce", nonce(host.script(JWKS, null))).put("token", "tok").toString());
        host.await(m -> token.isDone(), 5000);
        assertEquals("tok", token.get());
    }

    @Test
    public void pageMessagesBecomeVaultAndSelectionEvents() throws Throwable {
        String t = tab();
        int from = host.messages.size();
        host.postFromTab(t, "egisVault", "{\"t\":\"fields\",\"n\":1}");
        // A fields report and then an offer give a vault.offer event numbered o0, with the page's
        // origin and the username but not the password. update is false because nothing is saved
        // yet.
        host.postFromTab(t, "egisVault", "{\"t\":\"offer\",\"u\":\"kim\",\"p\":\"pw1\"}");
        JSONObject offer = host.event("vault.offer", from).getJSONObject("data");
        assertEquals("{\"offerId\":\"o0\",\"tabId\":\"" + t + "\",\"origin\":\"https://files.example\",\"username\":\"kim\",\"update\":false}",
                offer.toString().replace("\\/", "/"));
        host.call("vault.save", new JSONObject().put("offerId", "o0").put("accept", true));
        host.postFromTab(t, "egisVault", "{\"t\":\"fields\",\"n\":1}");
        // After the offer is accepted, the next fields report announces one saved entry for the
        // site.
        assertEquals(1, host.event("vault.available", from).getJSONObject("data").getInt("count"));
        host.postFromTab(t, "egisPage", "{\"id\":\"summarize\",\"text\":\"" + "x".repeat(5000) + "\"}");
        JSONObject selection = host.event("tab.selection", from).getJSONObject("data");
        assertEquals("summarize", selection.getString("id"));
        // Selection text from the page is cut to 4000 characters and marked untrusted.
        assertEquals(4000, selection.getString("text").length());
        assertFalse(selection.getBoolean("trusted"));
    }

    @Test
    public void pageMessagesOutsideTheRulesAreDropped() throws Throwable {
        String t = tab();
        host.postFromTab(t, "egisVault", "{\"t\":\"offer\",\"u\":\"kim\",\"p\":\"pw1\"}");
        host.call("vault.save", new JSONObject().put("offerId", "o0").put("accept", true));
        int from = host.messages.size();
        // An offer repeating the saved username and password produces no event.
        host.postFromTab(t, "egisVault", "{\"t\":\"offer\",\"u\":\"kim\",\"p\":\"pw1\"}");
        // A message padded past 4096 characters is dropped.
        host.postFromTab(t, "egisVault", "{\"t\":\"fields\",\"n\":1,\"pad\":\"" + "x".repeat(4096) + "\"}");
        // The same fields message, posted with a final argument of false, is dropped as well.
        SupportLibReflectionUtil.postFromPage(host.tabView(t), "egisVault", "{\"t\":\"fields\",\"n\":1}", "https://files.example", false);
        host.postFromTab(t, "egisPage", "{\"id\":\"copy\",\"text\":\"x\"}");
        String other = host.call("tab.create", new JSONObject().put("url", PAGE).put("background", true))
                .getJSONObject("result").getString("tabId");
        host.finishLoad(other);
        // An offer from a background tab produces no event either.
        host.postFromTab(other, "egisVault", "{\"t\":\"offer\",\"u\":\"lee\",\"p\":\"pw2\"}");
        host.pump();
        assertTrue(host.messages.subList(from, host.messages.size()).stream()
                .allMatch(m -> m.optString("event").equals("tab.state") || m.has("id")));
        // The saved username with a new password is offered as an update.
        host.postFromTab(t, "egisVault", "{\"t\":\"offer\",\"u\":\"kim\",\"p\":\"pw2\"}");
        assertTrue(host.event("vault.offer", from).getJSONObject("data").getBoolean("update"));
    }

    @Test
    public void pageToolArgumentsAreChecked() throws Throwable {
        String t = tab();
        // Each row holds the op, its arguments without tabId, and the exact error expected.
        String[][] refused = {
            {"tab.extract", "{}", "maxChars: \uc22b\uc790\uac00 \uc544\ub2d8"},
            {"tab.extract", "{\"maxChars\":0}", "maxChars: \ubc94\uc704 \ubc16"},
            {"tab.agent", "{}", "op: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8"},
            {"tab.agentMode", "{\"on\":\"yes\"}", "on: \ucc38/\uac70\uc9d3\uc774 \uc544\ub2d8"},
            {"tab.platformOverlay", "{\"plan\":5}", "plan: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8"},
        };
        for (String[] r : refused) {
            assertEquals(r[0], r[2], host.call(r[0], new JSONObject(r[1]).put("tabId", t)).getString("error"));
        }
        // A well-formed but unknown id fails screenshot, and a malformed id fails platform.account
        // before any work starts.
        assertEquals("\ud0ed \uc5c6\uc74c", host.call("tab.screenshot", args("t99")).getString("error"));
        assertEquals("tabId: \ud615\uc2dd \uc624\ub958", host.call("platform.account", args("x1")).getString("error"));
    }
}
