package app.webbridge;

import android.webkit.WebView;

import app.service.TaskRunnable;
import app.util.JsStrings;
import auth.oauth.VaultStore;

/**
 * Runs after the user answers the fill prompt. Credentials are filled only into the active, open
 * tab whose URL matches the credential's origin.
 */
public final class FillConfirmHandler implements f4.l_2 {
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
   public final Object h(Object confirmed) {
      ResponseCallback responder = this.responder;
      WebSession session = this.session;
      WebTabManager manager = this.manager;
      Credential credential = this.credential;
      if(!(Boolean)confirmed) {
         responder.reply(null, "취소됨");
      } else {
         String url = session.url;
         // The tab must still be registered under its id, must be the active tab and must not be
         // closing.
         if(manager.tabs.get(session.id) == session && g4.g_2.a(session.id, manager.activeTabId) && !session.closing) {
            // An empty URL is rejected with the same message as an origin mismatch.
            if(url.length() != 0) {
               if(VaultStore.matchesOrigin(credential.origin, url)) {
                  g4.l_2 done = new g4.l_2();
                  TaskRunnable timeout = new TaskRunnable(19, done, responder);
                  // The 5 s timeout is posted before the script runs, and it shares done with the
                  // result callback.
                  manager.handler.postDelayed(timeout, 5000L);
                  WebView view = session.webView;
                  StringBuilder script = new StringBuilder();
                  script.append("(");
                  script.append(WebTabManager.FILL_SCRIPT);
                  script.append(")(");
                  // Each value goes through JsStrings.quote instead of being concatenated raw into
                  // the script.
                  script.append(JsStrings.quote(credential.username));
                  script.append(", ");
                  script.append(JsStrings.quote(credential.password));
                  script.append(", ");
                  script.append(JsStrings.quote(url));
                  script.append(")");
                  view.evaluateJavascript(script.toString(), new ParsedResultCallback(done, manager, timeout, responder, 0));
               } else {
                  responder.reply(null, "주소가 다른 사이트");
               }
            } else {
               responder.reply(null, "주소가 다른 사이트");
            }
         } else {
            responder.reply(null, "활성 탭에서만 채우기");
         }
      }

      return v3.h_2.a;
   }
}
