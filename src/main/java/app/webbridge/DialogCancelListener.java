/*
 * Answers the photo picker's pending request with a cancelled result when the chooser dialog is
 * cancelled, for example with the back key, so the request still gets a reply.
 */
package app.webbridge;

import android.content.DialogInterface;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final PhotoPicker picker;
    public DialogCancelListener(PhotoPicker picker) { this.picker = picker; }
    @Override
    public final void onCancel(DialogInterface d) {
        JSONObject ret = PhotoPicker.cancelledResult();
        Intrinsics.checkNotNullExpressionValue(ret, "cancelled(...)");
        this.picker.deliverResult(ret);
    }
}
