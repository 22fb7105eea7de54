/*
 * Delayed action on one tab, chosen by kind. Kind 0 disposes the tab if it is still registered and
 * closing. Kind 1, the two-argument constructor's default, clears busy and re-emits the tab state.
 * Kind 2 disposes the tab if it is still registered, and other kinds dispose it unless keepAlive
 * is set. Each dispose path first checks that the tab map still maps the id to this same session,
 * so a stale task cannot close a replacement tab.
 */
package app.webbridge;

public final class TabTimeoutTask implements Runnable {
   public final int kind;
   public final WebSession session;
   public final WebTabManager manager;

   public TabTimeoutTask(WebSession session, WebTabManager manager) {
      this.kind = 1;
      this.session = session;
      this.manager = manager;
   }

   @Override
   public final void run() {
      switch(kind) {
         case 0: {
            WebTabManager manager = this.manager;
            WebSession session = this.session;
            if(manager.tabs.get(session.sessionId) == session && session.closing) {
               manager.disposeTab(session, true);
            }
            return;
         }
         case 1: {
            WebSession session = this.session;
            WebTabManager manager = this.manager;
            session.busy = false;
            manager.emitTabState(session);
            return;
         }
         case 2: {
            WebTabManager manager = this.manager;
            WebSession session = this.session;
            if(manager.tabs.get(session.sessionId) == session) {
               manager.disposeTab(session, true);
            }
            return;
         }
         default: {
            WebTabManager manager = this.manager;
            WebSession session = this.session;
            if(manager.tabs.get(session.sessionId) == session && !session.keepAlive) {
               manager.disposeTab(session, true);
            }
            return;
         }
      }
   }

   public TabTimeoutTask(WebTabManager manager, WebSession session, int kind) {
      this.kind = kind;
      this.manager = manager;
      this.session = session;
   }
}
