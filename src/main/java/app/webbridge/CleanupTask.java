package app.webbridge;

import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.Iterator;

import app.oauth.ChatGptAuthManager;

/**
 * Kind 0 runs the vault task, kind 1 runs a list of steps in order, and any other kind cancels a
 * signal.
 */
public final class CleanupTask implements f4.a_2 {
   public final int kind;
   public final Object target;

   public CleanupTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object a() {
      switch(kind) {
         case 0: {
            ((VaultTask)((ChatGptAuthManager)this.target).vaultTask).a();
            break;
         }
         case 1: {
            Iterator iterator = ((ArrayList)this.target).iterator();
            while(iterator.hasNext()) {
               Object next = iterator.next();
               f4.a_2 step = (f4.a_2)next;
               // Only Exceptions are swallowed; an Error still stops the loop.
               try {
                  step.a();
               } catch(Exception e) {
                  // a failing step must not stop the remaining ones
               }
            }
            return v3.h_2.a;
         }
         default:
            ((CancellationSignal)this.target).cancel();
            break;
      }

      return v3.h_2.a;
   }
}
