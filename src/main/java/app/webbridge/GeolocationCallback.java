package app.webbridge;

import android.webkit.GeolocationPermissions;

/** Passes the user's location decision on to the WebView. */
public final class GeolocationCallback implements f4.l_2 {
    public GeolocationCallback(String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }

    public final GeolocationPermissions.Callback callback;
    public final String origin;

    @Override
    public final Object h(Object value) {
        // value must be a Boolean. retain is false, so the decision applies only to this request
        // and the page asks again next time.
        boolean allow = ((Boolean) value).booleanValue();
        this.callback.invoke(this.origin, allow, false);
        return v3.h_2.a;
    }
}
