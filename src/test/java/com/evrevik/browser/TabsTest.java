/*
 * Robolectric tests that drive the browser's tab ops through AppHost. Each test sends ops such as
 * tab.create or blocker.set as JSON, then checks the JSON reply, the events appended to
 * host.messages, and the WebViews through Robolectric shadows. The helpers ok and error assert the
 * reply's ok flag and unwrap either result or error. shown creates a tab, lays out a visible tab
 * area and finishes the page load, so the tab starts loaded and on screen. Tests that look for
 * events first record host.messages.size() and pass that mark to host.event, so only messages that
 * arrive later are searched.
 */
package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import app.webbridge.WebSession;
import com.evrevik.browser.stubs.PrintServiceShadow;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * JUnit makes a new TabsTest instance for each test method, so every test gets its own host
     * and tab ids start again at t1.
     */
    private final AppHost host = new AppHost();

    /**
     * Builds an object from alternating keys and values, so a("url", u, "background", true) gives
     * {"url":u,"background":true}. An odd argument count overruns kv at kv[i + 1], and a key that
     * is not a String fails the cast.
     */
    private static JSONObject a(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Fails with the whole reply as the message unless ok is true. Returns the result object, or
     * null when the reply has none.
     */
    private JSONObject ok(String op, JSONObject args) throws Throwable {
        JSONObject r = host.call(op, args);
        assertTrue(r.toString(), r.getBoolean("ok"));
        return r.optJSONObject("result");
    }

    /**
     * The mirror of ok: it asserts ok is false and returns the error text. getString throws if the
     * reply carries no error field.
     */
    private String error(String op, JSONObject args) throws Throwable {
        JSONObject r = host.call(op, args);
        assertFalse(r.toString(), r.getBoolean("ok"));
        return r.getString("error");
    }

    /** Opens a tab on url, shows the tab area and lets the page load. */
    private String shown(String url) throws Throwable {
        String id = ok("tab.create", a("url", url)).getString("tabId");
        // visible true puts the tab area on screen, so the new active tab is the shown one. Page
        // dialogs and fullscreen below are only answered for a shown tab.
        ok("tab.layout", a("x", 0, "y", 0, "width", 300, "height", 400, "visible", true));
        host.finishLoad(id);
        return id;
    }

    private WebSession tab(String id) {
        // Reads the activity's tab map directly, so it gives null for a closed or never-created
        // tab, which the tests use to check removal.
        return host.activity.tabs.tabs.get(id);
    }

    @Test
    public void createsAndClosesTabsWithEvents() throws Throwable {
        // The first tab is numbered t1, and its WebView is told to load the url straight away.
        assertEquals("t1", ok("tab.create", a("url", "https://example.com/a")).getString("tabId"));
        assertEquals("https://example.com/a", shadowOf(host.tabView("t1")).getLastLoadedUrl());
        // background true adds t2 but leaves t1 as the active tab, as the next line checks.
        assertEquals("t2", ok("tab.create", a("url", "https://example.com/b", "background", true)).getString("tabId"));
        assertEquals("t1", host.activity.tabs.activeTabId);
        int mark = host.messages.size();
        // Finishing t1's load emits a tab.state event that carries the tab id and its url.
        host.finishLoad("t1");
        JSONObject state = host.event("tab.state", mark).getJSONObject("data");
        assertEquals("t1", state.getString("tabId"));
        assertEquals("https://example.com/a", state.getString("url"));
        // The view is taken before closing, because close removes the tab's entry, as the null
        // check after it shows.
        WebView view = host.tabView("t2");
        ok("tab.close", a("tabId", "t2"));
        assertEquals("t2", host.event("tab.closed", mark).getJSONObject("data").getString("tabId"));
        assertNull(tab("t2"));
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void refusesUnknownAndMalformedTabIdsAndUrls() throws Throwable {
        // Each tab op is tried with t9, a well-formed but unknown id, and with x1, a malformed id.
        // Each case must give the same error text whatever the op is. The op is the assertion
        // message, so a failure names it.
        for (String op : new String[] {"tab.close", "tab.reload", "tab.back", "tab.forward", "tab.stop", "tab.activate",
                "tab.reveal", "tab.print", "tab.findClear"}) {
            assertEquals(op, "\ud0ed \uc5c6\uc74c", error(op, a("tabId", "t9")));
            assertEquals(op, "tabId: \ud615\uc2dd \uc624\ub958", error(op, a("tabId", "x1")));
        }
        // Empty arguments still create a tab, t1, which gives the argument checks below a real id.
        ok("tab.create", new JSONObject());
        // Field errors begin with the field's name and a colon: a javascript: url for navigate and
        // a file: url for create are both refused.
        assertTrue(error("tab.navigate", a("tabId", "t1", "url", "javascript:alert(1)")).startsWith("url:"));
        assertTrue(error("tab.create", a("url", "file:///etc/hosts")).startsWith("url:"));
        assertTrue(error("tab.zoom", a("tabId", "t1", "factor", "big")).startsWith("factor:"));
        assertTrue(error("tab.find", a("tabId", "t1", "text", "")).startsWith("text:"));
    }

    @Test
    public void goesBackForwardReloadsAndStops() throws Throwable {
        String id = shown("https://example.com/a");
        // Loading /c after /a gives the tab two history entries, so back and forward each have
        // somewhere to go.
        ok("tab.navigate", a("tabId", id, "url", "https://example.com/c"));
        host.finishLoad(id);
        WebView view = host.tabView(id);
        ok("tab.back", a("tabId", id));
        assertEquals("https://example.com/a", view.getUrl());
        int mark = host.messages.size();
        // Finishing the load after going back reports canGoForward, because /c is still ahead in
        // the history.
        host.finishLoad(id);
        assertTrue(host.event("tab.state", mark).getJSONObject("data").getBoolean("canGoForward"));
        ok("tab.forward", a("tabId", id));
        assertEquals("https://example.com/c", view.getUrl());
        ok("tab.reload", a("tabId", id));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // stop is only checked for an ok reply.
        ok("tab.stop", a("tabId", id));
    }

    @Test
    public void printsEachTabAsItsOwnPdfJob() throws Throwable {
        // Each url gets its own shown tab. The print shadow keeps only the latest job, so the
        // checks run inside the loop.
        for (String url : new String[] {"https://example.com/a", "https://example.com/b"}) {
            ok("tab.print", a("tabId", shown(url)));
            // The job is named after the page (here its title is its address) and written as a PDF.
            assertEquals(url, PrintServiceShadow.lastJobName);
            // The job file is read as ASCII and must start with the PDF header.
            assertTrue(new String(Files.readAllBytes(PrintServiceShadow.lastJobFile.toPath()), "US-ASCII").startsWith("%PDF-"));
        }
    }

    @Test
    public void laysOutActivatesRevealsAndHidesTheTabView() throws Throwable {
        ok("tab.create", a("url", "https://example.com/a"));
        ok("tab.create", a("url", "https://example.com/b", "background", true));
        // Layout numbers are in dp. The view's margins and size are each number times the display
        // density, rounded, so at density 1.5 an x of 10 becomes a margin of 15.
        ok("tab.layout", a("x", 10, "y", 50, "width", 300, "height", 400, "visible", true));
        float d = host.activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) host.tabView("t1").getLayoutParams();
        assertEquals(Math.round(10 * d), p.leftMargin);
        assertEquals(Math.round(50 * d), p.topMargin);
        assertEquals(Math.round(300 * d), p.width);
        assertEquals(Math.round(400 * d), p.height);
        // Only the active tab is shown; the background tab stays GONE.
        assertEquals(View.VISIBLE, host.tabView("t1").getVisibility());
        assertEquals(View.GONE, host.tabView("t2").getVisibility());
        ok("tab.activate", a("tabId", "t2"));
        assertEquals(View.GONE, host.tabView("t1").getVisibility());
        assertEquals(View.VISIBLE, host.tabView("t2").getVisibility());
        // reveal marks t1 keepAlive and makes it visible again, even though t2 was activated just
        // before.
        ok("tab.reveal", a("tabId", "t1"));
        assertTrue(tab("t1").keepAlive);
        assertEquals(View.VISIBLE, host.tabView("t1").getVisibility());
        // visible false hides the tab area, so the tab that was shown goes GONE.
        ok("tab.layout", a("x", 0, "y", 0, "width", 300, "height", 400, "visible", false));
        assertEquals(View.GONE, host.tabView("t1").getVisibility());
    }

    @Test
    public void zoomsWithinBoundsAndSwitchesDesktopMode() throws Throwable {
        String id = ok("tab.create", a("url", "https://example.com/a")).getString("tabId");
        // A factor of 10 lands on a text zoom of 500, the upper bound the test name refers to.
        ok("tab.zoom", a("tabId", id, "factor", 10));
        assertEquals(500, host.tabView(id).getSettings().getTextZoom());
        // Desktop mode swaps in a desktop Linux user agent and reloads the page once so it takes
        // effect.
        ok("tab.setDesktopMode", a("tabId", id, "on", true));
        assertTrue(host.tabView(id).getSettings().getUserAgentString().startsWith("Mozilla/5.0 (X11; Linux x86_64)"));
        assertEquals(1, shadowOf(host.tabView(id)).getReloadInvocations());
        ok("tab.setDesktopMode", a("tabId", id, "on", false));
        String ua = host.tabView(id).getSettings().getUserAgentString();
        // Turning desktop mode off brings back the app's own user agent: it ends with the app's
        // suffix and has no X11 part.
        assertTrue(ua, ua.endsWith(" MapBrowser/0.1") && !ua.contains("X11"));
    }

    @Test
    public void findsTextAndAnswersAfterTheTimeout() throws Throwable {
        String id = shown("https://example.com/a");
        // send returns the request id without waiting for the reply. findResult then reports index
        // 1 of 3 matches, which comes back as active 2, one more than the index.
        long req = host.send("tab.find", a("tabId", id, "text", "hello"));
        host.findResult(id, 1, 3);
        assertEquals("{\"found\":true,\"matches\":3,\"active\":2}", host.reply(req).getJSONObject("result").toString());
        req = host.send("tab.find", a("tabId", id, "text", "absent"));
        // With no find result within 5000 ms, the reply says found false with zero matches and
        // active 0.
        host.advance(5000);
        assertEquals("{\"found\":false,\"matches\":0,\"active\":0}", host.reply(req).getJSONObject("result").toString());
        ok("tab.findClear", a("tabId", id));
        assertNull(tab(id).pendingUrl);
    }

    @Test
    public void answersPageDialogsOnlyForTheShownTab() throws Throwable {
        String id = shown("https://example.com/a");
        // Each case is the dialog kind, the button to press and the expected answer. A confirmed
        // prompt answers with "confirm:" followed by the default value kim.
        String[][] cases = {{"alert", "positive", "confirm"}, {"confirm", "negative", "cancel"},
                {"prompt", "positive", "confirm:kim"}, {"beforeunload", "positive", "confirm"}};
        for (String[] c : cases) {
            android.webkit.JsPromptResult r = host.jsDialog(id, c[0], "m", "kim");
            // The page's result stays unanswered until a button is pressed.
            assertNull(c[0], AppHost.answer(r));
            host.clickDialogButton(c[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            assertEquals(c[0], c[2], AppHost.answer(r));
        }
        host.jsDialog(id, "alert", "first", null);
        // While one dialog is open, a second one is cancelled at once instead of being stacked.
        assertEquals("cancel", AppHost.answer(host.jsDialog(id, "alert", "second", null)));
        // The first dialog is dismissed so it does not block the background-tab case.
        ShadowDialog.getLatestDialog().dismiss();
        ok("tab.create", a("url", "https://example.com/b", "background", true));
        // A dialog from the background tab t2 is cancelled without being shown.
        assertEquals("cancel", AppHost.answer(host.jsDialog("t2", "confirm", "m", null)));
    }

    @Test
    public void showsFullscreenVideoUntilBack() throws Throwable {
        String id = shown("https://example.com/a");
        // A one-element array lets the lambda record that the callback ran.
        boolean[] ended = {false};
        int mark = host.messages.size();
        // Entering fullscreen emits tab.fullscreen on, attaches the custom view container, and
        // makes back handling claim the back key.
        host.fullscreen(id, () -> ended[0] = true);
        assertTrue(host.event("tab.fullscreen", mark).getJSONObject("data").getBoolean("on"));
        assertTrue(host.activity.tabs.customViewContainer.isAttachedToWindow());
        assertTrue(host.activity.tabs.canHandleBack());
        mark = host.messages.size();
        // The back key leaves fullscreen: it emits on false, runs the page's end callback and
        // clears customView.
        host.key(KeyEvent.KEYCODE_BACK, 0);
        assertFalse(host.event("tab.fullscreen", mark).getJSONObject("data").getBoolean("on"));
        assertTrue(ended[0]);
        assertNull(host.activity.tabs.customView);
        ok("tab.create", a("url", "https://example.com/b", "background", true));
        boolean[] refused = {false};
        // A fullscreen request from a background tab is refused by calling its end callback right
        // away.
        host.fullscreen("t2", () -> refused[0] = true);
        assertTrue(refused[0]);
    }

    @Test
    public void opensPopupsWithinTheBudgetAndClosesUnrevealedOnes() throws Throwable {
        String id = shown("https://example.com/a");
        int mark = host.messages.size();
        // popup returns true when a popup tab is opened. The first becomes t2, with t1 recorded as
        // its opener.
        assertTrue(host.popup(id, false));
        assertEquals("{\"tabId\":\"t2\",\"openerId\":\"t1\"}", host.event("tab.popup", mark).getJSONObject("data").toString());
        // t2 is revealed, so it is exempt from the closing of unrevealed popups below.
        ok("tab.reveal", a("tabId", "t2"));
        // Nine more popups, t3 to t11, are accepted, ten in all. The eleventh is refused and a
        // tab.blocked event with reason popup is emitted.
        for (int i = 0; i < 9; i++) assertTrue(host.popup(id, false));
        assertFalse(host.popup(id, false));
        assertEquals("popup", host.event("tab.blocked", mark).getJSONObject("data").getString("reason"));
        // With its second argument true, a popup is accepted even past the budget; it becomes t12.
        assertTrue(host.popup(id, true));
        // After 10 s, popups that were never revealed are closed (t3 and t12 are gone), while the
        // revealed t2 is kept.
        host.advance(10_000);
        assertNull(tab("t3"));
        assertNull(tab("t12"));
        assertTrue(tab("t2") != null);
    }

    @Test
    public void blocksOtherSchemesAndPrivateHosts() throws Throwable {
        String id = shown("https://example.com/a");
        int mark = host.messages.size();
        // link returns true when the navigation is stopped. An intent: link is stopped with reason
        // scheme.
        assertTrue(host.link(id, "intent://scan/#Intent;end"));
        assertEquals("scheme", host.event("tab.blocked", mark).getJSONObject("data").getString("reason"));
        // A link to another https site goes ahead, so link returns false.
        assertFalse(host.link(id, "https://example.org/x"));
        host.popup(id, true);
        ok("tab.reveal", a("tabId", "t2"));
        mark = host.messages.size();
        // In the revealed popup t2, a link to localhost is stopped with reason private.
        assertTrue(host.link("t2", "http://localhost/admin"));
        assertEquals("private", host.event("tab.blocked", mark).getJSONObject("data").getString("reason"));
        // Running the looper then removes t2, the popup whose link was stopped.
        host.pump();
        assertNull(tab("t2"));
    }

    @Test
    public void clearsCookiesAndCache() throws Throwable {
        CookieManager.getInstance().setCookie("https://example.com", "a=1");
        ok("browsing.clear", a("kind", "cookies"));
        // Clearing cookies leaves none for the site, so getCookie gives null.
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        ok("browsing.clear", a("kind", "cache"));
        // Clearing the cache acts on the activity's own WebView.
        assertTrue(shadowOf(host.activity.webView).wasClearCacheCalled());
        // Only the kinds cookies and cache are accepted, so "all" is refused with an error naming
        // kind.
        assertTrue(error("browsing.clear", a("kind", "all")).startsWith("kind"));
    }

    @Test
    public void blockerBlocksListedHostsUnlessOffOrTheSiteIsAllowed() throws Throwable {
        // The blocker starts on, with two listed domains and no allowed sites.
        assertEquals("{\"on\":true,\"domains\":2,\"allowed\":[]}", ok("blocker.status", new JSONObject()).toString());
        String id = shown("https://example.com/a");
        int mark = host.messages.size();
        // subresource returns 403 for a blocked request, and the tab's next tab.state counts it in
        // blocked.
        assertEquals(403, host.subresource(id, "https://ads.example/x.js"));
        assertEquals(1, host.event("tab.state", mark).getJSONObject("data").getInt("blocked"));
        assertEquals(403, host.subresource(id, "https://cdn.tracker.example/t.gif"));
        // A host that is not listed gets 0, meaning the request goes through.
        assertEquals(0, host.subresource(id, "https://example.org/app.js"));
        // allowSite answers with the full allowed list. The replace strips JSON's escaped slashes
        // so the comparison is plain.
        assertEquals("[\"https://example.com\"]", ok("blocker.allowSite", a("origin", "https://example.com", "allow", true))
                .getJSONArray("allowed").toString().replace("\\/", "/"));
        assertEquals(0, host.subresource(id, "https://ads.example/x.js"));
        ok("blocker.allowSite", a("origin", "https://example.com", "allow", false));
        assertFalse(ok("blocker.set", a("on", false)).getBoolean("on"));
        // Once the site is disallowed again but the blocker is off, the listed host still goes
        // through.
        assertEquals(0, host.subresource(id, "https://ads.example/x.js"));
        // An origin without a scheme is refused.
        assertTrue(error("blocker.allowSite", a("origin", "example.com", "allow", true)).startsWith("origin:"));
    }

    @Test
    public void disposesTabsWhenTheActivityEnds() throws Throwable {
        ok("tab.create", a("url", "https://example.com/a"));
        ok("tab.create", a("url", "https://example.com/b", "background", true));
        WebView one = host.tabView("t1");
        WebView two = host.tabView("t2");
        // The activity is run through pause, stop and destroy, and the pump lets any posted
        // cleanup run. After that the tab map must be empty and both views destroyed.
        host.controller.pause().stop().destroy();
        host.pump();
        assertTrue(host.activity.tabs.tabs.isEmpty());
        assertTrue(shadowOf(one).wasDestroyCalled() && shadowOf(two).wasDestroyCalled());
    }
}
