/*
 * Handles the result of the login-field script. The first of this callback and FillTimeoutTask to
 * run sets the shared guard, and this side also removes the pending timeout. A "true" result on a
 * site that canFill accepts leads to a fill: at once if pendingFills still holds an entry for the
 * account, otherwise after the user confirms in a dialog handled by ConfirmCallback. A dialog
 * failure answers with an error; every other outcome answers {"filled":0}.
 */
package app.webbridge;

import android.os.SystemClock;
import android.webkit.ValueCallback;

import predicates.ExpiredEntryPredicate;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class LoginFillCallback implements ValueCallback {
    public final Ref.BooleanRef guard;
    public final WebSession tab;
    public final WebTabManager browser;
    public final String siteKey;
    public final Credential credential;
    public final String accountKey;
    public final FillTimeoutTask timeoutTask;
    public final ResponseCallback callback;
    public LoginFillCallback(Ref.BooleanRef guard, WebTabManager browser, FillTimeoutTask timeoutTask, ResponseCallback callback, String accountKey, Credential credential, WebSession tab, String siteKey) {
        this.guard = guard;
        this.browser = browser;
        this.timeoutTask = timeoutTask;
        this.callback = callback;
        this.accountKey = accountKey;
        this.credential = credential;
        this.tab = tab;
        this.siteKey = siteKey;
    }

    @Override
    public final void onReceiveValue(Object result) {
        try {
            Ref.BooleanRef guard = this.guard;
            WebTabManager browser = this.browser;
            FillTimeoutTask timeoutTask = this.timeoutTask;
            ResponseCallback callback = this.callback;
            String accountKey = this.accountKey;

            Credential credential = this.credential;
            WebSession tab = this.tab;
            String siteKey = this.siteKey;

            // evaluateJavascript delivers the script's result JSON-encoded, so only a boolean true
            // equals "true"; a string result would arrive with its quotes.
            String res = (String) result;
            if (!guard.element) {
                guard.element = true;
                // Removing the timeout keeps it from running later, and the guard already set
                // would stop it even if it did.
                browser.handler.removeCallbacks(timeoutTask);

                if (Objects.equals(res, "true") && WebTabManager.canFill(browser, tab, siteKey)) {
                    long now = SystemClock.elapsedRealtime();

                    // 현재 시각을 기준으로 pendingFills 항목을 걸러낸다.
                    Set entries = browser.pendingFills.entrySet();
                    // Entries the predicate matches for the current elapsedRealtime are removed
                    // before the lookup, so only surviving entries can skip the dialog;
                    // elapsedRealtime does not jump when the wall clock is changed.
                    ExpiredEntryPredicate expired = new ExpiredEntryPredicate(2, now);
                    CollectionsKt.removeAll(entries, expired);

                    // 최근 항목이 남아 있으면 확인 없이 바로 채운다.
                    if (browser.pendingFills.containsKey(accountKey)) {
                        WebTabManager.fill(callback, browser, accountKey, siteKey, tab, "recent");
                        return;
                    }

                    // 그 외에는 사용자 확인을 받은 뒤 채운다.
                    String username = credential.username.length() == 0 ? "(아이디 없음)" : credential.username;
                    String usernameShort = StringsKt.take(username, 100);
                    try {
                        StringBuilder message = new StringBuilder();
                        message.append(tab.pageHost);
                        message.append("\n");
                        message.append(usernameShort);
                        message.append("\n\n" +
                                "맡기기가 이 사이트의 로그인 칸에 저장된 로그인을 채웁니다." +
                                " 비밀번호는 AI 에 보내지 않습니다. " +
                                "인증번호 · 결제는 직접 하세요.");

                        ConfirmCallback confirmCallback = new ConfirmCallback(callback, browser, accountKey, siteKey, tab);
                        browser.activity.showConfirmDialog("맡기기 로그인 채우기", message.toString(), "채우기", confirmCallback);
                        return;
                    } catch (BridgeException bridgeException) {
                        String bridgeMessage = bridgeException.getMessage();
                        if (bridgeMessage == null) {
                            bridgeMessage = "확인 창을 열 수 없음";
                        }
                        callback.invoke(null, bridgeMessage);
                        return;
                    }
                }

                JSONObject response = new JSONObject().put("filled", 0);
                callback.invoke(response, null);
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
