/*
 * Lazily builds one shared SystemBarsHelper and returns that same object to every later getCache
 * call, building it from the application context when one is available.
 */
package app.cache;

import android.content.Context;

import app.ui.SystemBarsHelper;

public final class CacheHolder {
    public final static CacheHolder instance;

    public SystemBarsHelper cache = null;

    static {
        instance = new CacheHolder();
    }

    public static SystemBarsHelper getCache(Context context) {
        CacheHolder H = CacheHolder.instance;

        // Locking on the singleton stops two concurrent first calls from each building a helper.
        synchronized (H) {
            if (H.cache == null) {
                // Falls back to the given context when getApplicationContext returns null.
                Context appContext = context.getApplicationContext() != null ?
                        context.getApplicationContext() : context;

                H.cache = new SystemBarsHelper(16, appContext);
            }

            return H.cache;
        }
    }
}
