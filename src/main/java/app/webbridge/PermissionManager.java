package app.webbridge;

import android.content.SharedPreferences;

import app.common.util.ServiceUtils;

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
    public static final int DEFAULT_FLAGS;
    public final MainActivity activity;
    public final JsBridgeCall bridge;
    public final ArrayDeque queue;
    public final LinkedHashMap requests;
    public Pair activeRequest;
    public int nextId;
    public final SharedPreferences prefs;

    static {
        DEFAULT_FLAGS = 0;
        SetsKt.setOf(new String[]{"geolocation", "camera", "microphone", "notifications", "clipboard-read"});
    }

    public PermissionManager(MainActivity mainActivity, JsBridgeCall jsBridgeCall) {
        this.activity = mainActivity;
        this.bridge = jsBridgeCall;
        this.prefs = mainActivity.getSharedPreferences("egis_permissions", 0);
        this.requests = new LinkedHashMap();
        this.queue = new ArrayDeque();
        this.nextId = 1;
    }

    public static String prefKey(String str, String str2, String str3) {
        if (Intrinsics.areEqual(str, str2)) {
            return str2 + "|" + str3;
        }
        return str + " " + str2 + "|" + str3;
    }

    public final void answer(String str, boolean z, boolean z2) throws BridgeException {
        PendingPermissionRequest permissionRequest2 = (PendingPermissionRequest) this.requests.get(str);
        if (permissionRequest2 == null) {
            throw new BridgeException("요청 없음(이미 끝남)", 0);
        }
        List list = permissionRequest2.kinds;
        if (permissionRequest2.index >= list.size()) {
            throw new BridgeException("", 0);
        }
        String str2 = (String) list.get(permissionRequest2.index);
        if (z2) {
            this.prefs.edit().putBoolean(prefKey(permissionRequest2.topOrigin, permissionRequest2.origin, str2), z).apply();
        }
        if (z) {
            permissionRequest2.granted.add(str2);
        }
        permissionRequest2.index++;
        processRequest(permissionRequest2);
    }

    public final void cancelForTab(String str) {
        Intrinsics.checkNotNullParameter(str, "tabId");
        for (Object obj : CollectionsKt.toList(this.requests.values())) {
            Intrinsics.checkNotNullExpressionValue(obj, "next(...)");
            PendingPermissionRequest permissionRequest2 = (PendingPermissionRequest) obj;
            if (Intrinsics.areEqual(permissionRequest2.tabId, str)) {
                permissionRequest2.finish(SetsKt.emptySet());
            }
        }
    }

    public final PendingPermissionRequest createRequest(String str, String str2, String str3, List list, Function1 completable) {
        PendingPermissionRequest permissionRequest2 = new PendingPermissionRequest(this, "p" + this.nextId, str, str2, str3, list, completable);
        this.nextId++;
        this.requests.put(permissionRequest2.requestId, permissionRequest2);
        if (this.requests.size() > 20) {
            ((PendingPermissionRequest) CollectionsKt.first(this.requests.values())).finish(SetsKt.emptySet());
        }
        processRequest(permissionRequest2);
        return permissionRequest2;
    }

    public final void dispatchNext() {
        Pair entry;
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
            if (!((PendingPermissionRequest) entry.getFirst()).finished) {
                this.activeRequest = entry;
                this.activity.requestPermissions((String[]) entry.getSecond(), 4101);
                return;
            }
        }
    }

    public final void processRequest(PendingPermissionRequest permissionRequest2) {
        try {
            boolean z = permissionRequest2.finished;
            List list = permissionRequest2.kinds;
            LinkedHashSet linkedHashSet = permissionRequest2.granted;
            String str = permissionRequest2.origin;
            String str2 = permissionRequest2.topOrigin;
            if (z) {
                return;
            }
            int size = list.size();
            while (true) {
                int i = permissionRequest2.index;
                if (i >= size) {
                    ArrayList arrayList2 = new ArrayList();
                    Iterator it = linkedHashSet.iterator();
                    while (it.hasNext()) {
                        arrayList2.addAll(permissionsFor((String) it.next()));
                    }
                    ArrayList arrayList3 = new ArrayList();
                    for (Object obj : arrayList2) {
                        if (this.activity.checkSelfPermission((String) obj) != 0) {
                            arrayList3.add(obj);
                        }
                    }
                    List missing = CollectionsKt.toList(CollectionsKt.toSet(arrayList3));
                    if (missing.isEmpty()) {
                        permissionRequest2.finish(linkedHashSet);
                        return;
                    } else {
                        this.queue.addLast(new Pair(permissionRequest2, missing.toArray(new String[0])));
                        dispatchNext();
                        return;
                    }
                }
                String str3 = (String) list.get(i);
                String prefKey = prefKey(str2, str, str3);
                SharedPreferences sharedPreferences = this.prefs;
                if (sharedPreferences.contains(prefKey)) {
                    if (sharedPreferences.getBoolean(prefKey, false)) {
                        linkedHashSet.add(str3);
                    }
                    permissionRequest2.index++;
                } else {
                    JSONObject put = new JSONObject().put("requestId", permissionRequest2.requestId).put("tabId", permissionRequest2.tabId).put("origin", str2).put("kind", str3);
                    if (!Intrinsics.areEqual(str2, str)) {
                        put.put("frameOrigin", str);
                    }
                    JsBridgeCall jsBridgeCall = this.bridge;
                    Intrinsics.checkNotNull(put);
                    jsBridgeCall.invoke("permission.ask", put);
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final JSONObject listSaved() throws JSONException {
        JSONArray jSONArray = new JSONArray();
        Map<String, ?> all = this.prefs.getAll();
        Intrinsics.checkNotNullExpressionValue(all, "getAll(...)");
        for (Map.Entry entry : new TreeMap<>(all).entrySet()) {
            String str = (String) entry.getKey();
            Object value = entry.getValue();
            Intrinsics.checkNotNull(str);
            int separatorIndex = str.indexOf('|');
            if (separatorIndex > 0 && (value instanceof Boolean)) {
                String substring = str.substring(0, separatorIndex);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                List origins = StringsKt.split(substring, new char[]{' '}, false, 0);
                JSONObject put = new JSONObject().put("origin", origins.get(0));
                String substring2 = str.substring(separatorIndex + 1);
                Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
                JSONObject put2 = put.put("kind", substring2).put("allow", ((Boolean) value).booleanValue());
                if (origins.size() > 1) {
                    put2.put("frameOrigin", origins.get(1));
                }
                jSONArray.put(put2);
            }
        }
        JSONObject put3 = new JSONObject().put("items", jSONArray);
        Intrinsics.checkNotNullExpressionValue(put3, "put(...)");
        return put3;
    }

    public final void clearPrefs(String str) {
        SharedPreferences sharedPreferences = this.prefs;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (String str2 : sharedPreferences.getAll().keySet()) {
            if (str != null) {
                Intrinsics.checkNotNull(str2);
                List origins = StringsKt.split(StringsKt.substringBefore(str2, '|', str2), new char[]{' '}, false, 0);
                boolean z = false;
                int i = 0;
                while (true) {
                    if (i >= origins.size()) {
                        break;
                    }
                    if (Intrinsics.areEqual(origins.get(i), str)) {
                        z = true;
                        break;
                    }
                    i++;
                }
                if (!z) {
                    continue;
                }
            }
            edit.remove(str2);
        }
        edit.apply();
    }

    public static List permissionsFor(String str) {
        String str2;
        int hashCode = str.hashCode();
        if (hashCode != -1367751899) {
            if (hashCode != 66670086) {
                if (hashCode == 1370921258 && str.equals("microphone")) {
                    str2 = "android.permission.RECORD_AUDIO";
                    return CollectionsKt.listOf(str2);
                }
                return CollectionsKt.emptyList();
            }
            if (!str.equals("geolocation")) {
                return CollectionsKt.emptyList();
            }
            return CollectionsKt.listOf(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        }
        if (!str.equals("camera")) {
            return CollectionsKt.emptyList();
        }
        str2 = "android.permission.CAMERA";
        return CollectionsKt.listOf(str2);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
