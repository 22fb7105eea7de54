/*
 * Handles two kinds of event for an OAuthLoginManager, chosen by mode. Mode 0 checks a redirect's
 * query map against the manager's state. It then starts the code exchange on the manager's
 * executor or ends the login with the provider's error, and returns whether the redirect was
 * consumed. Any other mode reacts to a login dialog closing: it forgets that dialog and reports a
 * cancellation if a caller is still waiting.
 */
package app.webbridge;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import login.LoginExchangeTask;

/** OAuthLoginManager 콜백. mode 로 분기.
 *  0: 리디렉트 쿼리(state·code·error) 처리
 *  그 외: 로그인 창이 닫혔을 때 정리 */
public final class LoginCallbackHandler implements Function1<Object, Object> {

    public final int mode;
    public final OAuthLoginManager owner;

    public LoginCallbackHandler(OAuthLoginManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object param) {
        switch (this.mode) {
            case 0: {
                Map<String, String> query = (Map<String, String>) param;
                Intrinsics.checkNotNullParameter(query, "q");
                OAuthLoginManager vd = owner;
                boolean handled;
                // A redirect is accepted only when a state has been set, the query's state equals
                // it exactly, and no exchange is already running; otherwise false is returned.
                if (vd.state.length() != 0 && Intrinsics.areEqual(query.get("state"), vd.state) && !vd.signingIn) {
                    String code = query.get("code");
                    handled = true;
                    // A code must be 1 to 4096 characters long. signingIn is set before the
                    // exchange is queued, so a repeated redirect with the same state fails the
                    // check above.
                    if (code != null && code.length() != 0 && code.length() <= 4096) {
                        vd.signingIn = true;
                        String verifier = vd.codeVerifier;
                        int attempt = vd.loginAttempt;
                        vd.executor.execute(new LoginExchangeTask(vd, code, verifier, attempt));
                    } else {
                        String error = query.get("error");
                        // A provider error still counts as handled; its text is cut to 80
                        // characters in the message passed to finishLogin.
                        if (error != null) {
                            vd.finishLogin("로그인 거부: ".concat(StringsKt.take(error, 80)), null);
                        } else {
                            // A matching state with neither a usable code nor an error is left
                            // unhandled.
                            handled = false;
                        }
                    }
                } else {
                    handled = false;
                }
                return handled;
            }
            default: {
                LoginWebDialog dialog = (LoginWebDialog) param;
                Intrinsics.checkNotNullParameter(dialog, "p");
                OAuthLoginManager vd2 = owner;
                // Only the dialog currently tracked is cleared, so a stale dialog closing later
                // changes nothing.
                if (vd2.authDialog == dialog) {
                    vd2.authDialog = null;
                    // Closing the dialog after a code was submitted does not cancel, because
                    // signingIn is then true.
                    if (vd2.pendingCallback != null && !vd2.signingIn) {
                        vd2.finishLogin("로그인 취소", null);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
