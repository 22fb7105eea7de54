package app.webbridge;

import android.os.SystemClock;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfirmCallback implements f4.l_2 {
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
    public final Object h(Object obj) {
        try {
            if (((Boolean) obj).booleanValue()) {
                WebTabManager webTabManager = this.tabManager;
                HashMap pendingFills = webTabManager.pendingFills;
                pendingFills.put(this.key, Long.valueOf(SystemClock.elapsedRealtime()));
                WebTabManager.fillCredentials(this.channel, webTabManager, this.key, this.sourceUrl, this.request, "confirmed");
            } else {
                this.channel.respond(new JSONObject().put("filled", 0).put("canceled", true).put("", "confirmed"), null);
            }
            return v3.h_2.a;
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
