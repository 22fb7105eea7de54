package app.ui;

import android.content.Context;

/** The helper CacheHolder creates once per process; it keeps the context it was made with. */
public final class SystemBarsHelper {
    public final int kind;
    public final Context context;

    public SystemBarsHelper(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }
}
