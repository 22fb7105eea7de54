/*
 * A ValueCallback that ignores the value it receives and calls MainActivity.replyOk with its
 * activity and requestId, so each delivered value sends an OK reply.
 */
package app.webbridge;

import android.webkit.ValueCallback;

import com.evrevik.browser.MainActivity;

/** Replies OK to the pending request once the value arrives. */
public final class ReplyOkCallback implements ValueCallback {
    public ReplyOkCallback(MainActivity activity, long requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    public final MainActivity activity;
    public final long requestId;

    @Override
    public final void onReceiveValue(Object value) {
        MainActivity.replyOk(this.activity, this.requestId);
    }
}
