/*
 * Web view client for a load tied to one expected value: it allows only one main-frame address,
 * cancels certificate errors, and on the first matching page finish injects the token script with
 * that value as its argument. Finish and error handling act only while the owner's pendingNonce
 * still equals expectedUrl, so events from a superseded load leave the current state alone.
 */
package app.webbridge;

import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;

import org.json.JSONObject;

public final class TokenWebViewClient extends WebViewClient {
    public final BooleanRef loaded;
    public final WebTabManager owner;
    public final String expectedUrl;

    public TokenWebViewClient(
        BooleanRef loaded, WebTabManager owner, String expectedUrl) {
        super();
        this.loaded = loaded;
        this.owner = owner;
        this.expectedUrl = expectedUrl;
    }

    /** 메인 프레임 이동은 JWKS 주소를 제외하고 모두 막는다. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe and resource loads are not intercepted; only main-frame navigation is filtered,
        // by exact string match.
        if (!request.isForMainFrame()) return false;
        return !request.getUrl().toString().equals("https://map.portal.example/api/common/app-token/jwks.json");
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        owner.destroy();
        // Returning true tells the WebView the renderer loss was handled, so the app process is
        // not killed.
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
        if (Intrinsics.areEqual(owner.pendingNonce, expectedUrl)) owner.resetPending(null);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) return;
        // 현재 대기 중인 로드에 속한 실패일 때만 초기화 (다른 로드의 상태는 건드리지 않음)
        if (Intrinsics.areEqual(owner.pendingNonce, this.expectedUrl))
            owner.resetPending(null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (loaded.element) return;
        String pendingUrl = owner.pendingNonce;
        String expected = this.expectedUrl;
        if (!Intrinsics.areEqual(pendingUrl, expected)) return;
        // The flag is set before the URL check, so a later finish for this load does nothing even
        // when this one resets the pending state.
        this.loaded.element = true;
        String currentUrl = view.getUrl();
        if (currentUrl == null) currentUrl = "";
        if (!currentUrl.startsWith("https://map.portal.example/")) {
            owner.resetPending(null);
            return;
        }
        String nonce = expected;
        // The script text is called as a function with the JSON-quoted value: the value abc
        // produces (script)("abc"); the result callback is null, so any return value is dropped.
        view.evaluateJavascript("(" + WebTabManager.tokenScript + ")(" + JSONObject.quote(nonce) + ")", null);
    }

}
