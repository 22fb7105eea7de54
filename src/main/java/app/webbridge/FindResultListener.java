/*
 * Delivers the final result of a WebView find-in-page search. Only the call with done set acts: it
 * removes the session's pending reply task from the tab handler, then takes the pending callback
 * once. It clears that callback before invoking it, so a later result cannot answer the same
 * request twice.
 */
package app.webbridge;

import android.webkit.WebView;

import org.json.JSONObject;

import app.service.UiActionTask;
import kotlin.jvm.internal.Intrinsics;

/** 찾기 결과 리스너 — 최종 결과를 대기 중인 콜백에 넘긴다. */
public final class FindResultListener implements WebView.FindListener {

    public final WebSession state;
    public final WebTabManager tab;

    public FindResultListener(WebSession state, WebTabManager tab) {
        this.state = state;
        this.tab = tab;
    }

    @Override
    public final void onFindResultReceived(int activeIndex, int matchCount, boolean done) {
        try {
            int matches = matchCount;
            WebSession webSession = state;
            boolean boolParam = done;
            if (boolParam) {
                UiActionTask task = webSession.pendingReply;
                // Dequeuing this task keeps it from running after the real result has already been
                // delivered.
                if (task != null) tab.handler.removeCallbacks(task);
                ResultCallback callback = webSession.pendingCallback;
                if (callback != null) {
                    webSession.pendingCallback = null;
                    JSONObject jsonObject = new JSONObject()
                            .put("found", matches > 0)
                            .put("matches", matches)
                            .put("active", matches > 0 ? activeIndex + 1 : 0);
                    Intrinsics.checkNotNullExpressionValue(jsonObject, "put(...)");
                    callback.invoke(jsonObject);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
