package app.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import app.webbridge.PhotoPicker;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads the picked or captured image off the main thread, scales its longest edge down to the
 * picker's maxSize and answers the picker with {ok, data (JPEG, Base64), w, h}.
 */
public final class PhotoTask implements Runnable {

    public final boolean fromCamera;
    public final PhotoPicker picker;
    public final Uri uri;

    public PhotoTask(boolean fromCamera, PhotoPicker picker, Uri uri) {
        this.fromCamera = fromCamera;
        this.picker = picker;
        this.uri = uri;
    }

    @Override
    public final void run() {
        JSONObject result;
        try {
            int maxSide = picker.maxSize;
            // First only the size is read, so a large photo is decoded at a power-of-two fraction
            // that is still at least maxSide on its longest edge.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            int longest = Math.max(options.outWidth, options.outHeight);
            int sample = 1;
            while (longest / (sample * 2) >= maxSide) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = decode(options);
            if (bitmap == null) throw new IllegalStateException("not an image");
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (Math.max(w, h) > maxSide) {
                float scale = (float) maxSide / Math.max(w, h);
                w = Math.max(1, Math.round(w * scale));
                h = Math.max(1, Math.round(h * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Quality 62, as the tab screenshot.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 62, buffer);
            bitmap.recycle();
            result = new JSONObject().put("ok", true)
                    .put("data", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP))
                    .put("w", w).put("h", h);
        } catch (Throwable e) {
            result = PhotoPicker.errorResult("\uc0ac\uc9c4\uc744 \uc77d\uc744 \uc218 \uc5c6\uc74c");
        }
        // The camera's shot is a temporary file in the cache; it is not needed once read.
        if (fromCamera) picker.photoFile.delete();
        picker.deliverResult(result);
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream input = picker.activity.getContentResolver().openInputStream(uri);
        if (input == null) throw new FileNotFoundException(uri.toString());
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }
    }
}
