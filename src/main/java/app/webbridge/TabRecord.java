/*
 * Immutable value holding one tab's id, origin, title, URL and timestamp. All fields are final and
 * set once in the constructor.
 */
package app.webbridge;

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
