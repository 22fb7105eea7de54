package app.webbridge;

/**
 * A pending offer to save a login seen in a tab: title holds the username, url the password and
 * timestamp the expiry (elapsedRealtime).
 */
public final class TabRecord {
    public final String tabId;
    public final String origin;
    public final String title;
    public final String url;
    public final long timestamp;

    public TabRecord(String tabId, String origin, String title, String url, long timestamp) {
        this.tabId = tabId;
        this.origin = origin;
        this.title = title;
        this.url = url;
        this.timestamp = timestamp;
    }
}
