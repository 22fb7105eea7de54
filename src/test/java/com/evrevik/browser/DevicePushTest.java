/*
 * Robolectric tests for push registration, push status and settings, and push-open intents, plus
 * the permission prompts a tab's page raises. Push tests answer the Android prompt through
 * host.answerPermissions and read push.opened events from host.messages; one test follows the
 * static PushManager state across two activity instances. Permission tests open a visible, loaded
 * tab and raise an ask from it. The page then decides with permission.decide, and the answer the
 * web content got is read back from host.webAnswers as "kind allowed". Remembered decisions are
 * checked through permission.list and permission.clear.
 */
package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import app.webbridge.PushManager;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push (register, status, settings, open intents) and the tabs' web permission prompts. */
@RunWith(RobolectricTestRunner.class)
public class DevicePushTest {
    /**
     * The page URL has a trailing slash while the origin does not; asks and stored decisions use
     * the origin form.
     */
    static final String TAB_URL = "https://map.portal.example/";
    static final String TAB_ORIGIN = "https://map.portal.example";

    /**
     * Builds an object from alternating key/value arguments; an odd count throws on the missing
     * value, and every key must be a String.
     */
    private static JSONObject args(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Returns each matching event's data as JSON text, in arrival order, so whole payloads can be
     * compared as strings.
     */
    private static List<String> events(AppHost host, String name) {
        return host.messages.stream().filter(m -> name.equals(m.optString("event")))
                .map(m -> m.optJSONObject("data").toString()).collect(Collectors.toList());
    }

    /** A foreground tab showing TAB_URL. */
    private static String tab(AppHost host) throws Throwable {
        // Laying the tab out as visible and finishing its load come first, because a tab out of
        // sight has its asks refused (see webPermissionRules).
        String tabId = host.call("tab.create", args("url", TAB_URL)).getJSONObject("result").getString("tabId");
        host.call("tab.layout", args("x", 0, "y", 0, "width", 400, "height", 600, "visible", true));
        host.finishLoad(tabId);
        return tabId;
    }

    private static String ask(AppHost host, String tabId, String kind, String frame) throws Throwable {
        // The message count is taken before the ask so that the permission.ask found is the one
        // this ask produced; its requestId is what permission.decide needs.
        int from = host.messages.size();
        host.tabAsks(tabId, kind, frame);
        return host.event("permission.ask", from).getJSONObject("data").getString("requestId");
    }

    @Test
    public void pushRegisterAsksThenAnswersAToken() throws Throwable {
        AppHost host = new AppHost();
        JSONObject status = host.call("push.status", new JSONObject()).getJSONObject("result");
        assertEquals("notDetermined", status.getString("permission"));
        // send does not wait; the reply only arrives once the Android prompt opened by the
        // register is answered.
        long id = host.send("push.register", new JSONObject());
        // push.register's prompt is expected under request code 4120.
        assertEquals(4120, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(true);
        JSONObject token = host.reply(id).getJSONObject("result");
        assertFalse(token.getString("token").isEmpty());
        assertEquals("android", token.getString("platform"));
        status = host.call("push.status", new JSONObject()).getJSONObject("result");
        assertEquals("granted", status.getString("permission"));
        assertTrue(status.getBoolean("registered"));
        // Permitted: the next register answers without asking.
        assertTrue(host.call("push.register", new JSONObject()).getBoolean("ok"));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void pushRegisterRefusedGivesTheRefusal() throws Throwable {
        AppHost host = new AppHost();
        // Two registers sent before the prompt is answered both wait on the same single prompt.
        long a = host.send("push.register", new JSONObject());
        long b = host.send("push.register", new JSONObject());
        host.answerPermissions(false);
        // Both waiting callers are answered by the one prompt.
        assertEquals("\uc54c\ub9bc \uad8c\ud55c \uaebc\uc9d0", host.reply(a).getString("error"));
        assertEquals("\uc54c\ub9bc \uad8c\ud55c \uaebc\uc9d0", host.reply(b).getString("error"));
        JSONObject status = host.call("push.status", new JSONObject()).getJSONObject("result");
        assertEquals("denied", status.getString("permission"));
        assertFalse(status.getBoolean("registered"));
    }

    @Test
    public void pushOpenSettingsOpensTheAppsNotificationSettings() throws Throwable {
        AppHost host = new AppHost();
        assertTrue(host.call("push.openSettings", new JSONObject()).getBoolean("ok"));
        Intent settings = host.nextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.evrevik.browser", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void pushOpenIntentsAtLaunchAndWhileRunning() throws Throwable {
        // The push payload arrives on the launch intent, but no event is sent for it yet.
        AppHost host = new AppHost(AppHost.pushOpen(args("type", "chat", "id", "m1", "link", "egisbrowser://chat/m1")));
        // Queued until the page asks for push.
        assertTrue(events(host, "push.opened").isEmpty());
        // push.status marks the page as ready for push, which releases the queued push.opened
        // event.
        host.call("push.status", new JSONObject());
        // JSONObject.toString escapes '/' as "\/", hence the escaped link.
        assertEquals("{\"type\":\"chat\",\"id\":\"m1\",\"link\":\"egisbrowser:\\/\\/chat\\/m1\"}",
                host.event("push.opened", 0).getJSONObject("data").toString());
        assertEquals(Intent.ACTION_MAIN, host.activity.getIntent().getAction());
        // An intent delivered while the activity is running gives a second event, with threadId
        // kept as a field.
        host.controller.newIntent(AppHost.pushOpen(args("type", "mail", "id", "m2", "threadId", "t9")));
        host.pump();
        assertEquals("{\"type\":\"mail\",\"id\":\"m2\",\"threadId\":\"t9\"}", events(host, "push.opened").get(1));
    }

    @Test
    public void pushOpenIntentRules() throws Throwable {
        AppHost host = new AppHost();
        // The page is made ready first, so each later intent that counts produces its event
        // without being queued.
        host.call("push.status", new JSONObject());
        // Invalid fields are dropped (a too long type, a link of another scheme).
        host.controller.newIntent(AppHost.pushOpen(args("type", "x".repeat(33), "id", "a:1", "link", "https://evil.example/")));
        // A threadId alone makes no event; a relaunch from the recent apps is ignored.
        host.controller.newIntent(AppHost.pushOpen(args("threadId", "t1")));
        host.controller.newIntent(AppHost.pushOpen(args("id", "old")).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        // An FCM notification's own intent (google.* extras, launcher action) counts too.
        Intent fcm = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "0:1").putExtra("from", "123")
                .putExtra("type", "news").putExtra("id", "n1");
        host.controller.newIntent(fcm);
        host.pump();
        // Only the first intent and the notification's own intent give events, in order; the
        // threadId-only and history relaunches give none.
        assertEquals(List.of("{\"type\":\"\",\"id\":\"a:1\"}", "{\"type\":\"news\",\"id\":\"n1\"}"),
                events(host, "push.opened"));
        // The notification's google.message_id and from extras are gone from the activity's
        // current intent after it was handled.
        assertFalse(host.activity.getIntent().hasExtra("google.message_id") || host.activity.getIntent().hasExtra("from"));
    }

    @Test
    public void pushStateIsSharedAcrossActivityInstances() throws Throwable {
        AppHost first = new AppHost();
        AppHost second = new AppHost();
        // A newly created activity records the current PushManager generation as its own.
        assertEquals(PushManager.generation, second.activity.pushGeneration);
        second.call("push.status", new JSONObject());
        // The older instance going away leaves the newer one's push state alone.
        first.controller.pause().stop().destroy();
        second.controller.newIntent(AppHost.pushOpen(args("type", "chat", "id", "m3")));
        second.pump();
        assertEquals(1, events(second, "push.opened").size());
        // The owner going away ends it: later events wait for the next owner.
        second.controller.pause().stop().destroy();
        // Destroying the owner clears the shared bridge, marks push not ready and bumps the
        // generation by one, so events arriving later wait for a new owner.
        assertNull(PushManager.pushBridge);
        assertFalse(PushManager.ready);
        assertEquals(second.activity.pushGeneration + 1, PushManager.generation);
    }

    @Test
    public void webGeolocationPromptFromATab() throws Throwable {
        AppHost host = new AppHost();
        String tabId = tab(host);
        // Geolocation goes through permission.decide and then the Android prompt (request code
        // 4101); only after the prompt is answered does the web content get its answer.
        String rid = ask(host, tabId, "geolocation", null);
        assertEquals("geolocation", host.event("permission.ask", 0).getJSONObject("data").getString("kind"));
        assertTrue(host.call("permission.decide", args("requestId", rid, "allow", true)).getBoolean("ok"));
        assertEquals(4101, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(true);
        assertEquals(List.of("geolocation true"), host.webAnswers);
    }

    @Test
    public void tabCameraRequestIsDecidedRememberedListedAndCleared() throws Throwable {
        AppHost host = new AppHost();
        String tabId = tab(host);
        String rid = ask(host, tabId, "camera", null);
        // Request ids are "p" followed by digits, matching the format permission.decide checks
        // below.
        assertTrue(rid.matches("p[0-9]+"));
        // remember=true stores the decision under the tab's origin, so permission.list shows it,
        // with slashes escaped in its JSON text.
        host.call("permission.decide", args("requestId", rid, "allow", true, "remember", true));
        host.answerPermissions(true);
        assertEquals(List.of("camera true"), host.webAnswers);
        assertEquals("[{\"origin\":\"" + TAB_ORIGIN.replace("/", "\\/") + "\",\"kind\":\"camera\",\"allow\":true}]",
                host.call("permission.list", new JSONObject()).getJSONObject("result").getJSONArray("items").toString());
        host.call("permission.clear", args("origin", TAB_ORIGIN));
        assertEquals(0, host.call("permission.list", new JSONObject()).getJSONObject("result").getJSONArray("items").length());
    }

    @Test
    public void onlyTheKindsAllowedAreGrantedAfterTheAndroidPrompt() throws Throwable {
        AppHost host = new AppHost();
        String tabId = tab(host);
        // RECORD_AUDIO is granted beforehand, so the Android prompt asks only for CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String rid = ask(host, tabId, "camera,microphone", null);
        host.call("permission.decide", args("requestId", rid, "allow", true));
        // A second decide for the same request does not undo the first: the prompt still happens
        // and the answer is true.
        host.call("permission.decide", args("requestId", rid, "allow", false));
        assertEquals(List.of(Manifest.permission.CAMERA),
                List.of(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        host.answerPermissions(true);
        assertEquals(List.of("camera true"), host.webAnswers);
    }

    @Test
    public void webPermissionRules() throws Throwable {
        AppHost host = new AppHost();
        String tabId = tab(host);
        // A remembered refusal answers the next ask without asking the page.
        host.call("permission.decide", args("requestId", ask(host, tabId, "microphone", null), "allow", false, "remember", true));
        int before = events(host, "permission.ask").size();
        host.tabAsks(tabId, "microphone", null);
        assertEquals(before, events(host, "permission.ask").size());
        assertEquals(List.of("microphone false", "microphone false"), host.webAnswers);
        // A frame of another origin is asked and remembered under both origins; clearing the frame's origin removes it.
        int from = host.messages.size();
        // An ask from a frame of another origin carries the tab's origin and the frame's origin
        // separately.
        host.tabAsks(tabId, "camera", "https://frame.example");
        JSONObject asked = host.event("permission.ask", from).getJSONObject("data");
        assertEquals(TAB_ORIGIN, asked.getString("origin"));
        assertEquals("https://frame.example", asked.getString("frameOrigin"));
        host.call("permission.decide", args("requestId", asked.getString("requestId"), "allow", false, "remember", true));
        JSONObject items = host.call("permission.list", new JSONObject()).getJSONObject("result");
        // The stored entry holds both origins, so clearing by the frame's origin alone is enough
        // to remove it.
        assertTrue(items.toString(), items.toString().contains("\"origin\":\"https:\\/\\/map.portal.example\",\"kind\":\"camera\",\"allow\":false,\"frameOrigin\":\"https:\\/\\/frame.example\""));
        host.call("permission.clear", args("origin", "https://frame.example"));
        assertFalse(host.call("permission.list", new JSONObject()).toString().contains("frame.example"));
        // Without an origin, all are cleared.
        host.call("permission.clear", new JSONObject());
        assertEquals(0, host.call("permission.list", new JSONObject()).getJSONObject("result").getJSONArray("items").length());
        // A tab out of sight is refused without asking.
        host.call("tab.layout", args("x", 0, "y", 0, "width", 400, "height", 600, "visible", false));
        host.tabAsks(tabId, "camera", null);
        assertEquals("camera false", host.webAnswers.get(host.webAnswers.size() - 1));
    }

    @Test
    public void malformedRequestIdsAndOriginsAreRefused() throws Throwable {
        AppHost host = new AppHost();
        // Refused ids: a wrong prefix, no digits, ten digits, and no prefix.
        for (String rid : new String[] {"x1", "p", "p1234567890", "1"}) {
            assertEquals("requestId: \ud615\uc2dd \uc624\ub958",
                    host.call("permission.decide", args("requestId", rid, "allow", true)).getString("error"));
        }
        // "p99" is well formed but matches no pending request, so it gets a different error from a
        // malformed id.
        assertEquals("\uc694\uccad \uc5c6\uc74c(\uc774\ubbf8 \ub05d\ub0a8)",
                host.call("permission.decide", args("requestId", "p99", "allow", true)).getString("error"));
        for (String origin : new String[] {"map.portal.example", "https://map.portal.example/x", "ftp://a.example"}) {
            assertEquals("origin: scheme://host[:port] \ud615\uc2dd\ub9cc",
                    host.call("permission.clear", args("origin", origin)).getString("error"));
        }
    }
}
