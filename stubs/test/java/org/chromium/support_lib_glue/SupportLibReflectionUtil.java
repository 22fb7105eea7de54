/*
 * Stand-in for the WebView APK's support-library glue (Android System WebView's renderer side), which
 * androidx.webkit looks up by this name. Robolectric's WebView has no renderer, so WebViewFeature reports
 * nothing and addWebMessageListener throws. This stand-in reports WEB_MESSAGE_LISTENER, keeps each
 * WebView's message listeners, and lets the start driver and the tests post what a page would post.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    /** Message listeners by WebView, then by the name the page sees. */
    private static final Map<WebView, Map<String, InvocationHandler>> listeners = new WeakHashMap<>();
    /** Every message the app posted back to a page, with the WebView it went to. */
    public static final List<Object[]> posted = new CopyOnWriteArrayList<>();

    /** androidx.webkit calls this reflectively. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, m, args) -> {
            switch (m.getName()) {
                case "getSupportedFeatures": return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView": return webViewProvider((WebView) args[0]);
                default: return null;
            }
        };
    }

    private static InvocationHandler webViewProvider(WebView view) {
        return (proxy, m, args) -> {
            synchronized (listeners) {
                switch (m.getName()) {
                    case "addWebMessageListener":
                        listeners.computeIfAbsent(view, v -> new ConcurrentHashMap<>())
                                .put((String) args[0], (InvocationHandler) args[2]);
                        return null;
                    case "removeWebMessageListener":
                        Map<String, InvocationHandler> byName = listeners.get(view);
                        if (byName != null) byName.remove((String) args[0]);
                        return null;
                    default:
                        return null;
                }
            }
        };
    }

    /** True when the WebView has a listener under this name. */
    public static boolean hasListener(WebView view, String name) {
        synchronized (listeners) {
            Map<String, InvocationHandler> byName = listeners.get(view);
            return byName != null && byName.containsKey(name);
        }
    }

    /** What the page's {@code name.postMessage(data)} does; the app's replies land in {@link #posted}. */
    public static void postFromPage(WebView view, String name, String data, String origin, boolean mainFrame)
            throws Throwable {
        InvocationHandler listener;
        synchronized (listeners) {
            Map<String, InvocationHandler> byName = listeners.get(view);
            listener = byName == null ? null : byName.get(name);
        }
        if (listener == null) throw new IllegalStateException("no message listener " + name);
        InvocationHandler message = (p, m, a) -> {
            switch (m.getName()) {
                case "getData": return data;
                case "getPorts": return new InvocationHandler[0];
                default: return null;
            }
        };
        InvocationHandler reply = (p, m, a) -> {
            switch (m.getName()) {
                case "getOrCreatePeer": return ((Callable<?>) a[0]).call();
                case "postMessage": posted.add(new Object[] {view, a[0]}); return null;
                default: return null;
            }
        };
        Method onPost = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
                WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        listener.invoke(null, onPost, new Object[] {view, message, Uri.parse(origin), mainFrame, reply});
    }
}
