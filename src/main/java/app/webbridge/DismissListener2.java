package app.webbridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;

import com.evrevik.browser.MainActivity;

/**
 * Kind 0 reports a dismissed app dialog as declined. Kind 1 cancels a pending page dialog result.
 */
public final class DismissListener2 implements DialogInterface.OnDismissListener {
   public final int kind;
   public final Object subject;
   public final AlertDialog dialog;
   public final g4.l_2 done;
   public final Object related;

   public DismissListener2(MainActivity subject, AlertDialog dialog, g4.l_2 done, f4.l_2 related) {
      this.kind = 0;
      this.subject = subject;
      this.dialog = dialog;
      this.done = done;
      this.related = related;
   }

   @Override
   public final void onDismiss(DialogInterface dialogInterface) {
      switch(kind) {
         case 0: {
            MainActivity activity = (MainActivity)this.subject;
            f4.l_2 callback = (f4.l_2)this.related;
            // The reference is cleared only if it still points at this dialog, so a newer dialog
            // opened meanwhile stays tracked.
            if(activity.activeDialog == dialog) {
               activity.activeDialog = null;
            }
            g4.l_2 done = this.done;
            if(!done.b) {
               done.b = true;
               // Dismissing without a choice counts as false, unless a button has already
               // completed the request.
               callback.h(Boolean.FALSE);
            }
            return;
         }
         default: {
            JsResult result = (JsResult)this.subject;
            WebSession session = (WebSession)this.related;
            g4.l_2 done = this.done;
            if(!done.b) {
               done.b = true;
               // A JsResult must be confirmed or cancelled exactly once; left unanswered, the
               // page's dialog call stays blocked.
               result.cancel();
            }
            if(session.jsDialog == dialog) {
               session.jsDialog = null;
            }
            return;
         }
      }
   }

   public DismissListener2(g4.l_2 done, JsResult subject, WebSession related, AlertDialog dialog) {
      this.kind = 1;
      this.done = done;
      this.subject = subject;
      this.related = related;
      this.dialog = dialog;
   }
}
