/*
 * Receives a yes or no answer and either starts the secret save for the stored provider, key and
 * origin or replies with a cancellation error.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** 시크릿 저장 확인 결과 콜백 → 승인 시 저장 작업 실행, 거부 시 취소 응답. */
public final class SecretSaveConfirmCallback implements Function1 {
    public final MainActivity activity;
    public final long requestId;
    public final String provider;
    public final String apiKey;
    public final String keyOrigin;

    public SecretSaveConfirmCallback(
        MainActivity activity, long requestId, String provider, String apiKey, String keyOrigin) {
        this.activity = activity;
        this.requestId = requestId;
        this.provider = provider;
        this.apiKey = apiKey;
        this.keyOrigin = keyOrigin;
    }

    @Override
    public Object invoke(Object value) {
        boolean ok = (Boolean) value;
        // Both outcomes answer the same requestId, so the waiting request gets exactly one reply
        // from this callback.
        if (ok) activity.runAsync(requestId, new SecretSaveTask(activity, provider, apiKey, keyOrigin));
        else activity.replyError(requestId, "취소됨");
        return Unit.INSTANCE;
    }
}
