/*
 * Handles a yes/no answer as a Kotlin one-argument function. On yes, it records the key's
 * pending-fill time and runs the fill for the captured tab. On no, it sends the response callback
 * a canceled result with zero filled.
 */
package app.webbridge;

import android.os.SystemClock;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfirmCallback implements Function1 {
    public final ResponseCallback callback;
    public final WebTabManager tabManager;
    public final String key;
    public final String sourceUrl;
    public final WebSession tab;

    public ConfirmCallback(ResponseCallback callback, WebTabManager tabManager, String key, String sourceUrl, WebSession tab) {
        this.callback = callback;
        this.tabManager = tabManager;
        this.key = key;
        this.sourceUrl = sourceUrl;
        this.tab = tab;
    }

    @Override
    public final Object invoke(Object accepted) {
        try {
            // accepted must be a Boolean. A null or a different type fails at the cast or the
            // unboxing before any work is done.
            if (((Boolean) accepted).booleanValue()) {
                HashMap pendingFills = this.tabManager.pendingFills;
                // The timestamp goes into the manager's shared map before fill runs. It uses
                // elapsedRealtime, which counts from boot and ignores wall-clock changes.
                pendingFills.put(this.key, Long.valueOf(SystemClock.elapsedRealtime()));
                WebTabManager.fill(this.callback, this.tabManager, this.key, this.sourceUrl, this.tab, "confirmed");
            } else {
                this.callback.invoke(new JSONObject().put("filled", 0).put("canceled", true).put("by", "confirmed"), null);
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            // JSONObject.put declares JSONException, which invoke cannot declare, so the exception
            // leaves this method unchecked.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
