/*
 * Loads a bundled domain blocklist once, keeps an on/off switch and a user allow list in shared
 * preferences, and answers whether a host or any of its parent domains is blocked. The blocked set
 * is fixed after construction, while enabled and allowedDomains are volatile and replaced as a
 * whole by synchronized setters, so readers see either the old value or the new one. isBlocked
 * consults only the blocklist; enabled and the allow list are stored and reported but not checked
 * there.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * 도메인 차단 (기본 ON): 번들된 차단목록(ui/blocklist.json) 매칭.
 * 허용 사이트 목록(allow)도 함께 보관. 상태는 SharedPreferences에 저장.
 */
public final class DomainBlocker {

    public final android.content.SharedPreferences prefs;
    public final java.util.Set<String> blockedDomains;
    public volatile boolean enabled;
    public volatile java.util.Set<String> allowedDomains;

    public DomainBlocker(MainActivity activity) {
        java.util.Set<String> blocked = java.util.Collections.emptySet();
        prefs = activity.getSharedPreferences("egis_blocker", android.content.Context.MODE_PRIVATE);
        try {
            try (java.io.InputStream in = activity.getAssets().open("ui/blocklist.json")) {
                byte[] bytes = ByteStreamsKt.readBytes(in);
                // The asset is capped at 2 MiB (2097152 bytes) and 50,000 entries; any read, size
                // or JSON error leaves the blocklist empty, so isBlocked then returns false for
                // every host.
                if (bytes.length > 2097152) throw new IllegalStateException("too large");
                String jsonText = new String(bytes, Charsets.UTF_8);
                org.json.JSONObject root = new org.json.JSONObject(jsonText);
                org.json.JSONArray domains = root.optJSONArray("domains");
                java.util.Set<String> loaded = new java.util.HashSet<>();
                if (domains != null) {
                    int limit = Math.min(domains.length(), 50000);
                    for (int i = 0; i < limit; i++) {
                        // Trims whitespace, lowercases with the root locale, then strips leading
                        // and trailing dots: " .Ads.Example.COM. " becomes "ads.example.com".
                        String domain = StringsKt.trim(StringsKt.trim((CharSequence) domains.optString(i, "")).toString().toLowerCase(Locale.ROOT), '.');
                        // 방어적 검증: 점을 포함한 단순 호스트명 형태만 수용
                        if (Pattern.compile("^[a-z0-9.-]{1,253}$").matcher(domain).matches()
                                && domain.contains(".")) loaded.add(domain);
                    }
                }
                blocked = loaded;
            }
        } catch (Exception e) {
            blocked = java.util.Collections.emptySet();
        }
        this.blockedDomains = blocked;
        // The switch defaults to on when no value has been saved.
        enabled = prefs.getBoolean("on", true);
        // The set is copied, so later updates build on the app's own set rather than the one the
        // preferences returned.
        allowedDomains = CollectionsKt.toSet(prefs.getStringSet("allow", java.util.Collections.emptySet()));
    }

    public synchronized void setEnabled(boolean on) {
        enabled = on;
        prefs.edit().putBoolean("on", on).apply();
    }

    /** 허용 사이트 추가/제거 (최대 1000개). */
    public synchronized void setAllowed(String domain, boolean allow) throws BridgeException {
        // Copy, change, check, then publish: the size check runs before assignment, so at exactly
        // 1000 entries adding a new domain throws and leaves both memory and preferences
        // unchanged, while removing or re-adding an existing domain succeeds.
        java.util.Set<String> next = CollectionsKt.toMutableSet(allowedDomains);
        if (allow) next.add(domain); else next.remove(domain);
        if (next.size() > 1000) throw new BridgeException("허용 사이트가 너무 많음", 0);
        allowedDomains = CollectionsKt.toSet(next);
        prefs.edit().putStringSet("allow", new java.util.HashSet<>(next)).apply();
    }

    /** host 또는 그 상위 도메인이 차단목록에 있으면 true. */
    public boolean isBlocked(String host) {
        if (blockedDomains.isEmpty()) return false;
        String candidate = StringsKt.trim(host.toLowerCase(Locale.ROOT), '.');
        // 자기 자신 또는 임의 상위 도메인이 차단목록이면 차단 (예: ads.x.com ← x.com)
        // For a.b.c.com this checks a.b.c.com, b.c.com, c.com, then the bare "com". That last
        // check never matches for the same reason.
        do {
            if (blockedDomains.contains(candidate)) return true;
            int dot = candidate.indexOf('.');
            // A host with no dot, such as localhost, is checked once and then returns false.
            if (dot < 0) return false;
            candidate = candidate.substring(dot + 1);
        } while (candidate.contains("."));
        return blockedDomains.contains(candidate);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("on", enabled)
                .put("domains", blockedDomains.size());
        Collection<String> allowed = allowedDomains;
        List list;
        // The list is sorted into natural string order so the reply is stable across calls; zero
        // or one entry needs no sorting.
        if (allowed.size() <= 1) {
            list = CollectionsKt.toList(allowed);
        } else {
            Comparable[] sorted = allowed.toArray(new Comparable[0]);
            Arrays.sort(sorted);
            list = Arrays.asList(sorted);
        }
        return json.put("allowed", new JSONArray(list));
    }

}
