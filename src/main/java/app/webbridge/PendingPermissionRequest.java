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

    public PendingPermissionRequest(PermissionManager permissionManager, String str, String str2, String str3, String str4, List list, Function1 completable) {
        Intrinsics.checkNotNullParameter(str, "");
        Intrinsics.checkNotNullParameter(str2, "tabId");
        Intrinsics.checkNotNullParameter(str3, "top");
        Intrinsics.checkNotNullParameter(str4, "origin");
        this.owner = permissionManager;
        this.requestId = str;
        this.tabId = str2;
        this.topOrigin = str3;
        this.origin = str4;
        this.kinds = list;
        this.callback = completable;
        this.granted = new LinkedHashSet();
    }

    public final void finish(Set set) {
        Intrinsics.checkNotNullParameter(set, "result");
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.owner.requests.remove(this.requestId);
        try {
            this.callback.invoke(set);
        } catch (Exception ignored) {
        }
    }
}
