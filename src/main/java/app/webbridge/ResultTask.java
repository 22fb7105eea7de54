/*
 * Carries one step of a request through MainActivity, and mode sets what payload means. Mode 0
 * runs a Function0 payload, wraps its value or failure as a Kotlin Result and posts a new mode-1
 * task to the main handler. Mode 1 turns that Result into a result reply or an error reply. Mode 2
 * replies with a JSONObject payload, and any other mode replies with the message of an Exception
 * payload.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

// mode에 따라 작업을 실행하거나, 결과 또는 오류를 MainActivity 요청에 응답으로 전달하는 Runnable
public final class ResultTask implements Runnable {
    public final Object payload; public final MainActivity activity; public final long requestId; public final int mode;
    public ResultTask(MainActivity activity, long requestId, Object payload, int mode) {
        this.mode = mode; this.activity = activity; this.requestId = requestId; this.payload = payload;
    }
    /**
     * Sets the same fields as the first constructor with payload first; the parameter order only
     * tells the two overloads apart.
     */
    public ResultTask(Object payload, MainActivity activity, long requestId, int mode) {
        this.mode = mode; this.payload = payload; this.activity = activity; this.requestId = requestId;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                runTask();
                return;
            }
            case 1: {
                deliverOutcome();
                return;
            }
            case 2: {
                deliverJson();
                return;
            }
            default: {
                deliverError();
                return;
            }
        }
    }

    private void deliverOutcome() {
        Object res = payload;
        // 실패로 끝난 결과이면 그 예외, 성공이면 null
        Throwable error = res instanceof Result.Failure ? ((Result.Failure) res).exception : null;
        if (error == null) {
            activity.replyResult(requestId, (JSONObject) res);
        } else {
            String msg = error.getMessage();
            // A failure whose exception has no message falls back to a generic failure text.
            activity.replyError(requestId, (msg != null) ? msg : "실패");
        }
    }

    private void deliverJson() {
        JSONObject val = (JSONObject) payload;
        activity.replyResult(requestId, val);
    }

    private void deliverError() {
        Exception e = (Exception) payload;
        String msg = e.getMessage();
        activity.replyError(requestId, (msg != null) ? msg : "받지 못함");
    }

    private void runTask() {
        Function0 task = (Function0) payload;
        Object result;
        try {
            // invoke()는 BridgeException을 선언하지 않으므로 아래 catch를 허용하기 위한 구문
            if (false) {
                throw (BridgeException) null;
            }
            result = task.invoke();
        } catch (BridgeException ea) {
            result = ResultKt.createFailure(ea);
        } catch (Exception e1) {
            String nm = e1.getClass().getSimpleName();
            result = ResultKt.createFailure(new Exception("처리 실패: " + nm));
        }
        MainActivity act = activity;
        // The task runs on whichever thread calls this method, and the outcome is posted back. The
        // (byte) 1 widens to mode 1, so the posted task delivers the reply on the main handler's
        // thread.
        act.mainHandler.post(new ResultTask(result, act, requestId, (byte) 1));
    }

}
