/*
 * Handles a system back gesture for one of two owners, picked by mode. Mode 0 casts target to
 * LoginWebDialog and steps its web view history back, cancelling the dialog once there is no
 * history left. Any other mode casts target to MainActivity and either sends the page an
 * "app.back" event or passes the back action to the tab manager.
 */
package app.webbridge;

import android.window.OnBackInvokedCallback;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final int mode;
    public final Object target;

    public BackInvokeCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        switch (this.mode) {
            case 0:
                LoginWebDialog loginDialog = (LoginWebDialog) this.target;
                if (loginDialog.webView.canGoBack()) {
                    loginDialog.webView.goBack();
                    return;
                } else {
                    loginDialog.dialog.cancel();
                    return;
                }
            default:
                MainActivity activity = (MainActivity) this.target;
                if (activity.backTarget) {
                    activity.emit("app.back", new JSONObject());
                } else {
                    WebTabManager tabs = activity.tabs;
                    if (tabs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tabs");
                        throw null;
                    }
                    tabs.handleBack();
                }
                // Runs after either branch so the activity re-checks its back callback once the
                // back action has taken effect.
                activity.updateBackCallback();
                return;
        }
    }
}
