/*
 * Handles each value returned by the plan-output snippet that PollTask kind 1 evaluates. A missing
 * or unusable value reposts the poll after 500 ms. A string payload is parsed as JSON and reduced
 * to a fixed reply with ok, up to six numeric counts and a trimmed error. That reply is delivered
 * once through the shared done flag, and session.drawingPlan is cleared at the same time.
 */
package app.webbridge;

import android.webkit.ValueCallback;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class ScriptResultCallback implements ValueCallback {
   public final Ref.BooleanRef done;
   public final WebTabManager manager;
   public final PollTask poll;
   public final WebSession session;
   public final ResultCallback callback;

   public ScriptResultCallback(Ref.BooleanRef done, WebTabManager manager, PollTask poll, WebSession session, ResultCallback callback) {
      this.done = done;
      this.manager = manager;
      this.poll = poll;
      this.session = session;
      this.callback = callback;
   }

   @Override
   public final void onReceiveValue(Object value) {
      try {
         String raw = (String)value;
         Ref.BooleanRef done = this.done;
         // A value that arrives after a timeout or an earlier reply is ignored entirely, and the
         // poll is not reposted.
         if(!done.element) {
            String error = null;
            String payload;
            if(raw != null) {
               try {
                  // evaluateJavascript hands back the script result JSON-encoded, so a string
                  // result arrives quoted and JSONTokener unwraps it. A null value, a non-string
                  // value, raw text over 65536 characters and a parse error all count as not
                  // ready.
                  if(raw.length() <= 65536) {
                     Object parsed = new JSONTokener(raw).nextValue();
                     if(parsed instanceof String) {
                        payload = (String)parsed;
                     } else {
                        payload = null;
                     }
                  } else {
                     payload = null;
                  }
               } catch(Exception e) {
                  payload = null;
               }
            } else {
               payload = null;
            }

            if(payload == null) {
               // no result yet: poll again
               this.manager.handler.postDelayed(this.poll, 500L);
            } else {
               // The reply starts as ok:false, so a payload that is not a JSON object still
               // produces ok:false along with the fixed drawing-result error text.
               JSONObject result = (new JSONObject()).put("ok", false);
               parse: {
                  JSONObject parsed;
                  try {
                     parsed = new JSONObject(payload);
                  } catch(Exception e) {
                     result = result.put("error", "지도 그리기 결과 오류");
                     break parse;
                  }

                  // ok is true only when the payload's ok is exactly Boolean true; a string "true"
                  // or the number 1 gives false.
                  result.put("ok", Intrinsics.areEqual(parsed.opt("ok"), Boolean.TRUE));
                  String[] keys = {"pins", "legs", "bars", "ring", "shadow", "fx"};
                  // Only the six listed keys are copied, and only when they hold finite numbers:
                  // for example, {"pins":3,"legs":"x","extra":1} copies just pins:3.
                  for(int i = 0; i < 6; i++) {
                     String key = keys[i];
                     Object count = parsed.opt(key);
                     if(count instanceof Number) {
                        Number number = (Number)count;
                        if(!Double.isNaN(number.doubleValue()) && !Double.isInfinite(number.doubleValue())) {
                           result.put(key, count);
                        }
                     }
                  }

                  Object errorValue = parsed.opt("error");
                  if(errorValue instanceof String) {
                     error = (String)errorValue;
                  }
                  if(error != null) {
                     // Error text coming from the page is cut to its first 120 characters.
                     result.put("error", StringsKt.take(error, 120));
                  }
               }

               // done is set before the callback runs, so a later value or timeout run sees the
               // request as finished.
               if(!done.element) {
                  done.element = true;
                  this.session.drawingPlan = false;
                  this.callback.invoke(result);
               }
            }
         }
      } catch(Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
