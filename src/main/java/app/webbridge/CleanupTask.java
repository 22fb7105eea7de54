/*
 * Wraps one of three zero-argument actions behind a single Function0, chosen by kind. Kind 0
 * invokes the bringToFront function held by a ChatGptAuthManager, kind 1 runs every Function0 in
 * an ArrayList in order, and any other kind cancels a CancellationSignal. Each branch casts target
 * without checking, so its runtime type must match kind.
 */
package app.webbridge;

import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.Iterator;

import app.oauth.ChatGptAuthManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CleanupTask implements Function0<Object> {
   public final int kind;
   public final Object target;

   public CleanupTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      switch(kind) {
         case 0: {
            ((Function0)((ChatGptAuthManager)this.target).bringToFront).invoke();
            break;
         }
         case 1: {
            Iterator iterator = ((ArrayList)this.target).iterator();
            while(iterator.hasNext()) {
               Object next = iterator.next();
               // Each element is cast before the try, so an element that is not a Function0 throws
               // ClassCastException out of the loop and the later steps are skipped.
               Function0 step = (Function0)next;
               try {
                  step.invoke();
               } catch(Exception e) {
                  // a failing step must not stop the remaining ones
               }
            }
            return Unit.INSTANCE;
         }
         default:
            ((CancellationSignal)this.target).cancel();
            break;
      }

      return Unit.INSTANCE;
   }
}
