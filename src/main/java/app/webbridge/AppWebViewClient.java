/*
 * Steers a WebView in one of two modes fixed at construction, and owner is cast to a different
 * type for each. Mode 0 serves a LoginWebDialog. Top-level navigations are allowed only for http,
 * https and about, and a callback URL on the custom scheme is turned into a parameter map that is
 * posted to the dialog host's main handler. Mode 1 serves a PdfPrinter. Every subresource except
 * data: and about: gets an empty 403 response, every navigation is refused, and each finished page
 * load posts a print task unless the printer is already finished.
 */
package app.webbridge;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.service.TaskRunnable;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

// mode 0: 로그인 대화상자의 OAuth 콜백 처리, mode 1: 인쇄용 페이지(외부 요청 차단)
public final class AppWebViewClient extends WebViewClient {
    public final int mode;
    /**
     * Holds a LoginWebDialog when mode is 0 and a PdfPrinter when mode is 1; the casts below throw
     * ClassCastException if mode and owner do not match.
     */
    public final Object owner;
    public AppWebViewClient(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // Only mode 1 acts here; every other mode, 0 included, keeps the base WebViewClient
        // behaviour.
        switch (this.mode) {
            default: {
                super.onPageFinished(view, url);
                break;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(view, "view");
                PdfPrinter printer = (PdfPrinter) this.owner;
                // Once the printer is marked finished, later load completions post nothing, so
                // this path does not queue the print task again.
                boolean finished = printer.finished;
                if (!finished) {
                    printer.handler.post(new PdfPrintTask(printer, 1));
                }
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request) {
                switch (this.mode) {
                    default: {
                        WebResourceResponse resp = super.shouldInterceptRequest(view, request);
                        return resp;
                    }
                    case 1: {
                        Intrinsics.checkNotNullParameter(view, "view");
                        Intrinsics.checkNotNullParameter(request, "request");
                        Uri url = request.getUrl();
                        String urlString = url.toString();
                        Intrinsics.checkNotNullExpressionValue(urlString, "toString(...)");
                        WebResourceResponse response = null;
                        // data:, about: 외의 모든 요청은 빈 403 응답으로 막는다
                        if (!urlString.startsWith("data:")) {
                            if (!urlString.startsWith("about:")) {
                                byte[] body = new byte[0];
                                InputStream inputStream = new ByteArrayInputStream(body);
                                Map headers = MapsKt.emptyMap();
                                response = new WebResourceResponse("text/plain", "utf-8", 403, "blocked", headers, inputStream);
                            }
                        }
                        return response;
                    }
                }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view,
            WebResourceRequest request) {
                // Returning true keeps the WebView from loading the URL. Mode 0 sets this to true,
                // so a null or unlisted scheme such as intent: or file: is refused, and only http,
                // https and about change it to false.
                boolean blocked = false;
                switch (this.mode) {
                    case 0: {
                        Intrinsics.checkNotNullParameter(view, "view");
                        Intrinsics.checkNotNullParameter(request, "request");
                        LoginWebDialog dialog = (LoginWebDialog) this.owner;
                        Uri url = request.getUrl();
                        Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
                        String scheme = url.getScheme();
                        blocked = true;
                        if (scheme != null) {
                            Locale locale = Locale.ROOT;
                            String lowerScheme = scheme.toLowerCase(locale);
                            Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
                            if (lowerScheme.equals("com.evrevik.browser")) {
                                String path = url.getPath();
                                // The callback URL is consumed here and never loaded: blocked
                                // stays true whether or not the parameters are posted.
                                if (Intrinsics.areEqual(path, "/oauth/callback")) {
                                    Set queryParamNames;
                                    // getQueryParameterNames throws UnsupportedOperationException
                                    // for opaque URIs; any exception here drops the callback
                                    // without posting.
                                    try {
                                        queryParamNames = url.getQueryParameterNames();
                                    } catch (Exception e) {
                                        return blocked;
                                    }
                                    int paramCount = queryParamNames.size();
                                    int maxParamCount = 16;
                                    // More than 16 distinct parameter names drops the callback
                                    // without posting anything.
                                    if (paramCount <= maxParamCount) {
                                        // 같은 이름의 매개변수가 두 번 이상 오면 콜백을 처리하지 않는다
                                        if (!queryParamNames.isEmpty()) {
                                            Iterator iterator = queryParamNames.iterator();
                                            while (iterator.hasNext()) {
                                                String name = (String) iterator.next();
                                                List values = url.getQueryParameters(name);
                                                int valueCount = values.size();
                                                if (valueCount > 1) {
                                                    return blocked;
                                                }
                                            }
                                        }
                                        // The capacity is sized from the name count but is never
                                        // below 16. For 3 names, mapCapacity(3) = 3/0.75+1 = 5,
                                        // which is raised to 16; the 16-name maximum gives 22.
                                        int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(queryParamNames, 10));
                                        int safeCapacity = mapCapacity >= 16 ? mapCapacity : 16;
                                        // The LinkedHashMap keeps the parameters in the order the
                                        // URI lists their names.
                                        LinkedHashMap aggregatedParams = new LinkedHashMap(safeCapacity);
                                        Iterator paramsIterator = queryParamNames.iterator();
                                        while (paramsIterator.hasNext()) {
                                            String key = (String) paramsIterator.next();
                                            // getQueryParameter returns the first decoded value,
                                            // which is the only one because duplicates were
                                            // rejected above. A null is stored as an empty string,
                                            // so the map never holds null values.
                                            String value = url.getQueryParameter(key);
                                            if (value == null) {
                                                value = "";
                                            }
                                            aggregatedParams.put(key, value);
                                        }
                                        // Hands the map to the dialog through its host's main
                                        // handler, so the map is processed on that handler's
                                        // thread after this callback has returned.
                                        dialog.host.mainHandler.post(new TaskRunnable(9, dialog, aggregatedParams));
                                    }
                                }
                            } else if (lowerScheme.equals("https") || lowerScheme.equals("http") || lowerScheme.equals("about")) {
                                blocked = false;
                            }
                        }
                        break;
                    }
                    default: {
                        Intrinsics.checkNotNullParameter(view, "view");
                        Intrinsics.checkNotNullParameter(request, "request");
                        // Any mode other than 0, print mode included, refuses every navigation, so
                        // the page never leaves its loaded content.
                        blocked = true;
                        break;
                    }
                }
                return blocked;
    }


}
