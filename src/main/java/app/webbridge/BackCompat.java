/*
 * Registers back-navigation callbacks on a dispatcher at priority 0, the platform's default
 * priority; the two overloads differ only in the callback type they accept.
 */
package app.webbridge;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** OnBackInvokedDispatcher 에 기본 우선순위(0)로 뒤로 가기 콜백을 등록하는 도우미. */
public abstract class BackCompat {

    public static void registerCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }

    /**
     * This overload takes the app's own BackInvokeCallback type and registers it in the same way.
     */
    public static void registerCallback(OnBackInvokedDispatcher dispatcher, BackInvokeCallback callback) {
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }
}
