package app.webbridge;

import android.location.Location;

import location.LocationSink;

import java.util.function.Consumer;

/** Location Consumer -> 콜백 어댑터. */
public final class LocationConsumer implements Consumer {

    public final LocationSink target;

    public LocationConsumer(LocationSink target) {
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        // Each value must be a Location; anything else throws ClassCastException.
        target.onLocation((Location) value);
    }

}
