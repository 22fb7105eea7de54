/*
 * Stand-in for the WebView renderer's parts that Robolectric's WebView lacks: it hands androidx.webkit the
 * support-library glue stand-in (org.chromium.support_lib_glue), which Robolectric's null WebView class
 * loader would hide. Registered for every test and the start in robolectric.properties.
 * Also stands in for the renderer's print adapter, which Robolectric's WebView lacks (it returns null): a
 * plain adapter that lays out one page and writes a minimal one-page PDF of the laid-out paper size; and it
 * keeps the WebView last given a page as data, so the host can play that page's load (an off-screen page).
 * It lays the WebView out where its parent puts it (Robolectric's keeps no frame), so a tab can be drawn.
 */
package com.evrevik.browser.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RendererShadowWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return RendererShadowWebView.class.getClassLoader();
    }

    /** Takes the frame the parent lays it out at, as the renderer's view delegate does (Robolectric's keeps none). */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return org.robolectric.shadow.api.Shadow.directlyOn(view, android.view.View.class, "setFrame",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, left),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, top),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, right),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, bottom));
    }

    /** New layout params lay the view out again, as the renderer's view delegate does (Robolectric's only keeps them). */
    @Override
    @Implementation
    protected void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        view.requestLayout();
    }

    /** The WebView that last loaded each URL with loadUrl, so the host can play a page kept off screen. */
    public static final java.util.Map<String, java.lang.ref.WeakReference<WebView>> pages = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        pages.put(url, new java.lang.ref.WeakReference<>(view));
    }

    /** The WebView last given a page with loadDataWithBaseURL. */
    public static WebView lastDataPage;

    @RealObject
    private WebView view;

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        lastDataPage = view;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            private PrintAttributes.MediaSize size;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                size = newAttributes.getMediaSize();
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
                // Sizes in points (1/72 inch) from thousandths of an inch.
                String page = "[0 0 " + size.getWidthMils() * 72 / 1000 + " " + size.getHeightMils() * 72 / 1000 + "]";
                String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                        "<</Type/Page/Parent 2 0 R/MediaBox" + page + "/Resources<<>>>>"};
                StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
                StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
                for (int i = 0; i < objects.length; i++) {
                    xref.append(String.format("%010d 00000 n \n", pdf.length()));
                    pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
                }
                int start = pdf.length();
                pdf.append(xref).append("trailer\n<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
                try {
                    // The descriptor stays open: its owner closes it.
                    new FileOutputStream(destination.getFileDescriptor()).write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        };
    }
}
