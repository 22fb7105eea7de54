package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import kotlin.jvm.functions.Function1;

/**
 * Writes a PrintDocumentAdapter's document into a file without the print UI: layout, then all
 * pages. Lives in android.print because the result callbacks' constructors are hidden outside it.
 * The callback gets true once the write has finished, false when layout or write fails or is
 * cancelled.
 */
public final class EgisPdfWriter {

    public static void write(final PrintDocumentAdapter adapter, PrintAttributes attributes,
                             final ParcelFileDescriptor descriptor, final CancellationSignal cancellation,
                             final Function1 callback) {
        adapter.onLayout(null, attributes, cancellation, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, cancellation,
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                callback.invoke(true);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                callback.invoke(false);
                            }

                            @Override
                            public void onWriteCancelled() {
                                callback.invoke(false);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                callback.invoke(false);
            }

            @Override
            public void onLayoutCancelled() {
                callback.invoke(false);
            }
        }, null);
    }
}
