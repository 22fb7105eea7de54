/*
 * Routes the back key for the login dialog: while the WebView has history it goes back one page,
 * and on the first page it cancels the dialog.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.view.KeyEvent;

// 뒤로 가기 키: 웹뷰에서 뒤로 갈 수 있으면 뒤로 가고, 아니면 대화상자를 취소
public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final LoginWebDialog webDialog;
    public BackKeyListener(LoginWebDialog webDialog) { this.webDialog = webDialog; }
    @Override
    public final boolean onKey(DialogInterface dialogInterface, int code, KeyEvent event) {
        LoginWebDialog dialog = webDialog;
        int keyCode = code;
        // Back events return true for both DOWN and UP, so the dialog never handles back itself.
        // Only UP acts, so a single press goes back or cancels exactly once.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (dialog.webView.canGoBack()) {
                dialog.webView.goBack();
            } else {
                dialog.dialog.cancel();
            }
        }
        return true;
    }
}
