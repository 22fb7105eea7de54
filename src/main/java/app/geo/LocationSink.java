package app.geo;

import android.content.Context;
import android.location.Location;
import android.webkit.PermissionRequest;

import app.webbridge.GeolocationCallback;
import app.webbridge.LocationFinder;
import app.webbridge.PushManager;

import com.evrevik.browser.MainActivity;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One-argument callbacks, selected by {@code kind}.
 *  2: a location fix for LocationFinder (null or late fixes are ignored)
 *  3: runs the given Function0 on MainActivity's main thread
 *  4: answers a tab's PermissionRequest with the granted kinds
 *  5: answers a tab's geolocation prompt with the granted kinds
 *  6: the push token fetched at startup (null when there is none)
 */
public final class LocationSink implements Function1<Object, Object> {

    public final int kind;
    public final Object target;

    public LocationSink(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 2: {
                LocationFinder finder = (LocationFinder) target;
                // The first fix answers; after deliver clears activeRequest, later fixes find
                // nothing left to finish.
                if (value != null && finder.activeRequest != null) {
                    finder.deliver(LocationFinder.locationToJson((Location) value));
                }
                break;
            }
            case 3: {
                Function0 task = (Function0) value;
                ((MainActivity) target).runOnUiThread(task::invoke);
                break;
            }
            case 4: {
                PermissionRequest request = (PermissionRequest) target;
                Set granted = (Set) value;
                ArrayList<String> resources = new ArrayList<>();
                if (granted.contains("camera")) resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                if (granted.contains("microphone")) resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                if (resources.isEmpty()) {
                    request.deny();
                } else {
                    request.grant(resources.toArray(new String[0]));
                }
                break;
            }
            case 5:
                ((GeolocationCallback) target).invoke(((Set) value).contains("geolocation"));
                break;
            default: {
                String token = (String) value;
                if (token != null) PushManager.onNewToken((Context) target, token);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
