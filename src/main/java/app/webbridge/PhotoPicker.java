/*
 * Handles a photo request from the page. pickImage claims the single pending slot, clamps the
 * target size and shows a source chooser. launchCamera checks the camera permission, prepares a
 * fixed cache file and starts the capture activity. Results go through deliverResult, which hands
 * one JSON object to the pending callback on the main thread and clears the slot, so further
 * results are dropped until the next pickImage. errorResult and cancelledResult build the two
 * failure shapes.
 */
package app.webbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.service.TaskRunnable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.ranges.RangesKt;

/**
 * Lets the web page take or pick a photo; the outcome is reported as JSON to a {@link ResultCallback}.
 */
public final class PhotoPicker {

    /**
     * Separate request codes let the activity's result and permission callbacks tell the capture
     * apart from the permission prompt.
     */
    public static final int REQ_CAMERA = 4110;
    public static final int REQ_CAMERA_PERM = 4112;

    public final Activity activity;
    public final Handler mainHandler;

    /**
     * Non-null while a request is open. It serves as the guard that makes pickImage turn away a
     * second request.
     */
    public ResultCallback pendingCallback;
    public int maxSize = 1568; // Longest image edge in pixels
    /**
     * The same cache path on every capture, so each shot replaces the previous file.
     */
    public File photoFile;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Shows the photo source chooser. Only one request may be pending; {@code maxEdge} is clamped to 320..2048.
     */
    public final void pickImage(int maxEdge, ResultCallback callback) throws JSONException {
        // A second request gets an error at once on the caller's thread, and the pending request
        // is left alone.
        if (pendingCallback != null) {
            callback.invoke(new JSONObject().put("ok", false).put("error", "사진 고르는 중"));
            return;
        }
        pendingCallback = callback;
        // For example, 100 becomes 320, 5000 becomes 2048 and 1568 stays 1568.
        maxSize = RangesKt.coerceIn(maxEdge, 320, 2048);

        final Activity a = this.activity;
        boolean cameraAvailable = a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);

        // Without a camera only picking an existing photo is offered.
        String[] items = cameraAvailable
                ? new String[] { "사진 찍기", "사진 고르기" }
                : new String[] { "사진 고르기" };

        // The click listener is told whether the camera item exists, because item index 0 means
        // the camera in one case and picking in the other.
        new AlertDialog.Builder(a)
                .setTitle("사진으로 찾기")
                .setItems(items, new ImagePickClickListener(cameraAvailable, this))
                .setNegativeButton("취소", new PickerCancelListener(this))
                .setOnCancelListener(new DialogCancelListener(this))
                .show();
    }

    public final void launchCamera() {
        Activity a = this.activity;
        // Without the permission, it asks and returns without opening the camera. pendingCallback
        // stays set while the permission answer is outstanding.
        if (a.checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(
                    new String[] { android.Manifest.permission.CAMERA }, REQ_CAMERA_PERM);
            return;
        }
        try {
            File dir = new File(a.getCacheDir(), "photo");
            dir.mkdirs();
            File file = new File(dir, "shot.jpg");
            // A leftover file from an earlier capture is removed, so it cannot pass for the result
            // of this one.
            file.delete();
            this.photoFile = file;

            // The authority is the package name plus ".files". If no FileProvider matches it,
            // getUriForFile throws and the catch below reports an error.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".files", file);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // This also throws when no app handles the capture intent, which leads to the same
            // error path.
            a.startActivityForResult(camera, REQ_CAMERA);
        } catch (Exception e) {
            JSONObject error = errorResult("카메라를 열 수 없음");
            deliverResult(error);
        }
    }

    public final void deliverResult(JSONObject result) {
        // The slot is cleared before posting, so a second result for the same request finds null
        // and is ignored.
        ResultCallback cb = pendingCallback;
        if (cb == null)
            return;
        pendingCallback = null;
        // Posted to the main looper, so the callback runs on the UI thread whichever thread
        // produced the result.
        mainHandler.post(new TaskRunnable(16, cb, result));
    }

    /**
     * The checked JSONException is rethrown unchecked, so callers need no try block.
     */
    public static JSONObject errorResult(String message) {
        try {
            return new JSONObject().put("ok", false).put("error", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A user cancel returns cancelled true and no error message, so the page can tell a cancel
     * from a failure.
     */
    public static JSONObject cancelledResult() {
        try {
            return new JSONObject().put("ok", false).put("cancelled", true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
