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
    public final Ref.BooleanRef pageUrl;
    public final WebTabManager tab;
    public final TimeoutNotice timeoutTask;
    public final Object result;
    public final String requestUrl;
    public final ResponseCallback callback;

    public PdfExtractTask(Ref.BooleanRef booleanRef, WebTabManager webTabManager, TimeoutNotice timeoutNotice, Object obj, String str, ResponseCallback responseCallback) {
        this.pageUrl = booleanRef;
        this.tab = webTabManager;
        this.timeoutTask = timeoutNotice;
        this.result = obj;
        this.requestUrl = str;
        this.callback = responseCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            Ref.BooleanRef booleanRef = this.pageUrl;
            if (booleanRef.element) {
                return;
            }
            booleanRef.element = true;
            this.tab.handler.removeCallbacks(this.timeoutTask);
            Object obj = this.result;
            Throwable error = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
            ResponseCallback responseCallback = this.callback;
            if (error != null) {
                String message = error.getMessage();
                responseCallback.invoke(null, Intrinsics.areEqual(message, "too large") ? "PDF 가 너무 큼" : Intrinsics.areEqual(message, "not pdf") ? "PDF 가 아님" : "PDF 를 읽지 못함");
                return;
            }
            PdfContent content = (PdfContent) obj;
            String str = this.requestUrl;
            String lastPathSegment = Uri.parse(str).getLastPathSegment();
            if (lastPathSegment == null) {
                lastPathSegment = "";
            }
            JSONObject put = new JSONObject().put("url", StringsKt.take(str, 8192));
            String str2 = content.title;
            if (str2.length() == 0) {
                str2 = lastPathSegment;
            }
            JSONObject put2 = put.put("title", StringsKt.take(str2, 500)).put("lang", "").put("description", "PDF " + content.pageCount + "");
            JSONObject put3 = put2.put("text", content.text).put("selection", "");
            put3.put("length", content.length);
            put3.put("truncated", content.truncated);
            put3.put("challenge", false);
            put3.put("pdf", true);
            put3.put("frames", new JSONArray());
            responseCallback.invoke(put3, null);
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
