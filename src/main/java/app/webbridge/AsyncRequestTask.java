/*
 * Runs one fetch off the calling thread and hands its outcome to the tab's handler. run() calls
 * CsvUtils.fetch with the tab's activity, the URL, the tab name, the int field and the negation of
 * the session's persistent flag. Any Throwable is turned into a Kotlin Result failure value, so
 * the posted PdfExtractTask receives either the fetched value or a failure object, never an
 * exception.
 */
package app.webbridge;

import kotlin.ResultKt;
import kotlin.jvm.internal.Ref;
import shared.CsvUtils;

/** 요청을 백그라운드에서 실행하고 결과를 탭 핸들러로 넘기는 작업. */
public final class AsyncRequestTask implements Runnable {

    public final WebTabManager tab;
    public final ResponseCallback listener;
    public final String url;
    public final Ref.BooleanRef callback;
    public final String tabName;
    public final TimeoutNotice resultSink;
    public final int timeoutMs;
    public final WebSession request;

    public AsyncRequestTask(WebTabManager tab, String url, String tabName, int timeoutMs, WebSession request, Ref.BooleanRef callback, TimeoutNotice resultSink, ResponseCallback listener) {
        this.tab = tab;
        this.listener = listener;
        this.url = url;
        this.callback = callback;
        this.tabName = tabName;
        this.resultSink = resultSink;
        this.timeoutMs = timeoutMs;
        this.request = request;
    }

    @Override
    public final void run() {
        WebTabManager wd = tab;
        String urlStr = url;
        String dest = tabName;
        int maxBytes = timeoutMs;
        WebSession res = request;
        Object gv;
        try {
            // The int field is passed as the fourth argument under the local name maxBytes, and a
            // non-persistent session passes true as the last argument.
            gv = CsvUtils.fetch(
                    wd.activity, urlStr, dest, maxBytes, !res.persistent);
        } catch (Throwable t) {
            gv = ResultKt.createFailure(t);
        }
        // The result is handed over by posting rather than a direct call, so the follow-up work
        // runs on the handler's thread.
        wd.handler.post(new PdfExtractTask(callback, wd, resultSink, gv, urlStr, listener));
    }
}
