/*
 * Sets the enabled flag of one credential found by id, saves the whole list, and returns an empty
 * JSONObject. The load, search, replace and save all run while holding the vault's monitor, so
 * another task locking the same vault cannot write between the load and the save.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateEntryTask implements Function0 {
    public final MainActivity activity;
    public final String entryId;
    public final boolean enabled;

    public UpdateEntryTask(
        MainActivity activity, String entryId, boolean enabled) {
        this.activity = activity;
        this.entryId = entryId;
        this.enabled = enabled;
    }

    @Override
    public Object invoke() {
        try {
            String entryId = this.entryId;
            boolean enabled = this.enabled;
            CredentialVault vault = activity.vault;
            CredentialVault v = vault;
            synchronized (v) {
                java.util.List<Credential> entries = v.loadEntries();
                int idx = -1;
                java.util.Iterator<Credential> iter = entries.iterator();
                int i = 0;
                while (iter.hasNext()) {
                    Credential cr = iter.next();
                    // Only the first entry with a matching id is changed; areEqual also matches a
                    // null id against a null entryId.
                    if (Intrinsics.areEqual(cr.id, entryId)) { idx = i; break; }
                    i++;
                }
                // This is thrown before saveEntries, so a missing id leaves the stored data
                // untouched.
                if (idx < 0) throw new BridgeException("없는 항목", 0);
                Credential old = entries.get(idx);
                // The credential is rebuilt rather than mutated, copying every other field
                // unchanged.
                entries.set(idx, new Credential(old.id, old.origin, old.username, old.password, old.createdAt, enabled, old.usedAt));
                v.saveEntries(entries);
            }
            return new JSONObject();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** 검사 예외를 감싸지 않고 그대로 다시 던짐 (invoke 는 검사 예외를 선언하지 않음). */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
