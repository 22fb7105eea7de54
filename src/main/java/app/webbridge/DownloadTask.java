package app.webbridge;

import android.net.Uri;
import android.os.SystemClock;

import java.net.HttpURLConnection;

/**
 * One download: what DownloadStartListener learned about it, and its state while DownloadManager's
 * pool moves it. state is "ask" until decided, then "progress", "done", "failed" or "canceled".
 */
public final class DownloadTask {

    public final String id;
    public final String tabId;
    public final String url;
    public final String userAgent;
    /** The tab's page origin, or null. */
    public final String referer;
    /** Whether the WebView's cookies go with the request. */
    public final boolean cookies;
    /** The URL was last requested with another method than GET. */
    public final boolean postRequest;
    public final String mimeType;
    public String fileName;
    /** -1 when unknown. */
    public final long totalBytes;
    public final long createdAt = SystemClock.elapsedRealtime();
    public volatile String state = "ask";
    public volatile boolean cancelled;
    public volatile HttpURLConnection connection;
    public volatile Uri uri;

    public DownloadTask(String id, String tabId, String url, String userAgent, String referer, boolean cookies,
                        boolean postRequest, String mimeType, String fileName, long totalBytes) {
        this.id = id;
        this.tabId = tabId;
        this.url = url;
        this.userAgent = userAgent;
        this.referer = referer;
        this.cookies = cookies;
        this.postRequest = postRequest;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.totalBytes = totalBytes;
    }
}
