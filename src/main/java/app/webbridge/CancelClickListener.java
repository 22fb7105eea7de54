/*
 * Click listener that cancels the owning LoginWebDialog's dialog, the same effect as a back
 * gesture when its web view has no history.
 */
package app.webbridge;

import android.view.View;

public final class CancelClickListener implements View.OnClickListener {
    public final LoginWebDialog owner;

    public CancelClickListener(LoginWebDialog loginWebDialog) {
        this.owner = loginWebDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.owner.dialog.cancel();
    }
}
