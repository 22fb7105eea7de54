package app.webbridge;

import android.window.OnBackInvokedCallback;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final int mode;
    public final Object target;

    public BackInvokeCallback(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        switch (this.mode) {
            case 0:
                LoginWebDialog loginWebDialog = (LoginWebDialog) this.target;
                if (loginWebDialog.webView.canGoBack()) {
                    loginWebDialog.webView.goBack();
                    return;
                } else {
                    loginWebDialog.dialog.cancel();
                    return;
                }
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                if (mainActivity.backTarget) {
                    mainActivity.emit("app.back", new JSONObject());
                } else {
                    WebTabManager webTabManager = mainActivity.tabs;
                    if (webTabManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tabs");
                        throw null;
                    }
                    webTabManager.handleBack();
                }
                mainActivity.updateBackCallback();
                return;
        }
    }
}
