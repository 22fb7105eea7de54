/*
 * Fails a pending request once. If the shared done flag is still false, it sets the flag and sends
 * a fixed Korean error to the responder: the 10-second page message for kind 0, the PDF timeout
 * message for any other kind.
 */
package app.webbridge;

import kotlin.jvm.internal.Ref;

public final class TimeoutNotice implements Runnable {
   public final int kind;
   public final Ref.BooleanRef done;
   public final ResponseCallback responder;

   public TimeoutNotice(Ref.BooleanRef done, ResponseCallback responder, int kind) {
      this.kind = kind;
      this.done = done;
      this.responder = responder;
   }

   @Override
   public final void run() {
      Ref.BooleanRef done = this.done;
      if(kind != 0) {
         if(!done.element) {
            done.element = true;
            this.responder.invoke(null, "PDF 를 읽지 못함(시간 초과)");
         }

      } else {
         if(!done.element) {
            done.element = true;
            this.responder.invoke(null, "페이지가 응답하지 않음(10초)");
         }

      }
   }
}
