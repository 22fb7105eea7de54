/*
 * Decides web permission requests per origin pair, asking the page only about kinds that have no
 * saved answer, then asks Android for the runtime permissions that the granted kinds need.
 * createRequest registers a request and calls processRequest, which walks its kinds in order. Each
 * unsaved kind sends "permission.ask" over the bridge and pauses until answer records the choice
 * and resumes processing. Android prompts go through a queue, so dispatchNext shows one at a time.
 * Saved answers live in SharedPreferences under prefKey keys, which listSaved reports and
 * clearPrefs removes.
 */
package app.webbridge;

import android.content.SharedPreferences;

import com.evrevik.browser.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PermissionManager {
    public final MainActivity activity;
    public final JsBridgeCall bridge;
    /**
     * Requests paired with the Android permissions they still lack, waiting their turn to prompt.
     */
    public final ArrayDeque queue;
    /**
     * Pending requests by id in insertion order, so the first value is the oldest.
     */
    public final LinkedHashMap requests;
    /**
     * Request whose Android prompt is showing; while this is set, dispatchNext starts no other
     * prompt.
     */
    public Pair activeRequest;
    public int nextId;
    public final SharedPreferences prefs;

    public PermissionManager(MainActivity activity, JsBridgeCall bridge) {
        this.activity = activity;
        this.bridge = bridge;
        this.prefs = activity.getSharedPreferences("egis_permissions", 0);
        this.requests = new LinkedHashMap();
        this.queue = new ArrayDeque();
        this.nextId = 1;
    }

    /**
     * Builds the saved-answer key: equal origins give "A|camera", and a frame origin B under top
     * origin A gives "A B|camera". listSaved and clearPrefs split keys on '|' and ' ' to undo
     * this.
     */
    public static String prefKey(String topOrigin, String origin, String kind) {
        if (Intrinsics.areEqual(topOrigin, origin)) {
            return origin + "|" + kind;
        }
        return topOrigin + " " + origin + "|" + kind;
    }

    /**
     * Records the page's answer for the kind at the request's current index, saves it when
     * remember is set, then advances the index and resumes processRequest. An id not found in
     * requests throws a BridgeException.
     */
    public final void answer(String requestId, boolean allow, boolean remember) throws BridgeException {
        PendingPermissionRequest request = (PendingPermissionRequest) this.requests.get(requestId);
        if (request == null) {
            throw new BridgeException("요청 없음(이미 끝남)", 0);
        }
        List kinds = request.kinds;
        if (request.index >= kinds.size()) {
            throw new BridgeException("", 0);
        }
        String kind = (String) kinds.get(request.index);
        if (remember) {
            this.prefs.edit().putBoolean(prefKey(request.topOrigin, request.origin, kind), allow).apply();
        }
        if (allow) {
            request.granted.add(kind);
        }
        request.index++;
        processRequest(request);
    }

    public final void cancelForTab(String tabId) {
        Intrinsics.checkNotNullParameter(tabId, "tabId");
        // Iterates over a snapshot, so the loop is unaffected if finishing a request changes the
        // map; matching requests end with nothing granted.
        for (Object value : CollectionsKt.toList(this.requests.values())) {
            Intrinsics.checkNotNullExpressionValue(value, "next(...)");
            PendingPermissionRequest request = (PendingPermissionRequest) value;
            if (Intrinsics.areEqual(request.tabId, tabId)) {
                request.finish(SetsKt.emptySet());
            }
        }
    }

    public final PendingPermissionRequest createRequest(String tabId, String topOrigin, String origin, List kinds, Function1 callback) {
        // Ids run "p1", "p2" and so on, taken from nextId.
        PendingPermissionRequest request = new PendingPermissionRequest(this, "p" + this.nextId, tabId, topOrigin, origin, kinds, callback);
        this.nextId++;
        this.requests.put(request.requestId, request);
        // Past 20 pending requests, the oldest still in the map is finished with an empty grant;
        // for example, creating the 21st ends the earliest one.
        if (this.requests.size() > 20) {
            ((PendingPermissionRequest) CollectionsKt.first(this.requests.values())).finish(SetsKt.emptySet());
        }
        processRequest(request);
        return request;
    }

    public final void dispatchNext() {
        Pair entry;
        // Only one Android prompt may be in flight; later entries wait in queue.
        if (this.activeRequest != null) {
            return;
        }
        while (true) {
            ArrayDeque pending = this.queue;
            entry = null;
            if (!pending.isEmpty()) {
                entry = (Pair) pending.removeFirst();
            }
            if (entry == null) {
                return;
            }
            // Queued requests that were finished in the meantime, for example by cancelForTab, are
            // dropped without prompting.
            if (!((PendingPermissionRequest) entry.getFirst()).finished) {
                this.activeRequest = entry;
                this.activity.requestPermissions((String[]) entry.getSecond(), 4101);
                return;
            }
        }
    }

    public final void processRequest(PendingPermissionRequest request) {
        try {
            boolean finished = request.finished;
            List kinds = request.kinds;
            LinkedHashSet granted = request.granted;
            String origin = request.origin;
            String topOrigin = request.topOrigin;
            // Resuming a request after it has finished has no effect.
            if (finished) {
                return;
            }
            int size = kinds.size();
            while (true) {
                int i = request.index;
                // Once all kinds are answered, Android permissions are collected only for granted
                // kinds; a denied kind, or a kind that needs none, adds nothing.
                if (i >= size) {
                    ArrayList needed = new ArrayList();
                    Iterator grantedIter = granted.iterator();
                    while (grantedIter.hasNext()) {
                        needed.addAll(permissionsFor((String) grantedIter.next()));
                    }
                    ArrayList notHeld = new ArrayList();
                    for (Object permission : needed) {
                        // Any result other than PERMISSION_GRANTED (0) counts as not held; toSet
                        // then removes repeats before the list is queued.
                        if (this.activity.checkSelfPermission((String) permission) != 0) {
                            notHeld.add(permission);
                        }
                    }
                    List missing = CollectionsKt.toList(CollectionsKt.toSet(notHeld));
                    // If nothing is missing, the request finishes at once with its granted kinds;
                    // otherwise it waits in queue for an Android prompt.
                    if (missing.isEmpty()) {
                        request.finish(granted);
                        return;
                    } else {
                        this.queue.addLast(new Pair(request, missing.toArray(new String[0])));
                        dispatchNext();
                        return;
                    }
                }
                String kind = (String) kinds.get(i);
                String key = prefKey(topOrigin, origin, kind);
                // A saved answer is applied without asking: true grants the kind, false skips it,
                // and in either case the index advances.
                if (this.prefs.contains(key)) {
                    if (this.prefs.getBoolean(key, false)) {
                        granted.add(kind);
                    }
                    request.index++;
                } else {
                    // The page is asked about the top origin, with frameOrigin added only for a
                    // cross-origin frame; processing stops here until answer resumes it.
                    JSONObject payload = new JSONObject().put("requestId", request.requestId).put("tabId", request.tabId).put("origin", topOrigin).put("kind", kind);
                    if (!Intrinsics.areEqual(topOrigin, origin)) {
                        payload.put("frameOrigin", origin);
                    }
                    Intrinsics.checkNotNull(payload);
                    this.bridge.invoke("permission.ask", payload);
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final JSONObject listSaved() throws JSONException {
        JSONArray items = new JSONArray();
        Map<String, ?> all = this.prefs.getAll();
        Intrinsics.checkNotNullExpressionValue(all, "getAll(...)");
        for (Map.Entry entry : new TreeMap<>(all).entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            Intrinsics.checkNotNull(key);
            int separatorIndex = key.indexOf('|');
            // Keys with nothing before '|' and entries with non-Boolean values are skipped.
            if (separatorIndex > 0 && (value instanceof Boolean)) {
                String originPart = key.substring(0, separatorIndex);
                Intrinsics.checkNotNullExpressionValue(originPart, "substring(...)");
                // The first part is the top origin; a second part, when present, is the frame
                // origin.
                List origins = StringsKt.split(originPart, new char[]{' '}, false, 0);
                JSONObject base = new JSONObject().put("origin", origins.get(0));
                String kind = key.substring(separatorIndex + 1);
                Intrinsics.checkNotNullExpressionValue(kind, "substring(...)");
                JSONObject item = base.put("kind", kind).put("allow", ((Boolean) value).booleanValue());
                if (origins.size() > 1) {
                    item.put("frameOrigin", origins.get(1));
                }
                items.put(item);
            }
        }
        JSONObject result = new JSONObject().put("items", items);
        Intrinsics.checkNotNullExpressionValue(result, "put(...)");
        return result;
    }

    /**
     * A null origin clears every saved answer; otherwise a key is removed when its top or frame
     * origin equals origin exactly. A key without '|' is matched on the whole key.
     */
    public final void clearPrefs(String origin) {
        SharedPreferences.Editor editor = this.prefs.edit();
        for (String key : this.prefs.getAll().keySet()) {
            if (origin != null) {
                Intrinsics.checkNotNull(key);
                List origins = StringsKt.split(StringsKt.substringBefore(key, '|', key), new char[]{' '}, false, 0);
                boolean matches = false;
                int i = 0;
                while (true) {
                    if (i >= origins.size()) {
                        break;
                    }
                    if (Intrinsics.areEqual(origins.get(i), origin)) {
                        matches = true;
                        break;
                    }
                    i++;
                }
                if (!matches) {
                    continue;
                }
            }
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Maps a kind to the Android runtime permissions it needs: camera, microphone, or fine plus
     * coarse location for geolocation. Any other kind maps to an empty list, so granting it never
     * triggers a prompt.
     */
    public static List permissionsFor(String kind) {
        String permission;
        int hashCode = kind.hashCode();
        // Each hashCode test is confirmed with equals, so a string with a matching hash but
        // different text still gets the empty list.
        if (hashCode != -1367751899) {
            if (hashCode != 66670086) {
                if (hashCode == 1370921258 && kind.equals("microphone")) {
                    permission = "android.permission.RECORD_AUDIO";
                    return CollectionsKt.listOf(permission);
                }
                return CollectionsKt.emptyList();
            }
            if (!kind.equals("geolocation")) {
                return CollectionsKt.emptyList();
            }
            return CollectionsKt.listOf(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        }
        if (!kind.equals("camera")) {
            return CollectionsKt.emptyList();
        }
        permission = "android.permission.CAMERA";
        return CollectionsKt.listOf(permission);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
