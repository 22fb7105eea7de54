package app.service;

import android.view.View;

import app.webbridge.LocationFinder;
import app.webbridge.RequestHandle;
import app.webbridge.ResultCallback;
import app.webbridge.WebSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/** Runs one of several small main-thread actions, selected by {@code kind}. */
public final class UiActionTask implements Runnable {

    public final int kind;
    public final Object target;

    public UiActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4: {
                // LocationFinder's 15 s timeout: every waiting caller gets a failure.
                LocationFinder finder = (LocationFinder) target;
                finder.deliver(LocationFinder.failure("\uc704\uce58 \uc2dc\uac04 \ucd08\uacfc"));
                break;
            }
            case 6: {
                // Re-enables the confirm button of a confirm dialog after its delay.
                ((View) target).setEnabled(true);
                break;
            }
            case 7: {
                // The http proxy's 10-minute watchdog: marks the request timed out (done) and
                // disconnects it. cancelled stays unset, so the worker still sends stream.error.
                RequestHandle handle = (RequestHandle) target;
                handle.done = true;
                try {
                    HttpURLConnection connection = handle.connection;
                    if (connection != null) connection.disconnect();
                } catch (Exception e) {
                }
                break;
            }
            case 5: {
                // Find-in-page timeout: a search the WebView never answered reports no match.
                WebSession tab = (WebSession) target;
                ResultCallback callback = tab.pendingCallback;
                tab.pendingReply = null;
                if (callback != null) {
                    tab.pendingCallback = null;
                    try {
                        callback.invoke(new JSONObject().put("found", false).put("matches", 0).put("active", 0));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
