/*
 * Settles whatever a dismissed AlertDialog was waiting for, at most once, through a shared
 * BooleanRef. Kind 0, from the MainActivity constructor, clears the activity's confirmDialog slot
 * and reports false to a callback. Kind 1, from the JsResult constructor, cancels the JsResult and
 * clears the WebSession's dialog slot. The done flag is shared with whatever else completes the
 * dialog, so a dismiss that follows a confirm only clears the slot.
 */
package app.webbridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;

import com.evrevik.browser.MainActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.BooleanRef;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
   public final int kind;
   public final Object subject;
   public final AlertDialog dialog;
   public final BooleanRef done;
   public final Object related;

   public DialogDismissListener(MainActivity subject, AlertDialog dialog, BooleanRef done, Function1 related) {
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
            Function1 callback = (Function1)this.related;
            // The identity check keeps an older dialog's dismiss from clearing a newer dialog that
            // has since been stored in the slot.
            if(activity.confirmDialog == dialog) {
               activity.confirmDialog = null;
            }
            BooleanRef done = this.done;
            if(!done.element) {
               done.element = true;
               callback.invoke(Boolean.FALSE);
            }
            return;
         }
         default: {
            JsResult result = (JsResult)this.subject;
            WebSession session = (WebSession)this.related;
            BooleanRef done = this.done;
            if(!done.element) {
               done.element = true;
               result.cancel();
            }
            if(session.dialog == dialog) {
               session.dialog = null;
            }
            return;
         }
      }
   }

   public DialogDismissListener(BooleanRef done, JsResult subject, WebSession related, AlertDialog dialog) {
      this.kind = 1;
      this.done = done;
      this.subject = subject;
      this.related = related;
      this.dialog = dialog;
   }
}
