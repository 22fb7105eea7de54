/*
 * Receives JSON messages that page scripts post into a WebView tab and turns them into events on
 * the tab manager's bridge. With id 0 it handles credential messages: a form report raises
 * vault.available when the vault holds entries for the page origin. A credential offer is stored
 * in the manager's pendingOffers and announced as vault.offer without the password. With any other
 * id it forwards taps (only in agent mode) and text actions on a selection, as tab.userTap and
 * tab.selection. Both paths accept only main-frame messages from a tab that is not keepAlive and
 * is still the object registered under its sessionId.
 */
package app.webbridge;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.util.ServiceUtils;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// 페이지 스크립트가 보낸 메시지를 받아 자격 증명 이벤트 또는 탭/선택 이벤트로 전달
public final class PageMessageHandler implements WebViewCompat.WebMessageListener {
    /**
     * Set at construction: 0 selects the credential handler, and any other value selects the tap
     * and selection handler.
     */
    public final int id;
    public final WebTabManager tabManager;
    public final WebSession tab;

    public PageMessageHandler(WebTabManager tabManager, WebSession tab, int id) {
        this.id = id;
        this.tabManager = tabManager;
        this.tab = tab;
    }

    @Override
    public final void onPostMessage(WebView view, WebMessageCompat body, Uri src, boolean isMainFrame, JavaScriptReplyProxy replyFn) {
        try {
            b(view, body, src, isMainFrame, replyFn);
        } catch (JSONException e) {
            // A JSONException raised while building events is rethrown unchecked, because the
            // listener method declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public final void b(WebView view, WebMessageCompat body, Uri src, boolean isMainFrame, JavaScriptReplyProxy replyFn) throws JSONException {
        switch (id) {
            case 0: {
                // These checks throw on a null argument; the quoted names only label the error
                // message.
                Intrinsics.checkNotNullParameter(view, "<unused var>");
                Intrinsics.checkNotNullParameter(src, "src");
                Intrinsics.checkNotNullParameter(replyFn, "<unused var>");
                onHandleMessage0(body, src, isMainFrame);
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(view, "<unused var>");
                Intrinsics.checkNotNullParameter(src, "<unused var>");
                Intrinsics.checkNotNullParameter(replyFn, "<unused var>");
                onHandleMessage1(body, src, isMainFrame);
                return;
            }
        }
    }

    void onHandleMessage0(WebMessageCompat body, Uri src, boolean isMainFrame) throws JSONException {
        if (isMainFrame) {
            String data = body.getData();
            String origin = src.toString();
            Intrinsics.checkNotNullExpressionValue(origin, "toString(...)");
            // The identity check drops messages from a session object that has been replaced in or
            // removed from tabs. Payloads over 4096 characters are ignored without being parsed.
            if (tabManager.tabs.get(tab.sessionId) == tab && !tab.keepAlive && data != null && data.length() <= 4096) {
                // The origin is taken from the message's source URI, not from the payload; if it
                // normalizes to an empty string, the message is dropped.
                String rv_str = ServiceUtils.normalizeOrigin(origin);
                if (rv_str.length() != 0) {
                    JSONObject json;
                    // Malformed JSON is dropped without any event.
                    try {
                        json = new JSONObject(data);
                    } catch (Exception e) {
                        return;
                    }
                    // optString gives an empty string when t is missing, and an empty string
                    // matches neither branch.
                    String t = json.optString("t");
                    if (Intrinsics.areEqual(t, "fields")) {
                        // n is the field count reported by the page; 0, or a missing value,
                        // reports nothing.
                        if (json.optInt("n", 0) > 0) {
                            int count = 0;
                            try {
                                CredentialVault vault = tabManager.vault;
                                // A vault failure leaves count at zero, so no event is raised.
                                count = vault.countForOrigin(rv_str);
                            } catch (Exception e) {}
                            if (count > 0) {
                                JsBridgeCall eb = tabManager.events;
                                String gNm = tab.sessionId;
                                JSONObject e = new JSONObject().put("tabId", gNm)
                                        .put("origin", rv_str).put("count", count);
                                Intrinsics.checkNotNullExpressionValue(e, "put(...)");
                                // The event carries only the tab, the origin and the count, never
                                // any credential values.
                                eb.invoke("vault.available", e);
                            }
                        }
                    } else if (Intrinsics.areEqual(t, "offer") && Intrinsics.areEqual(tab.sessionId, tabManager.activeTabId) && !tab.persistent && !(Boolean) tabManager.passwordSavingOff.invoke()) {
                        Object o = json.opt("u");
                        // A u value that is not a string (a number, null or missing) becomes an
                        // empty username, and the result is then cut to 256 characters.
                        String user = (o instanceof String) ? (String) o : null;
                        if (user == null) {
                            user = "";
                        }
                        String username = StringsKt.take(user, 256);
                        Object o2 = json.opt("p");
                        String password = (o2 instanceof String) ? (String) o2 : null;
                        // The password must be a string of 1 to 512 characters; anything else ends
                        // the message without an event.
                        if (password != null && password.length() != 0 && password.length() <= 512) {
                            long now = SystemClock.elapsedRealtime();
                            // 만료된 제안을 지운다
                            Iterable offers = tabManager.pendingOffers.values();
                            Intrinsics.checkNotNullExpressionValue(offers, "<get-values>(...)");
                            Iterator offerIterator = offers.iterator();
                            while (offerIterator.hasNext()) {
                                TabRecord pd = (TabRecord) offerIterator.next();
                                Intrinsics.checkNotNullParameter(pd, "it");
                                // timestamp is an expiry time on the elapsedRealtime clock, set
                                // below to now plus 120000 ms, so records created more than two
                                // minutes ago are removed here.
                                if (pd.timestamp < now) {
                                    offerIterator.remove();
                                }
                            }
                            // 이 탭에 이미 걸려 있는 제안을 찾는다
                            Iterable iterable = tabManager.pendingOffers.entrySet();
                            Intrinsics.checkNotNullExpressionValue(iterable, "<get-entries>(...)");
                            Iterator iterator = iterable.iterator();
                            Map.Entry existing = null;
                            while (iterator.hasNext()) {
                                Map.Entry candidate = (Map.Entry) iterator.next();
                                // Only the first record for this tab is taken. This path removes
                                // that record before adding a new one, so it keeps at most one
                                // pending offer per tab.
                                if (Intrinsics.areEqual(((TabRecord) candidate.getValue()).tabId, tab.sessionId)) {
                                    existing = candidate;
                                    break;
                                }
                            }
                            if (existing != null) {
                                boolean continue_flag = true;
                                // TabRecord holds the username in title and the password in url,
                                // as the constructor call below shows. An identical repeat offer
                                // ends here, so no duplicate vault.offer event is sent.
                                if (Intrinsics.areEqual(((TabRecord) existing.getValue()).origin, rv_str) && ((TabRecord) existing.getValue()).title.equals(username) && ((TabRecord) existing.getValue()).url.equals(password)) {
                                    continue_flag = false;
                                }
                                if (!continue_flag) return;
                                // A changed offer removes the tab's old one, even when the check
                                // that follows stops before the new one is added.
                                tabManager.pendingOffers.remove(existing.getKey());
                            }
                            boolean exists = false;
                            try {
                                CredentialVault vault = tabManager.vault;
                                // A credential that is already stored exactly is not offered; a
                                // vault error counts as not stored.
                                exists = vault.containsCredential(rv_str, username, password);
                            } catch (Exception e) {}
                            if (exists) return;
                            // Evicts the oldest offers, in insertion order, until fewer than 10
                            // remain, so after the put below the map holds at most 10. For
                            // example, with 10 present one is removed, leaving 9, and the new
                            // offer brings it back to 10.
                            while (true) {
                                boolean w_continue = true;
                                if (tabManager.pendingOffers.size() < 10) w_continue = false;
                                if (!w_continue) break;
                                LinkedHashMap linkedHashMap = tabManager.pendingOffers;
                                Set keys = linkedHashMap.keySet();
                                Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
                                linkedHashMap.remove(CollectionsKt.first(keys));
                            }
                            // Post-increment: with offerCounter at 5 the id is o5 and the counter
                            // becomes 6, so successive offers get o5, o6, and so on.
                            String formatMessage = "o" + tabManager.offerCounter++;
                            // The expiry is two minutes from now. The password is kept only in
                            // this record and is left out of the event below.
                            tabManager.pendingOffers.put(formatMessage, new TabRecord(tab.sessionId, rv_str, username, password, now + 120000L));
                            // 같은 사이트와 사용자 이름이 이미 저장돼 있으면 갱신 제안
                            boolean update = false;
                            try {
                                CredentialVault vault = tabManager.vault;
                                // Locks the vault object while its entries are loaded and scanned.
                                // update becomes true when an entry with the same origin (per
                                // sameOrigin) and username is already stored; any failure leaves
                                // it false.
                                synchronized (vault) {
                                    List list = vault.loadEntries();
                                    if (!list.isEmpty()) {
                                        Iterator iterator1 = list.iterator();
                                        while (iterator1.hasNext()) {
                                            Credential cred = (Credential) iterator1.next();
                                            if (CredentialVault.sameOrigin(cred.origin, rv_str) && Intrinsics.areEqual(cred.username, username)) {
                                                update = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                            JsBridgeCall eb = tabManager.events;
                            String tabId = tab.sessionId;
                            JSONObject event = new JSONObject().put("offerId", formatMessage)
                                    .put("tabId", tabId)
                                    .put("origin", rv_str)
                                    .put("username", username)
                                    .put("update", update);
                            Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                            eb.invoke("vault.offer", event);

                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same main-frame, current-tab and keepAlive checks as the credential path, but
     * with a payload limit of 20000 characters.
     */
    void onHandleMessage1(WebMessageCompat body, Uri src, boolean isMainFrame) throws JSONException {
        if (isMainFrame) {
            if (tabManager.tabs.get(tab.sessionId) == tab && !tab.keepAlive) {
                String data = body.getData();
                if (data != null && data.length() <= 20000) {
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                    } catch (Exception e) {
                        return;
                    }
                    // This local id is the message's command and shadows the handler's id field; a
                    // missing value gives an empty string.
                    String id = json.optString("id");
                    if (Intrinsics.areEqual(id, "tap")) {
                        // A tap is reported only when tab.agentMode is set. Otherwise it is
                        // dropped.
                        if (tab.agentMode) {
                            JsBridgeCall eb = tabManager.events;
                            String gNm = tab.sessionId;
                            // trusted is false on every event this handler sends.
                            JSONObject event = new JSONObject().put("tabId", gNm).put("trusted", false);
                            Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                            eb.invoke("tab.userTap", event);
                            return;
                        }
                        return;
                    }
                    String text = json.optString("text");
                    Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
                    // The text is cut to its first 4000 characters, so a 5000-character selection
                    // is sent truncated.
                    String text_android = StringsKt.take(text, 4000);
                    // Only the three listed commands, with non-empty text, produce an event; any
                    // other id is dropped.
                    if (SetsKt.setOf(new String[]{"summarize", "translate", "ask"}).contains(id) && text_android.length() != 0) {
                        JsBridgeCall eb = tabManager.events;
                        String gNm = tab.sessionId;
                        JSONObject event = new JSONObject().put("tabId", gNm)
                                .put("id", id)
                                .put("text", text_android)
                                .put("trusted", false);
                        Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                        eb.invoke("tab.selection", event);
                    }
                }
            }
        }
    }

}
