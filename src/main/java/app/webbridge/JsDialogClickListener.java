/*
 * Completes a WebView JsResult when a dialog button is pressed, and first records in a shared flag
 * that the result was answered.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

import kotlin.jvm.internal.Ref;

// JS 대화상자 버튼 리스너: 처리됨을 표시하고 mode에 따라 확인 또는 취소
public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * flag is a shared Ref, so any code holding the same reference can see that a button already
     * answered jsResult.
     */
    public final Ref.BooleanRef flag; public final JsResult jsResult; public final int mode;
    public JsDialogClickListener(Ref.BooleanRef flag, JsResult jsResult, int mode) {
        this.mode = mode; this.flag = flag; this.jsResult = jsResult;
    }
    @Override
    public final void onClick(DialogInterface d, int i) {
        int mode = this.mode;
            // Modes 0, 1 and 4 confirm; modes 2 and 3, and any other value, cancel. Every branch
            // sets the flag first, so the flag looks the same after a confirm as after a cancel.
            switch(mode) {
                case 0: {
                    this.flag.element = true;
                    this.jsResult.confirm();
                    return;
                }
                case 1: {
                    this.flag.element = true;
                    this.jsResult.confirm();
                    return;
                }
                case 2: {
                    this.flag.element = true;
                    this.jsResult.cancel();
                    return;
                }
                case 3: {
                    this.flag.element = true;
                    this.jsResult.cancel();
                    return;
                }
                case 4: {
                    this.flag.element = true;
                    this.jsResult.confirm();
                    return;
                }
                default:
                    this.flag.element = true;
                    this.jsResult.cancel();
                    return;
        }
    }
}
