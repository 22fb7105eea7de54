/*
 * Takes the JSON-encoded string that evaluateJavascript returns for a page-text extraction and
 * replies exactly once through the ResponseCallback. It marks done and removes the pending
 * TimeoutNotice before parsing. It then unwraps the outer string, parses the result as a JSON
 * object and passes it with mode to WebTabManager.sanitizePageInfo.
 */
package app.webbridge;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.webkit.ValueCallback;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class TextExtractCallback implements ValueCallback {
   public final Ref.BooleanRef done;
   public final WebTabManager manager;
   public final TimeoutNotice timeout;
   public final ResponseCallback responder;
   public final int mode;

   public TextExtractCallback(Ref.BooleanRef done, WebTabManager manager, TimeoutNotice timeout, ResponseCallback responder, int mode) {
      this.done = done;
      this.manager = manager;
      this.timeout = timeout;
      this.responder = responder;
      this.mode = mode;
   }

   @Override
   public final void onReceiveValue(Object value) {
      int mode = this.mode;
      String raw = (String)value;
      Ref.BooleanRef done = this.done;
      if(done.element) {
         return;
      }
      // Because done is set before the work, a TimeoutNotice that already ran makes this value be
      // dropped, and one that has not yet run is removed on the next line.
      done.element = true;
      this.manager.handler.removeCallbacks(this.timeout);
      ResponseCallback responder = this.responder;

      try {
         if(raw == null || raw.length() > 3145728) {
            throw new IllegalStateException("too large");
         }
         Object parsed = (new JSONTokener(raw)).nextValue();
         String text;
         if(parsed instanceof String) {
            text = (String)parsed;
         } else {
            text = null;
         }

         if(text == null) {
            throw new IllegalStateException("not string");
         }

         if(text.length() > 1048576) {
            throw new IllegalStateException("too large");
         }

         responder.invoke(WebTabManager.sanitizePageInfo(new JSONObject(text), mode), null);
      } catch(Exception e) {
         String message;
         // The "too large" marker covers a null raw value as well as raw text over 3145728
         // characters or inner text over 1048576; non-string values and malformed JSON get the
         // other message.
         if(Intrinsics.areEqual(e.getMessage(), "too large")) {
            message = "페이지 내용이 너무 큼";
         } else {
            message = "페이지 내용을 읽지 못함";
         }

         responder.invoke(null, message);
      }
   }
}
