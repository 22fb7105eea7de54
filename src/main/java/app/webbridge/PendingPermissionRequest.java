/*
 * Holds one permission request from a tab until it is answered: the origins involved, the kinds
 * asked for, a set of granted kinds kept in insertion order, and an index into kinds. finish
 * answers it at most once, removes it from the owner's requests map by requestId and passes the
 * result set to the callback.
 */
package app.webbridge;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PendingPermissionRequest {
    public final String origin;
    public final String requestId;
    public final String tabId;
    public final String topOrigin;
    public final Function1 callback;
    public final List kinds;
    public final LinkedHashSet granted;
    public boolean finished;
    public int index;
    public final PermissionManager owner;

    public PendingPermissionRequest(PermissionManager owner, String requestId, String tabId, String topOrigin, String origin, List kinds, Function1 callback) {
        // Kotlin null checks: a null argument throws before any field is set.
        Intrinsics.checkNotNullParameter(requestId, "");
        Intrinsics.checkNotNullParameter(tabId, "tabId");
        Intrinsics.checkNotNullParameter(topOrigin, "top");
        Intrinsics.checkNotNullParameter(origin, "origin");
        this.owner = owner;
        this.requestId = requestId;
        this.tabId = tabId;
        this.topOrigin = topOrigin;
        this.origin = origin;
        this.kinds = kinds;
        this.callback = callback;
        this.granted = new LinkedHashSet();
    }

    public final void finish(Set result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // Every call after the first returns here, so the callback runs once.
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.owner.requests.remove(this.requestId);
        try {
            // An exception from the callback is swallowed; by then the request is already removed
            // and marked finished.
            this.callback.invoke(result);
        } catch (Exception ignored) {
        }
    }
}
