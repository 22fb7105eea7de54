package app.webbridge;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PdfExtractTask implements Runnable {
    public final g4.l_2 pageUrl;
    public final WebTabManager tab;
    public final TimeoutNotice timeoutTask;
    public final Object result;
    public final String requestUrl;
    public final ResponseCallback callback;

    public PdfExtractTask(g4.l_2 booleanRef, WebTabManager webTabManager, TimeoutNotice timeoutNotice, Object obj, String str, ResponseCallback responseCallback) {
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
            g4.l_2 booleanRef = this.pageUrl;
            if (booleanRef.b) {
                return;
            }
            booleanRef.b = true;
            this.tab.handler.removeCallbacks(this.timeoutTask);
            Object obj = this.result;
            Throwable error = v3.e_2.a(obj);
            ResponseCallback responseCallback = this.callback;
            if (error != null) {
                String message = error.getMessage();
                responseCallback.complete(null, g4.g_2.a(message, "too large") ? "" : g4.g_2.a(message, "not pdf") ? "" : "");
                return;
            }
            PdfContent content = (PdfContent) obj;
            String str = this.requestUrl;
            String lastPathSegment = Uri.parse(str).getLastPathSegment();
            if (lastPathSegment == null) {
                lastPathSegment = "";
            }
            JSONObject put = new JSONObject().put("url", m4.g_2.d0(str, 8192));
            String str2 = content.title;
            if (str2.length() == 0) {
                str2 = lastPathSegment;
            }
            JSONObject put2 = put.put("title", m4.g_2.d0(str2, 500)).put("lang", "").put("description", "PDF " + content.pageCount + "");
            JSONObject put3 = put2.put("text", content.text).put("selection", "");
            put3.put("length", content.length);
            put3.put("truncated", content.truncated);
            put3.put("challenge", false);
            put3.put("pdf", true);
            put3.put("frames", new JSONArray());
            responseCallback.complete(put3, null);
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
