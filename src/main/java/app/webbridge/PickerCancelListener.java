/*
 * Answers the photo picker's request with a cancelled result when the dialog button this listener
 * is attached to is pressed. It is the button counterpart of DialogCancelListener's cancel path.
 */
package app.webbridge;

import android.content.DialogInterface;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class PickerCancelListener implements DialogInterface.OnClickListener {
    public final PhotoPicker picker;
    public PickerCancelListener(PhotoPicker picker) { this.picker = picker; }
    @Override
    public final void onClick(DialogInterface d, int i) {
        JSONObject ret = PhotoPicker.cancelledResult();
        Intrinsics.checkNotNullExpressionValue(ret, "cancelled(...)");
        this.picker.deliverResult(ret);
    }
}
