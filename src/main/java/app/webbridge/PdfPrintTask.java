/*
 * Runs the two scheduled steps of a PdfPrinter, chosen by mode. Mode 0 is the render timeout and
 * simply finishes with no result. Any other mode opens the printer's cache file and writes the
 * WebView's print adapter output into it as a colour A4 PDF. The completion callback carries the
 * work on from there, and any failure finishes with null.
 */
package app.webbridge;

import android.os.ParcelFileDescriptor;
import android.print.EgisPdfWriter;
import android.print.PrintAttributes;

import bridge.PdfWriteCallback;
import kotlin.jvm.internal.Intrinsics;

/** PdfPrinter 의 작업. mode 로 분기.
 *  0: 렌더 타임아웃(30s) → finish(null)
 *  그 외: 렌더된 페이지를 A4 PDF 로 쓴다 */
public final class PdfPrintTask implements Runnable {

    public final int mode;
    public final PdfPrinter owner;

    public PdfPrintTask(PdfPrinter owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        PdfPrinter me = owner;
        switch (this.mode) {
            case 0:
                me.finish(null);
                break;
            default: {
                // A late run after a timeout or an earlier failure must not reopen a file that
                // finish has already deleted.
                if (me.finished) break;
                ParcelFileDescriptor pfd;
                try {
                    // The cache file is created or truncated for read-write access; if it cannot
                    // be opened, the job finishes with null.
                    pfd = ParcelFileDescriptor.open(me.file,
                            ParcelFileDescriptor.MODE_READ_WRITE |
                                    ParcelFileDescriptor.MODE_CREATE |
                                    ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (Exception e) {
                    me.finish(null);
                    break;
                }
                // The descriptor is stored on the printer so that finish or PdfReadTask closes it
                // whichever path ends the job.
                me.descriptor = pfd;
                // The output is ISO A4 at 600×600 dpi, with no margins and in colour.
                PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .build();
                Intrinsics.checkNotNullExpressionValue(attrs, "build(...)");
                try {
                    // The shared cancellation signal lets finish abort an unfinished write; any
                    // exception thrown while starting the write ends the job with null.
                    EgisPdfWriter.write(me.webView.createPrintDocumentAdapter("Acme PDF"), attrs,
                            pfd, me.cancellation, new PdfWriteCallback(12, me));
                } catch (Throwable t) {
                    me.finish(null);
                }
                break;
            }
        }
    }
}
