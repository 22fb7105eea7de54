/*
 * Receives WebView download requests and forwards each one to a handler chosen by mode. Both
 * handlers have empty bodies, and modes other than 0 and 1 return at once, so no download is
 * started from here whatever the mode.
 */
package app.webbridge;

import android.webkit.DownloadListener;

// 다운로드 요청을 처리하지 않고 넘기는 리스너
public final class IgnoredDownloadListener implements DownloadListener {
    public final int mode;
    public IgnoredDownloadListener(int mode) {
        this.mode = mode;
    }

    private final void ignoreDownload(String x, String y, String z, String w_types, long c) {};

    void onDownloadStart0(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }

    void onDownloadStart1(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // mode is fixed at construction, so a given listener always routes to the same handler.
        switch(mode) {
            case 0:
                onDownloadStart0(url,userAgent,contentDisposition,mimetype,contentLength);
                return;
            case 1:
                onDownloadStart1(url,userAgent,contentDisposition,mimetype,contentLength);
                return;
            default: {
                return;
            }
        }
    }
}
