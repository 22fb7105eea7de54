/*
 * Each run checks a shared done flag first. It then either fails the request, when the tab is gone
 * or past its deadline, or evaluates a snippet that reads and clears one window variable and
 * passes this same task on to the result callback. Kind 0 reads __egisLaunchOut with a 30 s limit,
 * kind 1 reads __egisPlanOut with a 50 s limit through ScriptResultCallback, kind 2 reads
 * __egisViewOut with an 8 s limit, and other kinds read __egisYtOut with a 25 s limit. startedAt
 * is fixed per instance, so when the same task is reposted, the deadline still counts from the
 * first attempt.
 */
package app.webbridge;

import android.os.SystemClock;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

// Polls a tab for the result its injected script leaves on window, giving up after a per-kind timeout.
public final class PollTask implements Runnable {
   public final int kind;
   public final Ref.BooleanRef done;
   public final WebTabManager manager;
   public final WebSession session;
   public final long startedAt;
   public final Function1 callback;

   public PollTask(Ref.BooleanRef done, WebTabManager manager, WebSession session, long startedAt, Function1 callback, int kind) {
      this.kind = kind;
      this.done = done;
      this.manager = manager;
      this.session = session;
      this.startedAt = startedAt;
      this.callback = callback;
   }

   @Override
   public final void run() {
      try {
         switch(kind) {
            case 0: {
               ResultCallback callback = (ResultCallback)this.callback;
               Ref.BooleanRef done = this.done;
               // Checking done first turns a run that was posted before another path finished the
               // request into a no-op.
               if(!done.element) {
                  WebTabManager manager = this.manager;
                  LinkedHashMap tabs = manager.tabs;
                  WebSession session = this.session;
                  // Kinds 0 and 2 also require session.ready; kinds 1 and 3 only check that the
                  // tab is still registered as this object.
                  if(tabs.get(session.sessionId) == session && session.ready) {
                     // Example: with startedAt 1000 and now 31001, 30001 > 30000 and the request
                     // times out; at exactly 30000 ms elapsed it polls once more.
                     if(SystemClock.uptimeMillis() - startedAt > 30000L) {
                        JSONObject result = (new JSONObject()).put("ok", false).put("error", "시간 초과");
                        if(!done.element) {
                           done.element = true;
                           callback.invoke(result);
                        }
                     } else {
                        // The snippet clears the variable before returning it, so the same value
                        // is never delivered twice, and cuts it to 4096 characters.
                        // ParsedResultCallback kind 1 receives this task so it can poll again.
                        session.webView.evaluateJavascript("(function(){var v=window.__egisLaunchOut;if(typeof v==='string'){window.__egisLaunchOut=undefined;return v.length>4096?v.slice(0,4096):v;}return null;})()", new ParsedResultCallback(done, manager, this, callback, 1));
                     }
                  } else {
                     JSONObject result = (new JSONObject()).put("ok", false).put("error", "실행 오류");
                     if(!done.element) {
                        done.element = true;
                        callback.invoke(result);
                     }
                  }
               }
               return;
            }
            case 1: {
               ResultCallback callback = (ResultCallback)this.callback;
               Ref.BooleanRef done = this.done;
               if(!done.element) {
                  WebTabManager manager = this.manager;
                  LinkedHashMap tabs = manager.tabs;
                  WebSession session = this.session;
                  if(tabs.get(session.sessionId) != session) {
                     JSONObject result = (new JSONObject()).put("ok", false).put("error", "탭 없음");
                     if(!done.element) {
                        done.element = true;
                        // Kind 1 resets drawingPlan on each failure path, as ScriptResultCallback
                        // does when it delivers, so the session does not stay marked as drawing.
                        session.drawingPlan = false;
                        callback.invoke(result);
                     }
                  } else if(SystemClock.uptimeMillis() - startedAt > 50000L) {
                     JSONObject result = (new JSONObject()).put("ok", false).put("error", "지도 그리기 시간 초과");
                     if(!done.element) {
                        done.element = true;
                        session.drawingPlan = false;
                        callback.invoke(result);
                     }
                  } else {
                     // Unlike kind 0 the value is not truncated here; ScriptResultCallback treats
                     // raw text over 65536 characters as not ready and polls again.
                     session.webView.evaluateJavascript("(function(){var v=window.__egisPlanOut;if(typeof v==='string'){window.__egisPlanOut=undefined;return v;}return null;})()", new ScriptResultCallback(done, manager, this, session, callback));
                  }
               }
               return;
            }
            case 2: {
               ResultCallback callback = (ResultCallback)this.callback;
               Ref.BooleanRef done = this.done;
               if(!done.element) {
                  WebTabManager manager = this.manager;
                  LinkedHashMap tabs = manager.tabs;
                  WebSession session = this.session;
                  if(tabs.get(session.sessionId) == session && session.ready) {
                     if(SystemClock.uptimeMillis() - startedAt > 8000L) {
                        // Kind 2 fails with a bare ok:false and no error text, and it completes
                        // through WebTabManager.completeOnce instead of setting done inline.
                        JSONObject result = (new JSONObject()).put("ok", false);
                        WebTabManager.completeOnce(done, callback, result);
                     } else {
                        session.webView.evaluateJavascript("(function(){var v=window.__egisViewOut;if(typeof v==='string'){window.__egisViewOut=undefined;return v;}return null;})()", new ParsedResultCallback(done, manager, this, callback, 2));
                     }
                  } else {
                     JSONObject result = (new JSONObject()).put("ok", false);
                     WebTabManager.completeOnce(done, callback, result);
                  }
               }
               return;
            }
            default: {
               ResultCallback callback = (ResultCallback)this.callback;
               Ref.BooleanRef done = this.done;
               if(!done.element) {
                  WebTabManager manager = this.manager;
                  LinkedHashMap tabs = manager.tabs;
                  WebSession session = this.session;
                  if(tabs.get(session.sessionId) != session) {
                     JSONObject result = (new JSONObject()).put("ok", false).put("error", "탭 없음");
                     if(!done.element) {
                        done.element = true;
                        callback.invoke(result);
                     }
                  } else if(SystemClock.uptimeMillis() - startedAt > 25000L) {
                     JSONObject result = (new JSONObject()).put("ok", false).put("error", "시간 초과");
                     if(!done.element) {
                        done.element = true;
                        callback.invoke(result);
                     }
                  } else {
                     // Kind 3 makes the same checks as kind 1 with a 25 s limit but leaves
                     // drawingPlan alone.
                     session.webView.evaluateJavascript("(function(){var v=window.__egisYtOut;if(typeof v==='string'){window.__egisYtOut=undefined;return v;}return null;})()", new ParsedResultCallback(done, manager, this, callback, 3));
                  }
               }
               return;
            }
         }
      } catch(Throwable thrown) {
         // Any Throwable, checked ones included, leaves run() unchanged instead of being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The unchecked cast to T lets a checked Throwable pass through without a throws clause; the
    * RuntimeException return type only lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
