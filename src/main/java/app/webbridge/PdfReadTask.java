/*
 * Finishes a PDF write. It closes the descriptor and, when keepPdf is true, reads the cache file
 * back, passing the bytes to finish only if they begin with the "%PDF-" signature. An unreadable
 * or malformed file, or keepPdf false, finishes with null.
 */
package app.webbridge;

import android.os.ParcelFileDescriptor;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** PDF 쓰기 완료 처리 — 파일을 읽어 %PDF- 로 시작할 때만 결과로 넘긴다. */
public final class PdfReadTask implements Runnable {

    public final PdfPrinter owner;
    public final boolean keepPdf;

    public PdfReadTask(PdfPrinter owner, boolean keepPdf) {
        this.owner = owner;
        this.keepPdf = keepPdf;
    }

    @Override
    public final void run() {
        PdfPrinter me = owner;
        boolean keep = keepPdf;
        ParcelFileDescriptor pf = me.descriptor;
        try {
            // The descriptor is closed and cleared before reading, so finish finds nothing left to
            // close.
            if (pf != null) pf.close();
        } catch (Exception ignored) {
        }
        me.descriptor = null;
        byte[] out = null;
        if (keep) {
            byte[] data = null;
            try {
                data = FilesKt.readBytes(me.file);
            } catch (Exception ignored) {
            }
            // At least five bytes are needed, and their ASCII text must be exactly "%PDF-"; a
            // truncated or empty file yields null.
            boolean ok = data != null && data.length > 4 && new String(data, 0, 5, Charsets.US_ASCII)
                    .equals("%PDF-");
            out = ok ? data : null;
        }
        me.finish(out);
    }
}
