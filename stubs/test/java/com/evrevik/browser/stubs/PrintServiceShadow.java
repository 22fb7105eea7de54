/*
 * Stand-in for the device's print system, which Robolectric lacks (without the android.software.print feature
 * PrintManager.print returns null and drops the document adapter). print runs the adapter it is given as a
 * save-as-PDF print service does: start, layout (on A4 paper at 300 dpi where the attributes leave them open,
 * as the service's printer would fill them in), write all pages into a PDF file under the app's cache, finish.
 * It keeps the last job's name and file. Registered for every test and the start in robolectric.properties.
 */
package com.evrevik.browser.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.EgisPdfWriter;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import kotlin.Unit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintServiceShadow {
    /** The name and the written file of the last print job (the file is null until its write has finished). */
    public static volatile String lastJobName;
    public static volatile File lastJobFile;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) throws IOException {
        PrintAttributes paper = new PrintAttributes.Builder()
                .setMediaSize(attributes.getMediaSize() != null ? attributes.getMediaSize() : PrintAttributes.MediaSize.ISO_A4)
                .setResolution(attributes.getResolution() != null ? attributes.getResolution()
                        : new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(attributes.getMinMargins() != null ? attributes.getMinMargins() : PrintAttributes.Margins.NO_MARGINS)
                .build();
        File file = File.createTempFile("print", ".pdf", RuntimeEnvironment.getApplication().getCacheDir());
        ParcelFileDescriptor out = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
        lastJobName = name;
        lastJobFile = null;
        adapter.onStart();
        EgisPdfWriter.write(adapter, paper, out, new CancellationSignal(), written -> {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            adapter.onFinish();
            if ((Boolean) written) lastJobFile = file;
            return Unit.INSTANCE;
        });
        return null;
    }
}
