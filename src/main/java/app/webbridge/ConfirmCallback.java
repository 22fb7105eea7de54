package app.webbridge;

import android.os.SystemClock;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfirmCallback implements Function1 {
    public final ResponseCallback channel;
    public final WebTabManager tabManager;
    public final String key;
    public final String sourceUrl;
    public final WebSession request;

    public ConfirmCallback(ResponseCallback channel, WebTabManager tabManager, String key, String sourceUrl, WebSession request) {
        this.channel = channel;
        this.tabManager = tabManager;
        this.key = key;
        this.sourceUrl = sourceUrl;
        this.request = request;
    }

    @Override
    public final Object invoke(Object accepted) {
        try {
            if (((Boolean) accepted).booleanValue()) {
                HashMap pendingFills = this.tabManager.pendingFills;
                pendingFills.put(this.key, Long.valueOf(SystemClock.elapsedRealtime()));
                WebTabManager.fill(this.channel, this.tabManager, this.key, this.sourceUrl, this.request, "confirmed");
            } else {
                this.channel.invoke(new JSONObject().put("filled", 0).put("canceled", true).put("by", "confirmed"), null);
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
