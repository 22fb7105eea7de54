/*
 * Ends a login with a timeout message, but only if its attempt number still equals the manager's
 * current one and a callback is still waiting. A timer left over from an earlier attempt therefore
 * does nothing.
 */
package app.webbridge;

/** 로그인 시간 초과 처리 — 같은 시도가 아직 대기 중이면 끝낸다. */
public final class LoginTimeoutTask implements Runnable {

    public final OAuthLoginManager owner;
    public final int attempt;

    public LoginTimeoutTask(OAuthLoginManager owner, int attempt) {
        this.owner = owner;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        int token = attempt;
        OAuthLoginManager vd = owner;
        if (vd.loginAttempt == token && vd.pendingCallback != null) {
            vd.finishLogin("로그인 시간이 지났습니다", null);
        }
    }
}
