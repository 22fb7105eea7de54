/*
 * Handles the choice made in the photo source dialog. It either calls the picker's camera launch
 * or starts a system image chooser for a result on the picker's activity. A failure to open the
 * chooser is reported back as an error result.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

// 카메라 촬영 또는 사진 선택 창을 여는 선택 대화상자 리스너
public final class ImagePickClickListener implements DialogInterface.OnClickListener {
    public final boolean cameraEnabled;
    public final PhotoPicker picker;
    public ImagePickClickListener(boolean cameraEnabled, PhotoPicker picker) { this.cameraEnabled = cameraEnabled; this.picker = picker; }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PhotoPicker handler = picker;
        boolean cameraEnabled = this.cameraEnabled;
        // Item 0 means the camera only when cameraEnabled is true; otherwise every index, 0
        // included, opens the image chooser.
        if (cameraEnabled && which == 0) {
            handler.launchCamera();
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            Intrinsics.checkNotNullExpressionValue(intent, "setType(...)");
        }
        try {
            // The chosen image comes back through the activity's onActivityResult under request
            // code 4111.
            handler.activity.startActivityForResult(intent, 4111);
        } catch (Exception e) {
            // If no activity can take the intent, an error result is delivered at once, so the
            // request is still answered.
            JSONObject err = PhotoPicker.errorResult("사진 고르기 창을 열 수 없음");
            Intrinsics.checkNotNullExpressionValue(err, "error(...)");
            handler.deliverResult(err);
        }
    }
}
