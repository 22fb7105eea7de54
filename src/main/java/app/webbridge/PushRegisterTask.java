/*
 * Runs one of three follow-ups for a MainActivity request, chosen by mode, and the token field
 * carries a different value in each. Mode 0 finishes push registration: a null token becomes an
 * error reply, otherwise the registered flag is saved and a token payload is sent as the reply.
 * Mode 1, set by the three-argument constructor, fetches the token field's value as Base64 and
 * hands the outcome to a ResultTask on the UI thread. Any other mode treats the field as an error
 * message and replies ok when it is null.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

// mode에 따라 푸시 등록 결과 전달, 파일 받기 실행, 완료/오류 응답을 처리하는 Runnable
public final class PushRegisterTask implements Runnable {
    public final int mode;
    public final String token;
    public final MainActivity activity;
    public final long requestId;
    public PushRegisterTask(int mode, long requestId, MainActivity a, String token) {
        this.mode = mode; this.token = token; this.activity = a; this.requestId = requestId;
    }
    /**
     * This constructor always sets mode 1.
     */
    public PushRegisterTask(MainActivity a, String token, long requestId) {
        this.mode = 1; this.activity = a; this.token = token; this.requestId = requestId;
    }
    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                MainActivity a = activity;
                long requestId = this.requestId;
                String token = this.token;
                if (token == null) {
                    a.replyError(requestId, "푸시 토큰 받기 실패");
                } else {
                    // apply() writes the flag asynchronously, so the reply below does not wait for
                    // the disk write.
                    a.getApplicationContext().getSharedPreferences("egis.push", 0)
                            .edit()
                            .putBoolean("registered", true)
                            .apply();
                    a.replyResult(requestId, PushManager.buildTokenPayload(a, token));
                }
                return;
            }
            case 1: {
                MainActivity a = activity;
                long requestId = this.requestId;
                String token = this.token;

                try {
                    // getValue() creates the downloader on first use; the getClass() call that
                    // follows throws NullPointerException if it is null.
                    FileDownloader fileDownloader = (FileDownloader) a.lazyFileDownloader.getValue();
                    fileDownloader.getClass();
                    // The fetch runs on whichever thread runs this task; only the reply is moved
                    // to the UI thread.
                    JSONObject res = FileDownloader.fetchAsBase64(token);
                    // ResultTask mode 2 replies with the JSON, and mode 3 replies with the
                    // exception's message or a fallback text.
                    Runnable r = new ResultTask(a, requestId, res, 2);
                    a.runOnUiThread(r);
                } catch (Exception e) {
                    Runnable r = new ResultTask(a, requestId, e, 3);
                    a.runOnUiThread(r);
                }
                return;
            }
            default: {
                MainActivity a = activity;
                long requestId = this.requestId;
                String msg = this.token;
                if (msg == null) {
                    MainActivity.replyOk(a, requestId);
                } else {
                    a.replyError(requestId, msg);
                }
            }
        }
    }
}
