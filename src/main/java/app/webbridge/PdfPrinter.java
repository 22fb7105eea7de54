/*
 * Renders an HTML string in an off-screen WebView and turns it into an A4 PDF without a print
 * dialog. The constructor locks down the WebView, starts a 30-second timeout and loads the HTML.
 * The WebView client and PdfPrintTask then write the file, and PdfReadTask reads it back. Every
 * path ends in finish. That call runs once and releases the descriptor, file and WebView. It then
 * passes the PDF bytes, or null on failure or timeout, to the callback.
 */
package app.webbridge;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrevik.browser.MainActivity;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

/** 보이지 않는 WebView 로 HTML 을 렌더해 인쇄 다이얼로그 없이 A4 PDF 로 만들어 콜백으로 건네는 헬퍼. */
public final class PdfPrinter {

    public final WebView webView;
    /**
     * Tied to the main looper, so the timeout and the posted steps run on the UI thread with the
     * WebView.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CancellationSignal cancellation = new CancellationSignal();
    public final File file;
    public final SaveCallback callback;
    public final PdfPrintTask timeoutTask;
    /**
     * Set while a write is in progress; finish and PdfReadTask each close it and set it back to
     * null.
     */
    public ParcelFileDescriptor descriptor;
    /**
     * Set by the first finish call; later calls and a late write step check it and do nothing.
     */
    public boolean finished;

    public PdfPrinter(MainActivity activity, String html, SaveCallback callback) {
        this.callback = callback;
        WebView wv = new WebView(activity);
        webView = wv;
        // System.nanoTime keeps concurrent jobs from sharing a cache file.
        file = new File(activity.getCacheDir(),
                "acme-pdf-" + System.nanoTime() + ".pdf");
        timeoutTask = new PdfPrintTask(this, 0);

        WebSettings settings = wv.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "getSettings(...)");
        // No scripts, network loads, file access or content access, so only the given HTML
        // renders.
        settings.setJavaScriptEnabled(false);  // 정적 HTML 만 렌더한다
        settings.setBlockNetworkLoads(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        wv.setWebViewClient(new AppWebViewClient(1, this));
        // The timeout is started before the load, so a page that never finishes loading still ends
        // with null after 30 seconds.
        handler.postDelayed(timeoutTask, 30000);
        wv.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    }

    public final void finish(byte[] pdf) {
        WebView wv = webView;
        if (finished) return;
        finished = true;
        handler.removeCallbacks(timeoutTask);
        // Cancelling only on failure keeps a successful result from being reported as cancelled to
        // the writer.
        if (pdf == null) cancellation.cancel(); // 실패했을 때만 쓰기를 취소한다
        try {
            ParcelFileDescriptor pfd = descriptor;
            if (pfd != null) pfd.close();
        } catch (Exception e) {
        }
        descriptor = null;
        try {
            // The file is deleted on success as well, because its bytes have already been read
            // into memory.
            file.delete();
        } catch (Exception e) {
        }
        try {
            wv.stopLoading();
            wv.destroy();
        } catch (Exception e) {
        }
        // The callback runs last, after cleanup, exactly once per printer.
        callback.invoke(pdf);
    }
}
