/*
 * Receives the user's answer to a fill prompt and, if it is yes, injects a saved credential into
 * the tab. The ResponseCallback gets a Korean error string when the answer is no, when the tab is
 * not the active live one, or when the page URL is empty or its origin does not match the
 * credential. Otherwise it runs WebTabManager.FILL_SCRIPT with the quoted username, password and
 * URL, and hands the reply to a ParsedResultCallback plus a 5-second TaskRunnable that share one
 * BooleanRef.
 */
package app.webbridge;

import android.webkit.WebView;

import app.service.TaskRunnable;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class FillConfirmHandler implements Function1 {
   public final ResponseCallback responder;
   public final WebSession session;
   public final WebTabManager manager;
   public final Credential credential;

   public FillConfirmHandler(ResponseCallback responder, WebSession session, WebTabManager manager, Credential credential) {
      this.responder = responder;
      this.session = session;
      this.manager = manager;
      this.credential = credential;
   }

   @Override
   public final Object invoke(Object confirmed) {
      ResponseCallback responder = this.responder;
      WebSession session = this.session;
      WebTabManager manager = this.manager;
      Credential credential = this.credential;
      if(!(Boolean)confirmed) {
         responder.invoke(null, "취소됨");
      } else {
         String url = session.pageUrl;
         // The tab must still be registered under its id as this same object, must be the active
         // tab and must not be closing.
         if(manager.tabs.get(session.sessionId) == session && Intrinsics.areEqual(session.sessionId, manager.activeTabId) && !session.closing) {
            if(url.length() != 0) {
               if(CredentialVault.sameOrigin(credential.origin, url)) {
                  Ref.BooleanRef done = new Ref.BooleanRef();
                  TaskRunnable timeout = new TaskRunnable(19, done, responder);
                  // The timeout is posted with the same done flag and responder that the
                  // ParsedResultCallback receives below.
                  manager.handler.postDelayed(timeout, 5000L);
                  WebView view = session.webView;
                  StringBuilder script = new StringBuilder();
                  // The script is built as (FILL_SCRIPT)(username, password, url), so FILL_SCRIPT
                  // must be a function expression taking those three arguments in that order.
                  script.append("(");
                  script.append(WebTabManager.FILL_SCRIPT);
                  script.append(")(");
                  // Each value goes through JSONObject.quote instead of being concatenated raw into
                  // the script.
                  script.append(JSONObject.quote(credential.username));
                  script.append(", ");
                  script.append(JSONObject.quote(credential.password));
                  script.append(", ");
                  script.append(JSONObject.quote(url));
                  script.append(")");
                  view.evaluateJavascript(script.toString(), new ParsedResultCallback(done, manager, timeout, responder, 0));
               } else {
                  responder.invoke(null, "주소가 다른 사이트");
               }
            } else {
               responder.invoke(null, "주소가 다른 사이트");
            }
         } else {
            responder.invoke(null, "활성 탭에서만 채우기");
         }
      }

      return Unit.INSTANCE;
   }
}
