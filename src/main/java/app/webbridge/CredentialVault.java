/*
 * Keeps saved logins as one JSON array that KitVault.seal encrypts with aad, Base64-encodes and
 * stores under the "blob" key of the egis_vault preferences. loadEntries opens and parses that
 * blob on first use and caches the list. saveEntries seals a new array, commits it and replaces
 * the cache, so later reads never go back to preferences. Callers edit the copy loadEntries
 * returns and hand it to saveEntries. redeemOffer in WebTabManager holds the vault's monitor
 * across both calls so the read-modify-write stays whole. countForOrigin and containsCredential
 * scan that list with sameOrigin.
 */
package app.webbridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.common.util.ServiceUtils;

import com.evrevik.browser.MainActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The password vault. All entries are one JSON array, sealed with the kit key and aad as the
 * preference "blob", and cached in entryCache once read. Every method holds the vault's lock.
 */
public final class CredentialVault {

    /**
     * Passed unchanged to both KitVault.seal and KitVault.open, so writes and reads use the same
     * associated data.
     */
    public static final byte[] aad = "sample-vault-v1".getBytes(StandardCharsets.UTF_8);

    public final SharedPreferences prefs;
    /**
     * Null until the first successful load; after that it holds the last list read or saved, and
     * loadEntries only ever hands out copies of it.
     */
    public List<Credential> entryCache;
    private final SecureRandom random = new SecureRandom();

    public CredentialVault(MainActivity activity) {
        this.prefs = activity.getSharedPreferences("egis_vault", Context.MODE_PRIVATE);
    }

    // A copy the caller may change; saveEntries stores it.
    public synchronized List<Credential> loadEntries() {
        try {
            // If opening or parsing throws, entryCache stays null and the next call tries the blob
            // again.
            if (entryCache == null) {
                ArrayList<Credential> entries = new ArrayList<>();
                String blob = prefs.getString("blob", null);
                // No blob yet means an empty vault, and that empty list is cached like any other.
                if (blob != null) {
                    JSONArray items = new JSONArray(new String(
                            KitVault.open(Base64.decode(blob, Base64.NO_WRAP), aad), StandardCharsets.UTF_8));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.getJSONObject(i);
                        // Every key is required: a missing or mistyped field makes getString,
                        // getLong or getBoolean throw JSONException, and the whole load fails
                        // rather than skipping that entry.
                        entries.add(new Credential(o.getString("id"), o.getString("origin"), o.getString("username"),
                                o.getString("password"), o.getLong("createdAt"), o.getBoolean("flagged"),
                                o.getLong("usedAt")));
                    }
                }
                entryCache = entries;
            }
            return new ArrayList<>(entryCache);
        } catch (Exception e) {
            // sneakyThrow rethrows the original exception, checked ones included, without wrapping
            // it or declaring it.
            throw sneakyThrow(e);
        }
    }

    public synchronized void saveEntries(List<Credential> entries) {
        try {
            JSONArray items = new JSONArray();
            for (Credential c : entries) {
                items.put(new JSONObject().put("id", c.id).put("origin", c.origin).put("username", c.username)
                        .put("password", c.password).put("createdAt", c.createdAt).put("flagged", c.flagged)
                        .put("usedAt", c.usedAt));
            }
            byte[] sealed = KitVault.seal(items.toString().getBytes(StandardCharsets.UTF_8), aad);
            // commit writes synchronously, and the cache is replaced only after it returns.
            prefs.edit().putString("blob", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
            // Copied so later changes to the caller's list don't reach the cache.
            entryCache = new ArrayList<>(entries);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // "v" and up to 32 lowercase hex digits of 128 random bits.
    public String generateId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // The bytes are read as a positive number and toString drops leading zeros. If the first
        // byte is 0x00, for example, the id has at most 30 hex digits after "v".
        return "v" + new BigInteger(1, bytes).toString(16);
    }

    public synchronized int countForOrigin(String origin) {
        int count = 0;
        // loadEntries copies the whole cached list on every call, and this scan reads that copy.
        for (Credential c : loadEntries()) {
            if (sameOrigin(c.origin, origin)) count++;
        }
        return count;
    }

    public synchronized boolean containsCredential(String origin, String user, String pass) {
        for (Credential c : loadEntries()) {
            if (sameOrigin(c.origin, origin) && c.username.equals(user) && c.password.equals(pass)) return true;
        }
        return false;
    }

    // True when urlOrOrigin (a page URL or an origin) has the stored origin.
    public static boolean sameOrigin(String stored, String urlOrOrigin) {
        // Only the argument is normalized; the stored origin is compared exactly as it was saved.
        return stored.equals(ServiceUtils.normalizeOrigin(urlOrOrigin));
    }

    // The index in header of the first of names found there, or -1.
    public static int firstIndexOf(List<String> header, String... names) {
        for (String name : names) {
            // Names are tried in the order given, so the first name present wins. For header
            // [user, email] and names (email, user), the result is 1.
            int index = header.indexOf(name);
            if (index >= 0) return index;
        }
        return -1;
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable passes through. The return type only
     * lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
