/*
 * Adapts a yes/no answer into the WebView's geolocation callback. invoke casts its argument to
 * Boolean, passes it as the allow flag for the stored origin with retain false so the choice is
 * not remembered, and returns Unit.
 */
package app.webbridge;

import android.webkit.GeolocationPermissions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Passes the user's location decision on to the WebView. */
public final class GeolocationCallback implements Function1<Object, Object> {
    public GeolocationCallback(String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }

    public final GeolocationPermissions.Callback callback;
    public final String origin;

    @Override
    public final Object invoke(Object value) {
        boolean allow = ((Boolean) value).booleanValue();
        this.callback.invoke(this.origin, allow, false);
        return Unit.INSTANCE;
    }
}
