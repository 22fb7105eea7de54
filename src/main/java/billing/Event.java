/*
 * Pairs an EventPayload with ProductData as a value object whose priority is always
 * EventPriority.DEFAULT. Two events with equal payload and product data are equal, and the fixed
 * priority adds only a constant to the hash.
 */
package billing;

import model.EventPayload;

public final class Event {
    public final EventPayload payload;
    public final ProductData productData;

    /**
     * Neither argument is checked; a null payload or productData makes equals and hashCode throw
     * NullPointerException.
     */
    public Event(EventPayload payload, ProductData productData) {
        this.payload = payload;
        this.productData = productData;
    }

    @Override
    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof Event) {
                Event event = (Event) other;
                ProductData otherProductData = event.productData;
                if (this.payload.equals(event.payload) && EventPriority.DEFAULT.equals(EventPriority.DEFAULT) && this.productData.equals(otherProductData)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (((1000003 * 1000003 ^ this.payload.hashCode()) * 1000003 ^ EventPriority.DEFAULT.hashCode()) * 1000003 ^ this.productData.hashCode()) * 1000003;
    }

    @Override
    public final String toString() {
        // code and eventContext always print as null, and priority always prints as DEFAULT.
        return "Event{code=null, payload=" + this.payload + ", priority=" + EventPriority.DEFAULT + ", productData=" + this.productData + ", eventContext=null}";
    }
}
