/*
 * Holds the state of one outgoing HTTP request, keyed by its URL, across threads: the live
 * connection, a scheduled timeout future, and the cancelled and done flags.
 */
package app.webbridge;

import java.net.HttpURLConnection;
import java.util.concurrent.ScheduledFuture;

public final class RequestHandle {
    /**
     * volatile, so a flag set on one thread is seen by others without a lock; the fields are
     * public and can be written directly.
     */
    public volatile boolean cancelled;
    public volatile HttpURLConnection connection;
    public volatile boolean done;

    public volatile ScheduledFuture timeoutFuture;
    public final String url;
    public RequestHandle(String url) {
        this.url = url;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final boolean isDone() {
        return this.done;
    }

    /** Set by the 10-minute watchdog (UiActionTask 7). */
    public final boolean isTimedOut() {
        return this.done;
    }

    public final ScheduledFuture getTimeoutFuture() {
        return this.timeoutFuture;
    }

    public final void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public final void setTimeoutFuture(ScheduledFuture timeoutFuture) {
        this.timeoutFuture = timeoutFuture;
    }
}
