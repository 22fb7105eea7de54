/*
 * Adapts a two-argument callback of (JSONObject result, String error) into a reply to one
 * MainActivity request. Every mode except 3 replies directly on the calling thread. A non-null
 * result is sent as the result; otherwise the error text is sent, or a fallback message that
 * depends on mode when the error is also null. Mode 3 instead posts a ResultDelivery with both
 * values to the activity's main handler. The callback always returns Unit.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// (결과, 오류 메시지)를 받아 요청에 성공 또는 오류로 응답하는 콜백
public final class ResponseCallback implements Function2 {
    public final int mode;
    public final MainActivity activity;
    public final long requestId;
    public ResponseCallback(MainActivity activity, long requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
    }
    @Override
    public final Object invoke(Object jsonUnknown, Object errUnknown) {
        // The casts throw ClassCastException if the caller passes other types; null passes through
        // both of them.
        JSONObject result = (JSONObject) jsonUnknown;
        String err = (String) errUnknown;
        switch (this.mode) {
            case 0: {
                // A non-null result wins even when an error string is also given.
                if (result != null) {
                    this.activity.replyResult(this.requestId, result);
                } else {
                    String msg = err;
                    if (msg == null) {
                        // Mode 0 falls back to a screen-capture failure message. Modes 1, 2, 6 and
                        // 7 and the default use a generic failure text, mode 4 a login failure
                        // text and mode 5 a refresh failure text.
                        msg = "화면을 찍지 못함";
                    }
                    this.activity.replyError(this.requestId, msg);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                if (result != null) {
                    this.activity.replyResult(this.requestId, result);
                } else {
                    String msg = err;
                    if (msg == null) {
                        msg = "실패";
                    }
                    this.activity.replyError(this.requestId, msg);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                if (result != null) {
                    this.activity.replyResult(this.requestId, result);
                } else {
                    String msg = err;
                    if (msg == null) {
                        msg = "실패";
                    }
                    this.activity.replyError(this.requestId, msg);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                // Only mode 3 moves the reply off the calling thread. It defers the reply to the
                // main handler and passes result and error unchanged, so ResultDelivery chooses
                // between them.
                this.activity.mainHandler.post(new ResultDelivery(result, this.activity, this.requestId, err));
                return Unit.INSTANCE;
            }
            case 4: {
                if (result != null) {
                    this.activity.replyResult(this.requestId, result);
                } else {
                    String msg = err;
                    if (msg == null) {
                        msg = "로그인 실패";
                    }
                    this.activity.replyError(this.requestId, msg);
                }
                return Unit.INSTANCE;
            }
            case 5: {
                if (result != null) {
                    this.activity.replyResult(this.requestId, result);
                } else {
                    String msg = err;
                    if (msg == null) {
                        msg = "갱신 실패";
                    }
                    this.activity.replyError(this.requestId, msg);
                }
                return Unit.INSTANCE;
            }
            case 6: {
                if (result != null) {
                    this.activity.replyResult(this.requestId, result);
                } else {
                    String msg = err;
                    if (msg == null) {
                        msg = "실패";
                    }
                    this.activity.replyError(this.requestId, msg);
                }
                return Unit.INSTANCE;
            }
            case 7: {
                if (result != null) {
                    this.activity.replyResult(this.requestId, result);
                } else {
                    String msg = err;
                    if (msg == null) {
                        msg = "실패";
                    }
                    this.activity.replyError(this.requestId, msg);
                }
                return Unit.INSTANCE;
            }
            default: {
                if (result != null) {
                    this.activity.replyResult(this.requestId, result);
                } else {
                    String msg = err;
                    if (msg == null) {
                        msg = "실패";
                    }
                    this.activity.replyError(this.requestId, msg);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
