package app.webbridge;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PermissionRequest2 {
    public final String origin;
    public final String requestId;
    public final String tabId;
    public final String topOrigin;
    public final f4.l_2 callback;
    public final List kinds;
    public final LinkedHashSet granted;
    public boolean finished;
    public int index;
    public final PermissionManager owner;

    public PermissionRequest2(PermissionManager permissionManager, String str, String str2, String str3, String str4, List list, f4.l_2 completable) {
        g4.g_2.e(str, "");
        g4.g_2.e(str2, "tabId");
        g4.g_2.e(str3, "top");
        g4.g_2.e(str4, "origin");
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
        g4.g_2.e(set, "result");
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.owner.requests.remove(this.requestId);
        try {
            this.callback.h(set);
        } catch (Exception ignored) {
        }
    }
}
