/*
 * Sends the outcome of a PDF extraction to a ResponseCallback at most once per shared done flag.
 * The first run sets the flag and removes the pending timeout task from the tab's handler, and any
 * later run with the same flag returns at once. result is a boxed kotlin.Result: a failure becomes
 * a short error text, and a PdfContent becomes a page JSON marked with "pdf": true.
 */
package app.webbridge;

import android.net.Uri;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import shared.CsvUtils.PdfContent;

public final class PdfExtractTask implements Runnable {
    public final Ref.BooleanRef done;
    public final WebTabManager tab;
    public final TimeoutNotice timeoutTask;
    public final Object result;
    public final String requestUrl;
    public final ResponseCallback callback;

    public PdfExtractTask(Ref.BooleanRef done, WebTabManager tab, TimeoutNotice timeoutTask, Object result, String requestUrl, ResponseCallback callback) {
        this.done = done;
        this.tab = tab;
        this.timeoutTask = timeoutTask;
        this.result = result;
        this.requestUrl = requestUrl;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            Ref.BooleanRef done = this.done;
            if (done.element) {
                return;
            }
            done.element = true;
            this.tab.handler.removeCallbacks(this.timeoutTask);
            Object outcome = this.result;
            Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
            ResponseCallback responseCallback = this.callback;
            if (error != null) {
                String message = error.getMessage();
                // Only the messages "too large" and "not pdf" get their own texts (PDF too large,
                // not a PDF); any other failure reports that the PDF could not be read.
                responseCallback.invoke(null, Intrinsics.areEqual(message, "too large") ? "PDF 가 너무 큼" : Intrinsics.areEqual(message, "not pdf") ? "PDF 가 아님" : "PDF 를 읽지 못함");
                return;
            }
            PdfContent content = (PdfContent) outcome;
            String url = this.requestUrl;
            String lastPathSegment = Uri.parse(url).getLastPathSegment();
            if (lastPathSegment == null) {
                lastPathSegment = "";
            }
            // The URL is capped at 8192 characters and the title at 500.
            JSONObject withUrl = new JSONObject().put("url", StringsKt.take(url, 8192));
            String title = content.title;
            // An empty PDF title falls back to the URL's last path segment, e.g.
            // ".../files/report.pdf" gives "report.pdf", or "" when the path has no segment.
            if (title.length() == 0) {
                title = lastPathSegment;
            }
            // description is "PDF " plus the page count, e.g. "PDF 12" for a 12-page file.
            JSONObject withTitle = withUrl.put("title", StringsKt.take(title, 500)).put("lang", "").put("description", "PDF " + content.pageCount + "");
            JSONObject page = withTitle.put("text", content.text).put("selection", "");
            page.put("length", content.length);
            page.put("truncated", content.truncated);
            page.put("challenge", false);
            page.put("pdf", true);
            page.put("frames", new JSONArray());
            responseCallback.invoke(page, null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
