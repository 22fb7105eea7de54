package app.webbridge;

import android.content.SharedPreferences;

import app.cache.SetFactory;

import app.common.text.StringFormat;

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

public final class PermissionManager {
    public static final int DEFAULT_FLAGS;
    public final MainActivity activity;
    public final JsBridgeCall bridge;
    public final w3.e_2 queue;
    public final LinkedHashMap requests;
    public v3.c_2 activeRequest;
    public int nextId;
    public final SharedPreferences prefs;

    static {
        DEFAULT_FLAGS = 0;
        SetFactory.of(new String[]{"geolocation", "camera", "microphone", "notifications", "clipboard-read"});
    }

    public PermissionManager(MainActivity mainActivity, JsBridgeCall jsBridgeCall) {
        this.activity = mainActivity;
        this.bridge = jsBridgeCall;
        this.prefs = mainActivity.getSharedPreferences("egis_permissions", 0);
        this.requests = new LinkedHashMap();
        this.queue = new w3.e_2();
        this.nextId = 1;
    }

    public static String prefKey(String str, String str2, String str3) {
        if (g4.g_2.a(str, str2)) {
            return str2 + "|" + str3;
        }
        return str + " " + str2 + "|" + str3;
    }

    public final void answer(String str, boolean z, boolean z2) throws BridgeException {
        PermissionRequest2 permissionRequest2 = (PermissionRequest2) this.requests.get(str);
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
        g4.g_2.e(str, "tabId");
        for (Object obj : w3.g_2.a0(this.requests.values())) {
            g4.g_2.d(obj, "next(...)");
            PermissionRequest2 permissionRequest2 = (PermissionRequest2) obj;
            if (g4.g_2.a(permissionRequest2.tabId, str)) {
                permissionRequest2.finish(w3.q_2.b);
            }
        }
    }

    public final PermissionRequest2 createRequest(String str, String str2, String str3, List list, f4.l_2 completable) {
        PermissionRequest2 permissionRequest2 = new PermissionRequest2(this, StringFormat.concat("", this.nextId), str, str2, str3, list, completable);
        this.nextId++;
        this.requests.put(permissionRequest2.requestId, permissionRequest2);
        if (this.requests.size() > 20) {
            ((PermissionRequest2) w3.g_2.T(this.requests.values())).finish(w3.q_2.b);
        }
        processRequest(permissionRequest2);
        return permissionRequest2;
    }

    public final void dispatchNext() {
        v3.c_2 entry;
        if (this.activeRequest != null) {
            return;
        }
        while (true) {
            w3.e_2 pending = this.queue;
            entry = null;
            if (!pending.isEmpty()) {
                entry = (v3.c_2) pending.removeFirst();
            }
            if (entry == null) {
                return;
            }
            if (!((PermissionRequest2) entry.b).finished) {
                this.activeRequest = entry;
                this.activity.requestPermissions((String[]) entry.c, 4101);
                return;
            }
        }
    }

    public final void processRequest(PermissionRequest2 permissionRequest2) {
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
                    List missing = w3.g_2.a0(w3.g_2.b0(arrayList3));
                    if (missing.isEmpty()) {
                        permissionRequest2.finish(linkedHashSet);
                        return;
                    } else {
                        this.queue.addLast(new v3.c_2(permissionRequest2, missing.toArray(new String[0])));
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
                    if (!g4.g_2.a(str2, str)) {
                        put.put("frameOrigin", str);
                    }
                    JsBridgeCall jsBridgeCall = this.bridge;
                    g4.g_2.b(put);
                    jsBridgeCall.emitEvent("permission.ask", put);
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
        g4.g_2.d(all, "getAll(...)");
        for (Map.Entry entry : new TreeMap<>(all).entrySet()) {
            String str = (String) entry.getKey();
            Object value = entry.getValue();
            g4.g_2.b(str);
            int separatorIndex = m4.g_2.V(str, '|');
            if (separatorIndex > 0 && (value instanceof Boolean)) {
                String substring = str.substring(0, separatorIndex);
                g4.g_2.d(substring, "substring(...)");
                List origins = m4.g_2.Y(substring, new char[]{}, 6);
                JSONObject put = new JSONObject().put("origin", origins.get(0));
                String substring2 = str.substring(separatorIndex + 1);
                g4.g_2.d(substring2, "substring(...)");
                JSONObject put2 = put.put("kind", substring2).put("allow", ((Boolean) value).booleanValue());
                if (origins.size() > 1) {
                    put2.put("frameOrigin", origins.get(1));
                }
                jSONArray.put(put2);
            }
        }
        JSONObject put3 = new JSONObject().put("items", jSONArray);
        g4.g_2.d(put3, "put(...)");
        return put3;
    }

    public final void clearPrefs(String str) {
        SharedPreferences sharedPreferences = this.prefs;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (String str2 : sharedPreferences.getAll().keySet()) {
            if (str != null) {
                g4.g_2.b(str2);
                List origins = m4.g_2.Y(m4.g_2.c0(str2, '|', str2), new char[]{}, 6);
                boolean z = false;
                int i = 0;
                while (true) {
                    if (i >= origins.size()) {
                        break;
                    }
                    if (g4.g_2.a(origins.get(i), str)) {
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
                    return ServiceUtils.singletonListOf(str2);
                }
                return w3.o.b;
            }
            if (!str.equals("geolocation")) {
                return w3.o.b;
            }
            return w3.h_2.O(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        }
        if (!str.equals("camera")) {
            return w3.o.b;
        }
        str2 = "android.permission.CAMERA";
        return ServiceUtils.singletonListOf(str2);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
