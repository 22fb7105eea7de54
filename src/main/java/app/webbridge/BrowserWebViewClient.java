/*
 * Routes WebView events to one of two behaviours picked by the constructor. Mode 0 serves the
 * app's own screen from bundled assets under the appassets host and cancels all navigation. Mode 1
 * drives a browser tab: it keeps the tab's WebSession flags and URL in step with page loads, and
 * it filters navigations and sub-resource requests. In mode 1, onPageStarted resets the session's
 * per-load state and onPageFinished marks it ready, injects the page script and runs the load
 * waiters; both end by asking the WebTabManager to refresh the tab. Refused loads are reported
 * through reportBlocked or through RemoveTask posts on the manager's handler.
 */
package app.webbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.storage.AssetSource;
import com.evrevik.browser.MainActivity;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

// mode 0: 앱 내부 자산 화면용, mode 1: 탭 세션 WebView 용.
public final class BrowserWebViewClient extends WebViewClient {
    /**
     * Chooses the behaviour of every callback: 0 is set by the asset constructor and 1 by the
     * session constructor.
     */
    public final int mode;
    /**
     * Holds the MainActivity in mode 0 and the WebTabManager in mode 1; each callback casts it
     * according to mode.
     */
    public final Object context;
    /**
     * Holds the list of (path prefix, AssetSource) pairs in mode 0 and the tab's WebSession in
     * mode 1.
     */
    public final Object target;
    public BrowserWebViewClient(ArrayList assetRoutes, MainActivity activity) {
        this.mode = 0;
        this.target = assetRoutes;
        this.context = activity;
    }
    public BrowserWebViewClient(WebSession session, WebTabManager webTabManager) {
        this.mode = 1;
        this.context = webTabManager;
        this.target = session;
    }


    @Override // android.webkit.WebViewClient
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // In mode 1, each history update passes the new URL to the tab manager so the tab's stored
        // URL follows the page.
        switch (this.mode) {
            case 0:
                super.doUpdateVisitedHistory(view, url, isReload);
                return;
            default:
                WebTabManager.updateTabUrl((WebTabManager) this.context, (WebSession) this.target, url);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageCommitVisible(WebView view, String url) {
        switch (this.mode) {
            case 0:
                super.onPageCommitVisible(view, url);
                return;
            default:
                // Uses view.getUrl() rather than the url argument, so the tab records the URL the
                // WebView itself reports once the page becomes visible.
                WebTabManager.updateTabUrl((WebTabManager) this.context, (WebSession) this.target, view.getUrl());
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        switch (this.mode) {
            case 0:
                super.onPageFinished(view, url);
                return;
            default:
                WebSession session = (WebSession) this.target;
                boolean visible = session.visible;
                ArrayList pending = session.loadWaiters;
                // A session still flagged visible has its back history cleared on its first real
                // page, so earlier entries can't be returned to. The flag is then dropped, so
                // later loads keep their history.
                if (visible && url != null && !url.equals("about:blank")) {
                    session.visible = false;
                    view.clearHistory();
                }
                // These two values are the opposite of what onPageStarted sets (closed true,
                // retryCount 10); a finished load leaves closed false and retryCount 100.
                session.closed = false;
                session.retryCount = 100;
                // A null URL or about:blank does not count as a loaded page: ready, shown and the
                // waiters are left as they were.
                if (url != null && !url.equals("about:blank")) {
                    session.shown = true;
                    session.ready = true;
                    // The page script reports login fields, save offers, taps and selections to
                    // the tab's message listeners.
                    view.evaluateJavascript(WebTabManager.PAGE_SCRIPT, null);
                    // Waiters are copied and the list is cleared before any is invoked. A callback
                    // that registers a new waiter therefore keeps it for the next load instead of
                    // running it now or disturbing the iteration.
                    List callbacks = CollectionsKt.toList(pending);
                    pending.clear();
                    Iterator it = callbacks.iterator();
                    while (it.hasNext()) {
                        ((Function1) it.next()).invoke(true);
                    }
                }
                ((WebTabManager) this.context).refreshTab(session);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (this.mode) {
            case 0:
                super.onPageStarted(view, url, favicon);
                return;
            default:
                // A null URL becomes empty so the checks below can call equals without a null
                // test.
                if (url == null) {
                    url = "";
                }

                WebTabManager browser = (WebTabManager)this.context;
                WebSession tab = (WebSession)this.target;

                boolean blocked = false;

                // noUrl tabs accept only URLs that isHttpUrlWithHost approves and report the rest
                // as a scheme block. Other tabs defer to allowNavigation, and this method reports
                // nothing for them.
                if (tab.noUrl) {
                    if (!UrlUtils.isHttpUrlWithHost(url)) {
                        blocked = true;
                        view.stopLoading();

                        browser.reportBlocked(tab, url, "scheme");
                    }
                } else {
                    if (!WebTabManager.allowNavigation(browser, tab, url)) {
                        blocked = true;
                        view.stopLoading();
                    }
                }
                // about:blank skips the private-target check, so a blank page can still start in
                // any tab.
                if (!blocked && !url.equals("about:blank")) {
                    boolean isPrivate = WebTabManager.isPrivateTarget(tab, url);
                    if (isPrivate) {
                        blocked = true;
                        view.stopLoading();

                        browser.reportBlocked(tab, url, "private");
                    }
                }
                // A refused start leaves the per-load state untouched because the load was
                // stopped.
                if (blocked) {
                    return;
                }

                // Resets per-load state: queued items are dropped, ready and shown are cleared,
                // the blocked-request counter is zeroed, closed is set and retryCount drops to 10
                // until onPageFinished restores 100.
                tab.queue.clear();
                tab.ready = false;
                tab.counter.set(0);
                tab.shown = false;
                tab.closed = true;
                tab.retryCount = 10;
                browser.refreshTab(tab);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        switch (this.mode) {
            case 0:
                super.onReceivedSslError(view, handler, error);
                return;
            default:
                // Tab sessions cancel every SSL error, so a page with a certificate problem never
                // loads; the asset screen falls back to the superclass.
                handler.cancel();
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells WebView the crash was handled. The asset screen destroys the tab
        // manager if one exists and otherwise posts a RecreateRunnable; tab mode destroys the
        // whole WebTabManager.
        switch (this.mode) {
            case 0:
                MainActivity activity = (MainActivity) this.context;
                WebTabManager tabs = activity.tabs;
                if (tabs != null) {
                    tabs.destroy();
                    return true;
                }
                activity.mainHandler.post(new RecreateRunnable(activity, 1));
                return true;
            default:
                ((WebTabManager) this.context).destroy();
                return true;
        }
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (this.mode) {
            case 0:
                WebResourceResponse response;
                Uri url = request.getUrl();
                // Only https requests to appassets.androidplatform.net are served. Any other URL,
                // remote ones included, gets a 403, so the asset screen loads nothing from the
                // network.
                if (Objects.equals(url.getScheme(), "https") && Objects.equals(url.getHost(), "appassets.androidplatform.net")) {
                    response = null;
                    // Routes are tried in list order. The first route whose prefix matches decides
                    // the response and ends the loop, even when its file turns out to be missing.
                    Iterator it = ((ArrayList) this.target).iterator();
                    while (it.hasNext()) {
                        androidx.core.util.Pair route = (androidx.core.util.Pair) it.next();
                        String prefix = (String) route.first;
                        AssetSource source;
                        // http 는 받지 않고, 도메인과 경로 접두어가 맞을 때만 처리한다.
                        if (url.getScheme().equals("http")
                                || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                                || !url.getAuthority().equals("appassets.androidplatform.net")
                                || !url.getPath().startsWith(prefix)) {
                            source = null;
                        } else {
                            source = (AssetSource) route.second;
                        }
                        if (source == null) {
                            continue;
                        }
                        // Strips the route prefix, applied as a regular expression: with prefix
                        // /ui/, the path /ui/js/app.js becomes js/app.js.
                        String path = url.getPath().replaceFirst(prefix, "");
                        Context assetContext = (MainActivity) source.activity;
                        // The remainder must match the source's pattern and contain no .. or //
                        // before any asset is opened; otherwise the response is 404.
                        if (((Regex) source.pathPattern).matches(path) && !StringsKt.contains(path, "..", false) && !StringsKt.contains(path, "//", false)) {
                            // The extension is the text after the last dot, lower-cased; a name
                            // without a dot gives an empty extension and a 404.
                            String extension = StringsKt.substringAfterLast(path, '.', "").toLowerCase(Locale.ROOT);
                            String mimeType;
                            switch (extension) {
                                case "js":
                                    mimeType = "text/javascript";
                                    break;
                                case "css":
                                    mimeType = "text/css";
                                    break;
                                case "png":
                                    mimeType = "image/png";
                                    break;
                                case "svg":
                                    mimeType = "image/svg+xml";
                                    break;
                                case "txt":
                                    mimeType = "text/plain";
                                    break;
                                case "html":
                                    mimeType = "text/html";
                                    break;
                                case "json":
                                    mimeType = "application/json";
                                    break;
                                default:
                                    mimeType = null;
                                    break;
                            }
                            if (mimeType == null) {
                                response = MainActivity.errorResponse(404);
                            } else {
                                try {
                                    // The remainder is opened under the ui/ asset folder, so
                                    // js/app.js reads ui/js/app.js; a missing file throws
                                    // IOException and becomes a 404.
                                    InputStream stream = assetContext.getAssets().open("ui/".concat(path));
                                    // Text types, JSON and SVG are declared as utf-8; PNG gets no
                                    // encoding.
                                    String encoding = mimeType.startsWith("text/") || mimeType.equals("application/json")
                                            || mimeType.equals("image/svg+xml") ? "utf-8" : null;
                                    // no-cache makes WebView revalidate each asset, and nosniff
                                    // keeps it to the declared MIME type.
                                    Pair[] headers = {new Pair("Cache-Control", "no-cache"),
                                            new Pair("X-Content-Type-Options", "nosniff")};
                                    Map map = new LinkedHashMap<>(MapsKt.mapCapacity(2));
                                    for (int i = 0; i < 2; i++) {
                                        Pair header = headers[i];
                                        map.put(header.getFirst(), header.getSecond());
                                    }
                                    response = new WebResourceResponse(mimeType, encoding, 200, "OK", map, stream);
                                } catch (IOException e) {
                                    response = MainActivity.errorResponse(404);
                                }
                            }
                        } else {
                            response = MainActivity.errorResponse(404);
                        }
                        break;
                    }
                    // The host was right but no route prefix matched the path.
                    if (response == null) {
                        response = MainActivity.errorResponse(404);
                    }
                } else {
                    response = MainActivity.errorResponse(403);
                }
                return response;
            default:
                // 메인 프레임이면 URL 을 기록하고, 하위 리소스는 호스트 규칙과 차단 목록으로 검사한다.

                String method = request.getMethod();

                // A null method is treated as GET, so it is not recorded below.
                if (method == null) {
                    method = "GET";
                }

                // GET 이 아닌 요청의 URL 을 최근 16개까지 보관한다.
                if (!method.equalsIgnoreCase("GET")) {

                    WebSession session = (WebSession)this.target;

                    String requestUrl = request.getUrl().toString();

                    // Locks the deque because shouldInterceptRequest runs off the UI thread, so
                    // other users must lock the same object. A repeated URL moves to the tail, and
                    // the oldest entries are dropped until 16 remain; for example, a 17th distinct
                    // URL evicts the first.
                    synchronized (session.recentNonGetUrls) {

                        session.recentNonGetUrls.remove(requestUrl);
                        session.recentNonGetUrls.addLast(requestUrl);

                        while (true) {
                            ArrayDeque deque = session.recentNonGetUrls;

                            if (!(deque.size() > 16)) {
                                break;
                            }

                            session.recentNonGetUrls.removeFirst();
                        }
                    }
                }

                // Main-frame requests are never intercepted: their URL becomes the session token,
                // and the navigation checks are left to onPageStarted and
                // shouldOverrideUrlLoading.
                if (request.isForMainFrame()) {
                    ((WebSession)this.target).token = request.getUrl().toString();
                    return null;
                }

                String host = request.getUrl().getHost();

                // Requests without a host pass through with neither check.
                if (host != null) {

                    // While keepAlive or agentMode is set, restricted hosts are refused unless
                    // pageHost is itself a restricted host.
                    if (((WebSession)this.target).keepAlive || ((WebSession)this.target).agentMode) {
                        if (UrlUtils.isLocalOrPrivateHost(host)) {
                            if (!UrlUtils.isLocalOrPrivateHost(((WebSession)this.target).pageHost)) {

                                // An empty 403 body ends the request without any network fetch.
                                return new WebResourceResponse(
                                        "text/plain",
                                        "utf-8",
                                        403,
                                        "Blocked",
                                        MapsKt.emptyMap(),
                                        new ByteArrayInputStream(new byte[0])
                                );
                            }
                        }
                    }

                    DomainBlocker blocker = ((WebTabManager)this.context).blocker;
                    String pageOrigin = ((WebSession)this.target).pageOrigin;
                    String pageHost = ((WebSession)this.target).pageHost;

                    // Blocking is skipped when the blocker is off, when pageOrigin is in the
                    // exemptions, or when pageHost itself matches the blocker. Empty strings
                    // never exempt.
                    boolean exempt =
                            !blocker.enabled
                                    || (pageOrigin.length() > 0 && blocker.allowedDomains.contains(pageOrigin))
                                    || (pageHost.length() > 0 && blocker.isBlocked(pageHost));

                    // Example: with the blocker on and the page on an unlisted, unblocked origin,
                    // a request to a blocked host is refused. The same request from a page whose
                    // own host is blocked goes through.
                    boolean shouldBlock = exempt ? false : blocker.isBlocked(host);
                    // Each refusal increments the per-load counter that onPageStarted resets. It
                    // also posts RemoveTask mode 1 to the manager's handler, so that work leaves
                    // this request thread.
                    if (shouldBlock) {
                        ((WebSession)this.target).counter.incrementAndGet();

                        WebTabManager manager = (WebTabManager)this.context;
                        manager.handler.post(new RemoveTask(manager, this, 1));

                        return new WebResourceResponse(
                                "text/plain",
                                "utf-8",
                                403,
                                "Blocked",
                                MapsKt.emptyMap(),
                                new ByteArrayInputStream(new byte[0])
                        );
                    }
                }

                return null;
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (this.mode) {
            case 0:
                // Returning true cancels every navigation the asset screen would start, so links
                // never leave it.
                return true;
            default:
                // Subframe navigations are left to WebView; only main-frame ones are checked here.
                if (!request.isForMainFrame()) {
                    return false;
                }

                String requestUrl = request.getUrl().toString();

                // Private targets are refused in every tab; for tabs that are not noUrl, a
                // RemoveTask mode 0 is also posted.
                if (WebTabManager.isPrivateTarget((WebSession)this.target, requestUrl)) {
                    ((WebTabManager)this.context).reportBlocked((WebSession)this.target, requestUrl, "private");

                    if (!((WebSession)this.target).noUrl) {
                        WebTabManager manager = (WebTabManager)this.context;
                        manager.handler.post(new RemoveTask(manager, this, 0));
                    }

                    return true;
                }
                if (!((WebSession)this.target).noUrl) {
                    boolean match = WebTabManager.allowNavigation((WebTabManager)this.context, (WebSession)this.target, requestUrl);

                    // An allowed URL becomes the session token and loads in place; returning
                    // !match cancels a disallowed one.
                    if (match) {
                        ((WebSession)this.target).token = requestUrl;
                    }

                    return !match;
                }
                if (UrlUtils.isHttpUrlWithHost(requestUrl)) {
                    // 허용된 스킴이면 URL 을 기록하고 그대로 로드한다.
                    ((WebSession)this.target).token = requestUrl;
                    ((WebTabManager)this.context).onNavigate(requestUrl);
                    return false;
                }

                ((WebTabManager)this.context).reportBlocked((WebSession)this.target, requestUrl, "scheme");
                // Any URL that fails isHttpUrlWithHost is reported as a scheme block and
                // cancelled.
                return true;
        }
    }
}
