package app.webbridge;

import android.app.AlertDialog;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.service.UiActionTask;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Ref;

/**
 * State of one web session: its WebView together with the flags, queues and callbacks used while it runs.
 */
public final class WebSession {
    public final String sessionId;
    public final WebView webView;
    public final String baseUrl; // null when the session was opened without a URL
    /**
     * Fixed at creation, unlike keepAlive, which is volatile and may change while the session
     * runs.
     */
    public final boolean persistent;
    public boolean noUrl; // true when baseUrl is null

    public String pageUrl = "";
    public volatile String pageOrigin = "";

    public volatile String lastUrl = "";
    public String pageHost;

    /**
     * Atomic, so it can be incremented from any thread without locking.
     */
    public final AtomicInteger counter = new AtomicInteger(0);

    // Volatile fields are read from other threads.
    public volatile String token; public volatile boolean ready; public boolean agentMode; public final ArrayDeque queue; public UiActionTask pendingReply; public final ArrayList loadWaiters;
    public AlertDialog dialog;
    public final ArrayDeque recentNonGetUrls;
    public volatile boolean keepAlive; public boolean visible, loading, closed, canceled; public boolean shown, busy; public String pendingUrl; public String lastResult; public ResultCallback pendingCallback; public long startedAt; public Ref.IntRef bridge; public int retryCount;
    public boolean drawingPlan, closing; public String lastTitle;
    public WebSession(String sessionId, WebView webView, String baseUrl, boolean keepAlive, boolean persistent) {
        // noUrl starts from baseUrl but, unlike baseUrl, can be changed later.
        this.sessionId = sessionId; this.webView = webView; this.baseUrl = baseUrl; this.keepAlive = keepAlive; this.persistent = persistent; this.noUrl = baseUrl == null;
        queue = new ArrayDeque();
        loadWaiters = new ArrayList();
        recentNonGetUrls = new ArrayDeque();
    }
}
