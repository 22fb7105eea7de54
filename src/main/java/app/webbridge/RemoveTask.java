/*
 * Runnable bound to a tab manager and a web view client's target session: op 0 disposes that
 * session, and any other op emits its state.
 */
package app.webbridge;

public final class RemoveTask implements Runnable {
    public final int op;

    public final WebTabManager owner;
    public final BrowserWebViewClient holder;

    public RemoveTask(
        WebTabManager owner, BrowserWebViewClient holder, int op) {
        this.op = op;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (op) {
            case 0: {
                WebTabManager o = owner;
                BrowserWebViewClient h = holder;
                WebSession t = (WebSession) h.target;
                // The identity check skips disposal when the session id now maps to a different
                // session or to nothing.
                if (o.tabs.get(t.sessionId) == t) o.disposeTab(t, true);
                break;
            }
            default: {
                WebTabManager o = owner;
                BrowserWebViewClient h = holder;
                o.emitTabState((WebSession) h.target);
            }
        }
    }
}
