package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keys, kit, store and the password vault, through the page's messages. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final AppHost host = new AppHost();

    private static JSONObject args(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Fails with the whole reply as the message unless "ok" is true, then returns its "result"
     * object.
     */
    private static JSONObject ok(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    /**
     * The counterpart of ok: asserts the reply failed and returns its error text for an exact
     * comparison.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("error");
    }

    /** The confirm dialog's button is enabled 600 ms after it shows. */
    private void confirm(int button) {
        // Clicking earlier would hit a disabled button, so the virtual clock is moved past the 600
        // ms delay first.
        host.advance(600);
        host.clickDialogButton(button);
    }

    /**
     * The reply is only read after the dialog is answered, because keys.set stays pending until
     * the confirm dialog is settled.
     */
    private JSONObject setKey(String provider, String key, String origin, int button) throws Throwable {
        long id = host.send("keys.set", args("provider", provider, "key", key, "origin", origin));
        confirm(button);
        return host.reply(id);
    }

    /**
     * send opens the file picker and leaves the call pending. The CSV is written to a temp file,
     * and answering the picker with it lets the import finish, so the reply is read last.
     */
    private JSONObject importCsv(AppHost h, String csv) throws Throwable {
        long id = h.send("vault.importCsv", new JSONObject());
        Path file = Files.createTempFile("logins", ".csv");
        file.toFile().deleteOnExit();
        Files.write(file, csv.getBytes(StandardCharsets.UTF_8));
        h.answerActivity(file);
        return h.reply(id);
    }

    private JSONArray list(AppHost h) throws Throwable {
        return ok(h.call("vault.list", new JSONObject())).getJSONArray("items");
    }

    /**
     * Four rows: two for the same user on one origin with different paths, one on another origin,
     * and one whose URL gives no origin; the tests below rely on these counts.
     */
    private static final String LOGINS = "url,username,password,name\n"
            + "https://login.example.com/signin,alice,pw-a,Ex\n"
            + "https://login.example.com/other,alice,pw-a2,Ex again\n"
            + "https://files.example,bob,pw-b,Files\n"
            + "not a url,carol,pw-c,Bad\n";

    @Test
    public void keysSetHasDelete() throws Throwable {
        // A successful keys.set answers with an empty result object.
        assertEquals(new JSONObject().toString(), ok(setKey("openai", "sk-1", "https://api.openai.com", AlertDialog.BUTTON_POSITIVE)).toString());
        ok(setKey("other", "sk-2", "https://keys.example:8443", AlertDialog.BUTTON_POSITIVE));
        JSONObject has = ok(host.call("keys.has", args("provider", "openai")));
        assertTrue(has.getBoolean("has"));
        assertEquals("https://api.openai.com", has.getString("origin"));
        ok(host.call("keys.delete", args("provider", "openai")));
        // With no key stored, the reply holds only has:false and no origin.
        assertEquals("{\"has\":false}", ok(host.call("keys.has", args("provider", "openai"))).toString());
        assertEquals("https://keys.example:8443", ok(host.call("keys.has", args("provider", "other"))).getString("origin"));
        // The key is handed on only to the token store, which keeps it sealed.
        assertEquals("sk-2", host.activity.secrets.find("other").secret);
    }

    @Test
    public void keysRefusals() throws Throwable {
        // Each refusal is matched on its exact error text: a plain http origin, an empty key, a
        // reserved provider name, a provider with a space and capitals, and an origin carrying a
        // path.
        assertEquals("\ud0a4\ub294 https \uc8fc\uc18c\ub85c\ub9cc \uc800\uc7a5\ud569\ub2c8\ub2e4",
                error(host.call("keys.set", args("provider", "openai", "key", "k", "origin", "http://api.openai.com"))));
        assertEquals("key: \ube44\uc5b4 \uc788\uc74c",
                error(host.call("keys.set", args("provider", "openai", "key", "", "origin", "https://api.openai.com"))));
        assertEquals("chatgpt \ud1a0\ud070\uc740 chatgpt.signIn \uc73c\ub85c\ub9cc",
                error(host.call("keys.set", args("provider", "chatgpt", "key", "k", "origin", "https://api.openai.com"))));
        // Only the start is checked here: the message names the field that failed.
        assertTrue(error(host.call("keys.set", args("provider", "Open AI", "key", "k", "origin", "https://a.example"))).startsWith("provider"));
        assertTrue(error(host.call("keys.set", args("provider", "x", "key", "k", "origin", "https://a.example/path"))).startsWith("origin"));
        assertEquals("chatgpt \ud1a0\ud070\uc740 chatgpt.signOut \uc73c\ub85c\ub9cc",
                error(host.call("keys.delete", args("provider", "chatgpt"))));
        // Declined in the dialog: nothing is stored.
        assertEquals("\ucde8\uc18c\ub428", error(setKey("openai", "sk-1", "https://api.openai.com", AlertDialog.BUTTON_NEGATIVE)));
        // The declined key was never written, so the provider still has none.
        assertFalse(ok(host.call("keys.has", args("provider", "openai"))).getBoolean("has"));
    }

    @Test
    public void kitSaveLoadClear() throws Throwable {
        // Non-ASCII text checks that the saved value survives a round trip unchanged.
        ok(host.call("kit.save", args("value", "seed \uc548\ub155")));
        assertEquals("seed \uc548\ub155", ok(host.call("kit.load", new JSONObject())).getString("value"));
        ok(host.call("kit.clear", new JSONObject()));
        // After clear, load still succeeds but returns a JSON null value.
        assertTrue(ok(host.call("kit.load", new JSONObject())).isNull("value"));
    }

    @Test
    public void storeSetGet() throws Throwable {
        // A name may contain a dot, as "notes.txt" shows; only separators and ".." are refused
        // below.
        ok(host.call("store.set", args("name", "prefs", "value", "{\"a\":1}")));
        ok(host.call("store.set", args("name", "notes.txt", "value", "\uba54\ubaa8")));
        assertEquals("{\"a\":1}", ok(host.call("store.get", args("name", "prefs"))).getString("value"));
        assertEquals("\uba54\ubaa8", ok(host.call("store.get", args("name", "notes.txt"))).getString("value"));
        // A name that was never set reads back as null, not as an error.
        assertTrue(ok(host.call("store.get", args("name", "never"))).isNull("value"));
        // Names that could leave the store's directory are refused.
        assertEquals("name: \ud615\uc2dd \uc624\ub958", error(host.call("store.get", args("name", "../prefs"))));
        assertEquals("name: \ud615\uc2dd \uc624\ub958", error(host.call("store.set", args("name", "a/b", "value", "x"))));
        assertEquals("name: \ud615\uc2dd \uc624\ub958", error(host.call("store.set", args("name", "..", "value", "x"))));
    }

    @Test
    public void vaultImportCsvAndList() throws Throwable {
        // Three rows count as imported even though two are the same login: the later row updates
        // the earlier entry, which is why only two items remain.
        JSONObject counts = ok(importCsv(host, LOGINS));
        // The second alice row updates the first; the row without an origin is skipped.
        assertEquals(3, counts.getInt("imported"));
        assertEquals(1, counts.getInt("skipped"));
        JSONArray items = list(host);
        // The test relies on the listing order: the files origin first, then the login origin.
        assertEquals(2, items.length());
        assertEquals("https://files.example", items.getJSONObject(0).getString("origin"));
        assertEquals("alice", items.getJSONObject(1).getString("username"));
        // The stored origin keeps only scheme and host, dropping the "/signin" path.
        assertEquals("https://login.example.com", items.getJSONObject(1).getString("origin"));
        assertFalse(items.getJSONObject(1).getBoolean("agent"));
        // The surviving password is the later row's, confirming that the update overwrote it.
        assertEquals("pw-a2", host.activity.vault.loadEntries().stream()
                .filter(c -> c.username.equals("alice")).findFirst().get().password);
    }

    @Test
    public void vaultSetAgentDeleteClear() throws Throwable {
        ok(importCsv(host, LOGINS));
        JSONArray items = list(host);
        // Ids are taken by position, from the listing order checked in vaultImportCsvAndList.
        String bob = items.getJSONObject(0).getString("id");
        String alice = items.getJSONObject(1).getString("id");
        ok(host.call("vault.setAgent", args("id", alice, "on", true)));
        assertTrue(list(host).getJSONObject(1).getBoolean("agent"));
        ok(host.call("vault.delete", args("id", bob)));
        items = list(host);
        assertEquals(1, items.length());
        assertEquals(alice, items.getJSONObject(0).getString("id"));
        ok(host.call("vault.clear", new JSONObject()));
        assertEquals(0, list(host).length());
    }

    @Test
    public void vaultEntryRefusals() throws Throwable {
        // A well-formed id that matches no entry is refused by setAgent, while delete further down
        // accepts it.
        assertEquals("\uc5c6\ub294 \ud56d\ubaa9", error(host.call("vault.setAgent", args("id", "v0", "on", true))));
        assertEquals("id: \ud615\uc2dd \uc624\ub958", error(host.call("vault.delete", args("id", "bad"))));
        // Ids must be "v" followed by lowercase hex, so uppercase letters are malformed, as the
        // pattern in secretsSurviveANewActivityAndStaySealed also shows.
        assertEquals("id: \ud615\uc2dd \uc624\ub958", error(host.call("vault.setAgent", args("id", "vABC", "on", true))));
        // An unknown id is deleted silently.
        ok(host.call("vault.delete", args("id", "v0")));
        // A cancelled picker answers the import; a second picker cannot open while one is open.
        long id = host.send("vault.importCsv", new JSONObject());
        assertEquals("\ud30c\uc77c \uc120\ud0dd\uc774 \uc774\ubbf8 \uc5f4\ub824 \uc788\uc74c",
                error(host.call("vault.importCsv", new JSONObject())));
        // Answering the picker with no file cancels it, which settles the first import with an
        // error.
        host.answerActivity(null);
        assertEquals("\ucde8\uc18c\ub428", error(host.reply(id)));
    }

    @Test
    public void csvParsingRules() throws Throwable {
        // Header names in another case, order and alias; quoted cells with commas, doubled quotes and a
        // line break; CRLF rows; blank lines; a password over 1024 chars and an empty one are skipped.
        String csv = "Name, Login ,Password,Website\r\n"
                + "x,\"a,b\",\"p\"\"q\",https://one.example\r\n"
                + "\r\n"
                + "y,dave,\"line1\nline2\",https://two.example:8443/x?y\r\n"
                + "z,erin," + "p".repeat(1025) + ",https://three.example\r\n"
                + "w,fay,,https://three.example\r\n";
        // Two rows import: the one with quoted cells and the one with a multi-line password. The
        // 1025-char and empty passwords are the two skips. The blank CRLF line counts as neither.
        JSONObject counts = ok(importCsv(host, csv));
        assertEquals(2, counts.getInt("imported"));
        assertEquals(2, counts.getInt("skipped"));
        JSONArray items = list(host);
        // The quoted comma stays inside the username cell instead of splitting the row.
        assertEquals("a,b", items.getJSONObject(0).getString("username"));
        // The port is kept while the path and query are dropped from the origin.
        assertEquals("https://two.example:8443", items.getJSONObject(1).getString("origin"));
        // A doubled quote inside a quoted cell becomes a single quote in the stored password.
        assertEquals("p\"q", host.activity.vault.loadEntries().stream()
                .filter(c -> c.username.equals("a,b")).findFirst().get().password);
        assertEquals("line1\nline2", host.activity.vault.loadEntries().stream()
                .filter(c -> c.username.equals("dave")).findFirst().get().password);
        // A header that maps to no recognized columns is refused outright, with no counts.
        assertEquals("\uc54c \uc218 \uc5c6\ub294 CSV \uba38\ub9ac\uc904", error(importCsv(host, "site,user\nhttps://a.example,u\n")));
        assertEquals("\ube48 \ud30c\uc77c", error(importCsv(host, "")));
        // A file of only a header imports nothing.
        assertEquals("{\"imported\":0,\"skipped\":0}", ok(importCsv(host, "url,username,password")).toString());
    }

    @Test
    public void secretsSurviveANewActivityAndStaySealed() throws Throwable {
        // Saves a key, a kit value and logins, then checks that none of their plaintext appears in
        // the raw preference files.
        ok(setKey("openai", "sk-secret-1", "https://api.openai.com", AlertDialog.BUTTON_POSITIVE));
        ok(host.call("kit.save", args("value", "kit-value")));
        ok(importCsv(host, LOGINS));
        for (String prefs : new String[] {"egis_secrets", "egis_vault"}) {
            // getAll().toString() covers every stored key and value of the preference file, so a
            // plaintext match anywhere would fail the assertion.
            String stored = host.activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).getAll().toString();
            assertFalse(stored, stored.contains("sk-secret-1") || stored.contains("pw-a2") || stored.contains("alice"));
        }
        // A second host starts a new activity over the same storage, showing the data is read back
        // from disk and not from the first activity's memory.
        AppHost again = new AppHost();
        assertEquals("https://api.openai.com", ok(again.call("keys.has", args("provider", "openai"))).getString("origin"));
        assertEquals("kit-value", ok(again.call("kit.load", new JSONObject())).getString("value"));
        JSONArray items = list(again);
        assertEquals(2, items.length());
        for (int i = 0; i < items.length(); i++) {
            // Listed ids keep the format "v" plus one to 32 lowercase hex digits after reloading.
            assertTrue(items.getJSONObject(i).getString("id").matches("^v[0-9a-f]{1,32}$"));
        }
    }

    /** A tab's page posts a submitted login on egisVault; returns the vault.offer event's data. */
    private JSONObject offer(String tab, String user, String pass) throws Throwable {
        // Recording the message count first makes event search only among messages posted after
        // this point, so an earlier offer is never picked up.
        int from = host.messages.size();
        host.postFromTab(tab, "egisVault", new JSONObject().put("t", "offer").put("u", user).put("p", pass).toString());
        return host.event("vault.offer", from).getJSONObject("data");
    }

    /**
     * The load is finished so that the tab has a page URL, from which the offer's origin is
     * derived.
     */
    private String loginTab() throws Throwable {
        String tab = ok(host.call("tab.create", args("url", "https://login.example.com/signin"))).getString("tabId");
        host.finishLoad(tab);
        return tab;
    }

    @Test
    public void vaultSaveRedeemsAnOffer() throws Throwable {
        String tab = loginTab();
        JSONObject offer = offer(tab, "alice", "s3cret");
        // The offer's origin is the tab page's origin without its path.
        assertEquals("https://login.example.com", offer.getString("origin"));
        assertFalse(offer.getBoolean("update"));
        JSONObject saved = ok(host.call("vault.save", args("offerId", offer.getString("offerId"), "accept", true)));
        assertEquals("{\"saved\":true,\"updated\":false}", saved.toString());
        JSONArray items = list(host);
        assertEquals("alice", items.getJSONObject(0).getString("username"));
        // An offer is redeemed once; a new password for the same login is an update.
        assertEquals("\uc800\uc7a5 \uc81c\uc548\uc774 \uc5c6\uac70\ub098 \ub9cc\ub8cc\ub428",
                error(host.call("vault.save", args("offerId", offer.getString("offerId"), "accept", true))));
        offer = offer(tab, "alice", "n3w");
        // The same user on the same origin is flagged as an update even before the offer is
        // accepted.
        assertTrue(offer.getBoolean("update"));
        assertTrue(ok(host.call("vault.save", args("offerId", offer.getString("offerId"), "accept", true))).getBoolean("updated"));
        // Index 0 is safe because the vault holds a single entry, as the next assertion confirms.
        assertEquals("n3w", host.activity.vault.loadEntries().get(0).password);
        assertEquals(1, list(host).length());
        // Declined offers save nothing, and offers expire after two minutes.
        assertEquals("{\"saved\":false}", ok(host.call("vault.save", args("offerId", offer(tab, "bob", "b").getString("offerId"), "accept", false))).toString());
        String late = offer(tab, "carol", "c").getString("offerId");
        // 120,001 ms is one millisecond past the two-minute lifetime, so this offer has expired.
        host.advance(120_001);
        // Only the failure is checked here, not its text; the unchanged count below shows nothing
        // was saved.
        error(host.call("vault.save", args("offerId", late, "accept", true)));
        assertEquals(1, list(host).length());
    }

    @Test
    public void vaultFillRunsTheFillScriptInTheTab() throws Throwable {
        String tab = loginTab();
        // The password contains a double quote, so the script check below also covers escaping.
        ok(host.call("vault.save", args("offerId", offer(tab, "alice", "s3\"cret").getString("offerId"), "accept", true)));
        String vid = list(host).getJSONObject(0).getString("id");
        long id = host.send("vault.fill", args("tabId", tab, "id", vid));
        confirm(AlertDialog.BUTTON_POSITIVE);
        String script = shadowOf(host.tabView(tab)).getLastEvaluatedJavascript();
        // The fill script ends with a call whose arguments are JSON-quoted: username, password
        // with its quote escaped as \", then the tab's page URL.
        assertTrue(script, script.endsWith(")(\"alice\", \"s3\\\"cret\", " + JSONObject.quote("https://login.example.com/signin") + ")"));
        // No renderer answers here: the fill times out.
        host.advance(5000);
        assertEquals("\ucc44\uc6b0\uae30 \uc2dc\uac04 \ucd08\uacfc", error(host.reply(id)));
        // Declined in the dialog.
        id = host.send("vault.fill", args("tabId", tab, "id", vid));
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("\ucde8\uc18c\ub428", error(host.reply(id)));
        // An id of the right format that matches no saved login is refused before any dialog is
        // shown.
        assertEquals("\uc800\uc7a5\ub41c \ub85c\uadf8\uc778 \uc5c6\uc74c", error(host.call("vault.fill", args("tabId", tab, "id", "v1"))));
    }

    @Test
    public void vaultAgentFillChecksThePageForAPasswordField() throws Throwable {
        String tab = loginTab();
        ok(host.call("vault.save", args("offerId", offer(tab, "alice", "pw").getString("offerId"), "accept", true)));
        String vid = list(host).getJSONObject(0).getString("id");
        long id = host.send("vault.agentFill", args("tabId", tab, "id", vid));
        // No confirm dialog is answered here: agentFill first evaluates a script that checks
        // whether the page has a password field.
        assertEquals("!!document.querySelector('input[type=password]')", shadowOf(host.tabView(tab)).getLastEvaluatedJavascript());
        host.advance(5000);
        // With no renderer answer within 5000 ms, agentFill succeeds with filled 0 instead of
        // timing out with an error.
        assertEquals("{\"filled\":0}", ok(host.reply(id)).toString());
        // Only logins of the tab's site are filled.
        ok(importCsv(host, LOGINS));
        // Index 0 is the files origin, going by the listing order above, so it does not match the
        // login tab's site.
        String other = list(host).getJSONObject(0).getString("id");
        assertEquals("\uc8fc\uc18c\uac00 \ub2e4\ub978 \uc0ac\uc774\ud2b8", error(host.call("vault.agentFill", args("tabId", tab, "id", other))));
    }

    /**
     * Calls the main WebView's client directly with a synthetic main-frame GET that has no gesture
     * and no headers, and returns whatever response it gives for the URL.
     */
    private WebResourceResponse ui(String url) {
        WebView view = host.activity.webView;
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void uiPageIsServedFromAssets() throws Throwable {
        // The asset page is served with status 200, an HTML type, utf-8 and a nosniff header.
        // Paths outside the known files, with dot segments or with empty segments get 404. Plain
        // http or another host gets 403.
        WebResourceResponse page = ui("https://appassets.androidplatform.net/ui/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("utf-8", page.getEncoding());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<"));
        assertEquals("application/json", ui("https://appassets.androidplatform.net/ui/config.json").getMimeType());
        assertEquals(404, ui("https://appassets.androidplatform.net/ui/missing.js").getStatusCode());
        assertEquals(404, ui("https://appassets.androidplatform.net/ui/index.html.bak").getStatusCode());
        assertEquals(404, ui("https://appassets.androidplatform.net/ui/../ui/index.html").getStatusCode());
        assertEquals(404, ui("https://appassets.androidplatform.net/ui/a//index.html").getStatusCode());
        assertEquals(404, ui("https://appassets.androidplatform.net/other/index.html").getStatusCode());
        assertEquals(403, ui("http://appassets.androidplatform.net/ui/index.html").getStatusCode());
        assertEquals(403, ui("https://files.example/ui/index.html").getStatusCode());
    }
}
