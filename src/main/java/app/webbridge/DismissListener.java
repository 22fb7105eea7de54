/*
 * Dismiss listener that calls release on the owning LoginWebDialog; Android also dismisses a
 * cancelled dialog, so cancel paths reach this too.
 */
package app.webbridge;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final LoginWebDialog owner;

    public DismissListener(LoginWebDialog loginWebDialog) {
        this.owner = loginWebDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.owner.release();
    }
}
