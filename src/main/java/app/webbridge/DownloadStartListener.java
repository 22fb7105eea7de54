package app.webbridge;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import predicates.ExpiredEntryPredicate;

/** 다운로드 요청 처리: 탭에서 연 PDF 는 안내 문서로 대신 보여 주고, 다운로드는 항목으로 등록해 사용자에게 묻는다. */
public final class DownloadStartListener implements DownloadListener {

    public final WebTabManager tab;
    public final WebSession state;

    public DownloadStartListener(WebSession state, WebTabManager tab) {
        this.tab = tab;
        this.state = state;
    }

    @Override
    public final void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition,
                                      String mimetype, long contentLength) {
        try {
            WebTabManager tabManager = tab;
            WebSession webSession = state;
            String s = downloadUrl == null ? "" : downloadUrl;
            String mime = StringsKt.trim((CharSequence) StringsKt.substringBefore(
                            mimetype == null ? "" : mimetype, ';', mimetype == null ? "" : mimetype))
                    .toString();
            String mt = mime.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(mt, "toLowerCase(...)");
            String path = "";
            try {
                String rawPath = Uri.parse(s).getPath();
                if (rawPath != null) {
                    String lowerPath = rawPath.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerPath, "toLowerCase(...)");
                    path = lowerPath;
                }
            } catch (Exception ignored) {
            }
            boolean isPdf = (s.startsWith("http://") || s.startsWith("https://"))
                    && (mt.equals("application/pdf")
                    || ((StringsKt.endsWith(path, ".pdf", false)
                    && ((mt.length() == 0) || mt.equals("application/octet-stream")))));
            boolean isTabToken = s.equals(webSession.token);
            boolean contains;
            synchronized (webSession.recentNonGetUrls) {
                contains = webSession.recentNonGetUrls.contains(s);
            }
            if (isPdf && isTabToken && !contains && UrlUtils.isHttpUrlWithHost(s)) {
                webSession.lastUrl = s;
                webSession.webView.loadDataWithBaseURL(s,
                        "<!doctype html><html lang=\"ko\"><head><meta charset=\"utf-8\">" +
                                        "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                                        "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; style-src 'unsafe-inline'\">\n" +
                                        "<title>PDF 문서</title><style>body{font:16px/1.6 sans-serif;margin:24px;color:#222}" +
                                        "p.u{word-break:break-all;color:#666;font-size:13px}</style></head>\n" +
                                        "<body><h2>PDF 문서</h2><p>이 기기에서는 PDF 를 탭 안에 바로 표시하지 않습니다. " +
                                        "묻기 줄에서 이 문서에 대해 물어보거나 내려받아 여세요.</p>" +
                                        "<p class=\"u\">" + TextUtils.htmlEncode(StringsKt.take(s, 500))
                                        + "</p></body></html>",
                        "text/html", "utf-8", s);
            }
            if (webSession.keepAlive || !webSession.noUrl) return;
            boolean pdfMine = isPdf && isTabToken && s.equals(webSession.lastTitle);
            webSession.lastTitle = null;
            if (pdfMine) return;
            String host = WebTabManager.hostOf(s).toLowerCase(Locale.ROOT);
            boolean cap = webSession.pageHost.length() > 0
                    && Intrinsics.areEqual(UrlUtils.getBaseDomain(host),
                    UrlUtils.getBaseDomain(webSession.pageHost));
            DownloadManager downloadManager = tabManager.downloads;
            String sid = webSession.sessionId;
            String errTxt = webSession.pageOrigin.length() == 0 ? null : webSession.pageOrigin;
            boolean bypass = !webSession.persistent && (isTabToken || cap);
            ConcurrentHashMap concurrentMap = downloadManager.tasks;
            Intrinsics.checkNotNullParameter(sid, "tabId");
            int length = s.length();
            if (length <= 8192) {
                String fn;
                String scheme = StringsKt.substringBefore(s, ':', s)
                        .toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(scheme, "toLowerCase(...)");
                if (scheme.equals("http") || scheme.equals("https") || scheme.equals("data")) {
                    String lmime = StringsKt.trim((CharSequence) StringsKt
                            .substringBefore(mimetype == null ? "" : mimetype, ';', mimetype == null ? "" : mimetype)).toString().toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lmime, "toLowerCase(...)");
                    String mime2 = StringsKt.take(lmime, 100);
                    if (mime2.length() == 0)
                        mime2 = "application/octet-stream";
                    String cand = scheme.equals("data") ? "download" : s;
                    fn = URLUtil.guessFileName(cand, contentDisposition, mime2);
                    Intrinsics.checkNotNullExpressionValue(fn, "guessFileName(...)");
                    Pattern controlChars = Pattern
                            .compile("[\\u0000-\\u001F\\u007F/\\\\:*?\"<>|]");
                    Intrinsics.checkNotNullExpressionValue(controlChars, "compile(...)");
                    fn = controlChars.matcher(fn).replaceAll("_");
                    Intrinsics.checkNotNullExpressionValue(fn, "replaceAll(...)");
                    Pattern bidi = Pattern
                            .compile("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]");
                    Intrinsics.checkNotNullExpressionValue(bidi, "compile(...)");
                    fn = bidi.matcher(fn).replaceAll("");
                    Intrinsics.checkNotNullExpressionValue(fn, "replaceAll(...)");
                    String fn2 = StringsKt.trim((CharSequence) fn).toString();
                    char[] dots = {'.', ' '};
                    Intrinsics.checkNotNullParameter(fn2, "<this>");
                    String fn3;
                    // 앞뒤의 '.' 와 공백을 잘라 낸다
                    boolean start = false;
                    int end = fn2.length() - 1;
                    int end2 = 0;
                    while (end2 <= end) {
                        int idx = !start ? end2 : end;
                        boolean eq = ArraysKt.contains(dots, fn2.charAt(idx));
                        if (!start) {
                            if (!eq) {
                                start = true;
                            } else {
                                end2++;
                            }
                        } else if (!eq) {
                            break;
                        } else {
                            end--;
                        }
                    }
                    fn3 = fn2.subSequence(end2, end + 1).toString();
                    if (fn3.length() == 0)
                        fn3 = "download";
                    if (fn3.length() > 200) {
                        String ext = StringsKt.take(
                                StringsKt.substringAfterLast(fn3, '.', ""), 20);
                        fn3 = ext.length() > 0 && ext.length() < fn3.length()
                                ? StringsKt.take(fn3, 199 - ext.length())
                                + "." + ext
                                : StringsKt.take(fn3, 200);
                    }
                    int token = downloadManager.nextId++;
                    String id = "d" + token;
                    long r = SystemClock.elapsedRealtime();
                    Collection items = concurrentMap.values();
                    Intrinsics.checkNotNullExpressionValue(items, "<get-values>(...)");
                    ExpiredEntryPredicate expired = new ExpiredEntryPredicate(1, r);
                    CollectionsKt.removeAll(items, expired);
                    if (concurrentMap.size() > 200) {
                        Iterable vals = concurrentMap.values();
                        Intrinsics.checkNotNullExpressionValue(vals, "<get-values>(...)");
                        for (Iterator iterator = vals.iterator();
                             iterator.hasNext(); ) {
                            Object next = iterator.next();
                            DownloadTask item = (DownloadTask) next;
                            Intrinsics.checkNotNullParameter(item, "it");
                            if (SetsKt.setOf(
                                            new String[]{"done", "failed", "canceled"})
                                    .contains(item.state))
                                iterator.remove();
                        }
                    }
                    DownloadTask dt = new DownloadTask(id, sid, s,
                            userAgent, errTxt, bypass, contains, mime2, fn3, contentLength);
                    concurrentMap.put(id, dt);
                    JsBridgeCall bridge = downloadManager.store;
                    JSONObject jsonObject = new JSONObject()
                            .put("downloadId", id).put("tabId", sid)
                            .put("url", scheme.equals("data") ? "data:" : s)
                            .put("filename", fn3).put("mime", mime2)
                            .put("size", contentLength >= 0L ? (Object) contentLength : JSONObject.NULL);
                    Set dangerous = DownloadManager.blockedExtensions;
                    JSONObject jsonObject2 = jsonObject
                            .put("dangerous", DownloadManager.isDangerous(fn3, mime2));
                    Intrinsics.checkNotNullExpressionValue(jsonObject2, "put(...)");
                    bridge.invoke("download.ask", jsonObject2);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
