/*
 * Completes one pending native request, identified by requestId, when an asynchronous operation
 * reports back through this Kotlin Function1. For kinds 1 to 7 and any unlisted kind, the value
 * must be a non-null JSONObject, which goes straight to MainActivity.replyResult. Kinds 0 and 8
 * instead take a String and post a PushRegisterTask to mainHandler, in mode 0 and mode 2
 * respectively.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;
    /**
     * Id of the bridge call this callback answers, passed unchanged to replyResult or
     * PushRegisterTask.
     */
    public final long requestId;

    public ResultCallback(MainActivity activity, long requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                String token = (String) value;
                // The token is handed over on mainHandler instead of being used on the calling
                // thread.
                this.activity.mainHandler.post(new PushRegisterTask(0, this.requestId, this.activity, token));
                return Unit.INSTANCE;
            case 1:
                JSONObject overlayResult = (JSONObject) value;
                // A null value throws here from Kotlin's null check, so replyResult never receives
                // null.
                Intrinsics.checkNotNullParameter(overlayResult, "");
                this.activity.replyResult(this.requestId, overlayResult);
                return Unit.INSTANCE;
            case 2:
                JSONObject platformView = (JSONObject) value;
                Intrinsics.checkNotNullParameter(platformView, "");
                this.activity.replyResult(this.requestId, platformView);
                return Unit.INSTANCE;
            case 3:
                JSONObject launchResult = (JSONObject) value;
                Intrinsics.checkNotNullParameter(launchResult, "");
                this.activity.replyResult(this.requestId, launchResult);
                return Unit.INSTANCE;
            case 4:
                JSONObject transcript = (JSONObject) value;
                Intrinsics.checkNotNullParameter(transcript, "");
                this.activity.replyResult(this.requestId, transcript);
                return Unit.INSTANCE;
            case 5:
                JSONObject location = (JSONObject) value;
                Intrinsics.checkNotNullParameter(location, "");
                this.activity.replyResult(this.requestId, location);
                return Unit.INSTANCE;
            case 6:
                JSONObject photo = (JSONObject) value;
                Intrinsics.checkNotNullParameter(photo, "");
                this.activity.replyResult(this.requestId, photo);
                return Unit.INSTANCE;
            case 7:
                JSONObject idleResult = (JSONObject) value;
                Intrinsics.checkNotNullParameter(idleResult, "");
                this.activity.replyResult(this.requestId, idleResult);
                return Unit.INSTANCE;
            case 8:
                String error = (String) value;
                // The error String takes the same route as the token in kind 0, with
                // PushRegisterTask mode 2.
                this.activity.mainHandler.post(new PushRegisterTask(2, this.requestId, this.activity, error));
                return Unit.INSTANCE;
            // Any kind not listed above replies with the value in the same way as kinds 1 to 7.
            default:
                JSONObject findResult = (JSONObject) value;
                Intrinsics.checkNotNullParameter(findResult, "");
                this.activity.replyResult(this.requestId, findResult);
                return Unit.INSTANCE;
        }
    }
}
