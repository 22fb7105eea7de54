/*
 * Adapts a LocationSink to java.util.function.Consumer, so each delivered Location is passed
 * straight to target.invoke.
 */
package app.webbridge;

import android.location.Location;

import app.geo.LocationSink;

import java.util.function.Consumer;

/** Location Consumer -> 콜백 어댑터. */
public final class LocationConsumer implements Consumer<Location> {

    public final LocationSink target;

    public LocationConsumer(LocationSink target) {
        this.target = target;
    }

    @Override
    public final void accept(Location value) {
        target.invoke(value);
    }

}
