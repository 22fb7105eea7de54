package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.webbridge.KitVault;
import app.webbridge.SecretEntry;

import com.evrevik.browser.MainActivity;

import java.nio.charset.StandardCharsets;

/**
 * Named secrets (API keys by provider, the chatgpt and egis-account tokens), each kept with the
 * origin it may be sent to. One preference per name holds "origin\nsecret", sealed with the kit key
 * and the name as AAD. All methods hold the store's lock.
 */
public final class TokenStore {
    private final SharedPreferences prefs;

    public TokenStore(MainActivity activity) {
        this.prefs = activity.getSharedPreferences("egis_secrets", Context.MODE_PRIVATE);
    }

    public synchronized void save(String name, String secret, String origin) {
        try {
            byte[] sealed = KitVault.seal((origin + "\n" + secret).getBytes(StandardCharsets.UTF_8),
                    name.getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString(name, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Returns null when nothing is stored under name.
    public synchronized SecretEntry find(String name) {
        String stored = prefs.getString(name, null);
        if (stored == null) return null;
        try {
            String text = new String(KitVault.open(Base64.decode(stored, Base64.NO_WRAP),
                    name.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            int cut = text.indexOf('\n');
            return new SecretEntry(text.substring(cut + 1), text.substring(0, cut));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized void remove(String name) {
        prefs.edit().remove(name).commit();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
