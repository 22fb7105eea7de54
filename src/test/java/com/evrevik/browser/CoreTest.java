/*
 * Robolectric tests that drive the app through an AppHost: each test posts bridge ops, then reads
 * the replies and events that pile up in host.messages. They cover the bridge's reply shape, the
 * delayed agent task, back-key routing, keyboard shortcuts, text scale and phone.dial. They also
 * check the fixed replies for desktop-only ops, argument-check errors, and UrlUtils' host, origin
 * and id rules. Each test builds its own AppHost, and most check replies by exact JSON text or
 * exact error string.
 */
package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import app.webbridge.BackInvokeCallback;
import app.webbridge.UrlUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The bridge and the app's own commands: app.*, back, shortcuts, text scale, phone.dial, fixed replies. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Parses a JSON literal written in the test; a malformed literal throws and fails the test.
     */
    private static JSONObject args(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Pumps pending work first, so events still queued behind the last step are counted too.
     */
    private static long count(AppHost host, String event) {
        host.pump();
        return host.messages.stream().filter(m -> event.equals(m.optString("event"))).count();
    }

    /**
     * The op and its arguments form the assertion message, so a failing case inside a loop names
     * itself; both ok=false and the exact error text must match.
     */
    private static void assertError(AppHost host, String op, String json, String error) throws Throwable {
        JSONObject reply = host.call(op, args(json));
        assertFalse(op + " " + json, reply.getBoolean("ok"));
        assertEquals(op + " " + json, error, reply.getString("error"));
    }

    @Test
    public void bridgeAnswersInfoAndUnknownOps() throws Throwable {
        // Neither the id-less post nor the non-JSON post puts anything into messages, so the
        // single message counted below is the reply to the call.
        AppHost host = new AppHost();
        // A message without an id can't be answered and is dropped; the next one still is.
        host.post("{\"op\":\"app.info\"}");
        host.post("not json");
        JSONObject reply = host.call("app.info", new JSONObject());
        assertEquals(1, host.messages.size());
        JSONObject info = reply.getJSONObject("result");
        assertEquals("android", info.getString("platform"));
        assertEquals("0.1.0", info.getString("version"));
        assertEquals(1.0, info.getDouble("textScale"), 0.001);
        // The capability list is compared as the array's JSON text, so its order is part of the
        // contract.
        assertEquals("[\"screenshot\",\"point\",\"platformLaunch\",\"textScale\",\"backGesture\",\"agentFill\"]",
                info.getJSONArray("caps").toString());
        // An unknown op's error text ends with the op name it was given.
        assertError(host, "nope", "{}", "\ubaa8\ub974\ub294 \uba85\ub839: nope");
    }

    @Test
    public void helloStartsTheAgentTaskOnceAfterFourSeconds() throws Throwable {
        // The egisAgentTask extra on the launch intent carries the task JSON that later appears as
        // the debug.task event's data.
        AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN).putExtra("egisAgentTask", "{\"goal\":\"news\"}"));
        assertTrue(host.call("app.hello", new JSONObject()).getBoolean("ok"));
        // At 3900 ms the four-second delay has not yet run out; the next 200 ms take the clock to
        // 4100 ms, past it.
        host.advance(3900);
        assertEquals(0, count(host, "debug.task"));
        host.advance(200);
        assertEquals("news", host.event("debug.task", 0).getJSONObject("data").getString("goal"));
        // A second hello after the task has fired, followed by a further 5000 ms, still leaves one
        // debug.task, so the task starts only once.
        host.call("app.hello", new JSONObject());
        host.advance(5000);
        assertEquals(1, count(host, "debug.task"));
    }

    @Test
    public void backGoesToThePageOnlyWhileItAsks() throws Throwable {
        AppHost host = new AppHost();
        // With backTarget on, the back key becomes an app.back event for the page and the activity
        // keeps running.
        host.call("app.backTarget", args("{\"on\":true}"));
        host.key(KeyEvent.KEYCODE_BACK, 0);
        assertEquals(1, count(host, "app.back"));
        assertFalse(host.activity.isFinishing());
        // With it off, back falls through to the activity, which finishes; the app.back count
        // stays at 1.
        host.call("app.backTarget", args("{\"on\":false}"));
        host.key(KeyEvent.KEYCODE_BACK, 0);
        assertEquals(1, count(host, "app.back"));
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void backCallbackTakesBackOnApi33() throws Throwable {
        // What android:enableOnBackInvokedCallback="true" in the manifest does: back goes to the window's
        // OnBackInvokedDispatcher, no longer to onBackPressed.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        AppHost host = new AppHost();
        host.call("app.backTarget", args("{\"on\":true}"));
        // Two presses both reach the page, so the callback stays registered after the first one
        // fires.
        host.key(KeyEvent.KEYCODE_BACK, 0);
        host.key(KeyEvent.KEYCODE_BACK, 0);
        assertEquals(2, count(host, "app.back"));
        // Off: the app's callback is unregistered, so back goes on to the system's (the activity's default).
        host.call("app.backTarget", args("{\"on\":false}"));
        // Reaches into the view root's dispatcher to prove that the app's callback is no longer
        // the top one.
        assertFalse(host.activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback() instanceof BackInvokeCallback);
        host.key(KeyEvent.KEYCODE_BACK, 0);
        assertEquals(2, count(host, "app.back"));
    }

    @Test
    public void keyboardShortcutsBecomeEvents() throws Throwable {
        AppHost host = new AppHost();
        // Until the page has connected, keys go on to the views.
        host.key(KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON);
        host.call("app.hello", new JSONObject());
        // Only hello's reply is in messages, so the Ctrl+T sent before it produced no shortcut
        // event.
        assertEquals(1, host.messages.size());
        int ctrl = KeyEvent.META_CTRL_ON, shift = KeyEvent.META_SHIFT_ON, alt = KeyEvent.META_ALT_ON;
        // Each row is key code, meta state, and the expected shortcut name, or null when the key
        // must produce no event. F5 needs no modifier, while T alone, Ctrl+Meta+T and Ctrl+Alt+T
        // give nothing.
        Object[][] cases = {
            {KeyEvent.KEYCODE_T, ctrl, "newTab"}, {KeyEvent.KEYCODE_T, ctrl | shift, "reopenTab"},
            {KeyEvent.KEYCODE_4, ctrl, "tab4"}, {KeyEvent.KEYCODE_NUMPAD_ADD, ctrl, "zoomIn"},
            {KeyEvent.KEYCODE_DEL, ctrl | shift, "stopTask"}, {KeyEvent.KEYCODE_B, alt | shift, "togglePanel"},
            {KeyEvent.KEYCODE_F5, 0, "reload"}, {KeyEvent.KEYCODE_DPAD_LEFT, alt, "back"},
            {KeyEvent.KEYCODE_T, ctrl | KeyEvent.META_META_ON, null}, {KeyEvent.KEYCODE_T, 0, null},
            {KeyEvent.KEYCODE_T, ctrl | alt, null},
        };
        for (Object[] c : cases) {
            // The search for the event starts at this index so an earlier shortcut can't match,
            // and the size check confirms exactly one new message.
            int before = host.messages.size();
            host.key((Integer) c[0], (Integer) c[1]);
            if (c[2] == null) {
                assertEquals(before, host.messages.size());
            } else {
                assertEquals(c[2], host.event("app.shortcut", before).getJSONObject("data").getString("name"));
                assertEquals(before + 1, host.messages.size());
            }
        }
    }

    @Test
    public void fontScaleChangeIsSentToThePage() throws Throwable {
        AppHost host = new AppHost();
        host.call("app.hello", new JSONObject());
        // One font-scale change both pushes an app.textScale event and changes what app.info
        // reports afterwards.
        host.fontScale(1.5f);
        assertEquals(1.5, host.event("app.textScale", 0).getJSONObject("data").getDouble("scale"), 0.001);
        assertEquals(1.5, host.call("app.info", new JSONObject()).getJSONObject("result").getDouble("textScale"), 0.001);
    }

    @Test
    public void phoneDialOpensTheDialerForValidNumbersOnly() throws Throwable {
        AppHost host = new AppHost();
        assertTrue(host.call("phone.dial", args("{\"number\":\"+821012345678\"}")).getJSONObject("result")
                .getBoolean("opened"));
        Intent dial = host.nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+821012345678", dial.getDataString());
        host.call("phone.dial", args("{\"number\":\"0212345678,,1234#\"}"));
        // The '#' is percent-encoded as %23 in the tel: URI, while the pause commas are kept as
        // they are.
        assertEquals("tel:0212345678,,1234%23", host.nextStartedActivity().getDataString());
        // Each of these numbers must be refused with the same format error; note that a "tel:"
        // prefix is refused, not stripped.
        for (String bad : new String[] {"12", "+82-10-1234", "0212345678,,12", "tel:0212345678"}) {
            assertError(host, "phone.dial", new JSONObject().put("number", bad).toString(),
                    "number: \ud615\uc2dd \uc624\ub958");
        }
        // None of the refused numbers opened the dialer.
        assertNull(host.nextStartedActivity());
    }

    @Test
    public void desktopOnlyCommandsGiveFixedReplies() throws Throwable {
        AppHost host = new AppHost();
        // claude.status answers with installed=false rather than an error, and import.scan answers
        // with an empty source list; the other ops here fail with fixed error texts.
        assertFalse(host.call("claude.status", new JSONObject()).getJSONObject("result").getBoolean("installed"));
        assertError(host, "claude.ask", "{}", "\ub370\uc2a4\ud06c\ud1b1 \uc804\uc6a9");
        assertError(host, "claude.abort", "{}", "\ub370\uc2a4\ud06c\ud1b1 \uc804\uc6a9");
        assertError(host, "messages.recent", "{}", "\uba54\uc2dc\uc9c0 \uc77d\uae30\ub294 \ub9e5\uc5d0\uc11c\ub9cc");
        assertEquals(0, host.call("import.scan", new JSONObject()).getJSONObject("result").getJSONArray("sources").length());
        String noImport = "\ubaa8\ubc14\uc77c\uc5d0\uc11c\ub294 \ub2e4\ub978 \ube0c\ub77c\uc6b0\uc800 \uac00\uc838\uc624\uae30\ub97c \uc9c0\uc6d0\ud558\uc9c0 \uc54a\uc74c";
        assertError(host, "import.run", "{}", noImport);
        assertError(host, "import.openAccess", "{}", noImport);
    }

    @Test
    public void argumentCheckErrors() throws Throwable {
        AppHost host = new AppHost();
        // A number given as a JSON number and a missing field produce the same not-a-string error.
        assertError(host, "phone.dial", "{\"number\":821012345678}", "number: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8");
        assertError(host, "phone.dial", "{}", "number: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8");
        // 41 characters is over the length limit for number.
        assertError(host, "phone.dial", "{\"number\":\"" + "1".repeat(41) + "\"}", "number: \ub108\ubb34 \uae40");
        // tabId "x1" fails the format check before any tab lookup.
        assertError(host, "tab.close", "{\"tabId\":\"x1\"}", "tabId: \ud615\uc2dd \uc624\ub958");
        assertError(host, "blocker.allowSite", "{\"origin\":\"https://a.example\",\"allow\":\"yes\"}",
                "allow: \ucc38/\uac70\uc9d3\uc774 \uc544\ub2d8");
        assertError(host, "tab.layout", "{\"x\":\"1\",\"y\":0,\"width\":1,\"height\":1,\"visible\":true}",
                "x: \uc22b\uc790\uac00 \uc544\ub2d8");
        // maxChars 0 and timeoutMs 30001 are outside their ranges, while the string "5" fails the
        // type check instead.
        assertError(host, "tab.extract", "{\"tabId\":\"t1\",\"maxChars\":0}", "maxChars: \ubc94\uc704 \ubc16");
        assertError(host, "tab.wait", "{\"tabId\":\"t1\",\"timeoutMs\":30001}", "timeoutMs: \ubc94\uc704 \ubc16");
        assertError(host, "tab.wait", "{\"tabId\":\"t1\",\"timeoutMs\":\"5\"}", "timeoutMs: \uc22b\uc790\uac00 \uc544\ub2d8");
    }

    @Test
    public void urlRules() {
        // Loopback in its alternate IPv4 spellings (127.1, decimal, hex, octal), private, shared
        // and link-local ranges, IPv6 loopback, unique-local, link-local and mapped-private
        // addresses, plus single-label and .local names all count as local.
        for (String host : new String[] {"localhost", "printer.lan", "nas.local.", "[::1]", "10.1.2.3", "127.1",
                "2130706433", "0x7f.0.0.1", "0177.0.0.1", "192.168.0.10", "172.16.5.5", "100.64.0.1", "169.254.1.1",
                "[fd00::1]", "[fe80::1]", "[::ffff:192.168.1.1]", "intranet"}) {
            assertTrue(host, UrlUtils.isLocalOrPrivateHost(host));
        }
        for (String host : new String[] {"example.com", "api.openai.com", "8.8.8.8", "172.32.0.1", "[2001:db8::1]",
                "[::ffff:8.8.8.8]", "cafe.cab"}) {
            assertFalse(host, UrlUtils.isLocalOrPrivateHost(host));
        }
        for (String origin : new String[] {"https://a.example", "http://a.example:8080", "https://[::1]:8443"}) {
            assertTrue(origin, UrlUtils.isOrigin(origin));
        }
        for (String origin : new String[] {"https://a.example/", "https://a.example:443", "https://A.example",
                "ftp://a.example", "https://u@a.example", "https://a.example?x", "a.example"}) {
            assertFalse(origin, UrlUtils.isOrigin(origin));
        }
        // A tabId is "t" followed by 1 to 9 digits, so "t123456789" passes, ten digits fail, and a
        // bare or uppercase T fails.
        assertTrue(UrlUtils.tabIdPattern.matches("t123456789") && !UrlUtils.tabIdPattern.matches("t")
                && !UrlUtils.tabIdPattern.matches("t1234567890") && !UrlUtils.tabIdPattern.matches("T1"));
        // A requestId allows letters, digits, '_' and '-', up to fewer than 41 characters.
        assertTrue(UrlUtils.requestIdPattern.matches("req_1-A") && !UrlUtils.requestIdPattern.matches("a b")
                && !UrlUtils.requestIdPattern.matches("r".repeat(41)));
        // A provider name allows lowercase letters, digits, '-' and '_'; uppercase letters and the
        // empty string are refused.
        assertTrue(UrlUtils.providerPattern.matches("data-go_kr2") && !UrlUtils.providerPattern.matches("OpenAI")
                && !UrlUtils.providerPattern.matches(""));
    }
}
