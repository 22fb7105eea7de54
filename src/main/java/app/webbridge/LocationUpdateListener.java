/*
 * Forwards each location update from the platform to a LocationSink. The other listener callbacks
 * do nothing beyond null checks on their arguments.
 */
package app.webbridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.geo.LocationSink;

import kotlin.jvm.internal.Intrinsics;

public final class LocationUpdateListener implements LocationListener {

    public final LocationSink callback;

    public LocationUpdateListener(LocationSink callback) {
        this.callback = callback;
    }

    @Override
    public final void onLocationChanged(Location l) {
        // Throws if the platform passes a null Location, so the sink never receives null.
        Intrinsics.checkNotNullParameter(l, "l");
        callback.invoke(l);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }
}
