package app.webbridge;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Chrome client that refuses page permission requests, location access and file choosers. */
public final class BrowserChromeClient extends WebChromeClient {
    public final int variant;

    public BrowserChromeClient(int variant) {
        this.variant = variant;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Every permission request from a page is denied.
        request.deny();
    }

    /**
     * retain is false, so the refusal is not remembered and the same origin asks again next time.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Pages never get location access.
        callback.invoke(origin, false, false);
    }

    /**
     * Returning true means the chooser is handled here. The callback must still be answered, so
     * null ends the request as cancelled and later file inputs keep working.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams p) {
        cb.onReceiveValue(null); // File uploads are not offered here
        return true;
    }
}
