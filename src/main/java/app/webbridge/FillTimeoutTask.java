/*
 * Answers a fill request at most once. It shares a BooleanRef guard with LoginFillCallback, so
 * whichever of the two runs first sets the guard and answers, and the other then does nothing.
 */
package app.webbridge;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

// 채우기 응답이 아직 나가지 않았으면 한 번만 응답한다.
public final class FillTimeoutTask implements Runnable {
    /**
     * Mode 0 answers with {"filled":0} as a success; any other mode answers with a timeout error
     * and no result.
     */
    public final int mode;
    public final Ref.BooleanRef guard;
    public final ResponseCallback callback;
    public FillTimeoutTask(Ref.BooleanRef guard, ResponseCallback callback, int mode) {
        this.mode = mode;
        this.guard = guard;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0: {
                    Ref.BooleanRef booleanRef = this.guard;
                    ResponseCallback responseCallback = this.callback;
                    // The guard is read and set without a lock, so both sides must run on one
                    // thread for the once-only rule to hold.
                    if (!booleanRef.element) {
                        booleanRef.element = true;
                        JSONObject result = new JSONObject().put("filled", 0);
                        responseCallback.invoke(result, null);
                    }
                    break;
                }
                default: {
                    Ref.BooleanRef booleanRef = this.guard;
                    ResponseCallback responseCallback = this.callback;
                    if (!booleanRef.element) {
                        booleanRef.element = true;
                        responseCallback.invoke(null, "채우기 시간 초과");
                    }
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // 검사 예외를 감싸지 않고 그대로 다시 던진다.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
