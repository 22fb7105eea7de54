/*
 * Builds a login dialog around its own WebView and sets up that WebView with restricted settings,
 * its clients and a cookie policy. Under a toolbar with a title and close button, the WebView
 * fills the rest of a vertical layout. close stops loading and dismisses the dialog, and release
 * tears the WebView down, flushes cookies and notifies onFailure. The two share the closing flag:
 * once release sets it, both return at once, so teardown and the failure callback run at most
 * once.
 */
package app.webbridge;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Login WebView shown in a dialog with its own toolbar and close button.
 */
public final class LoginWebDialog {
    public final OAuthLoginManager host;
    public final Dialog dialog;
    public final LoginCallbackHandler onSuccess;
    public final LoginCallbackHandler onFailure;
    public final WebView webView;
    /**
     * Set only in release. After that, close and release both return early.
     */
    public boolean closing;

    /**
     * Builds the dialog around a new WebView. The start URL is not loaded here.
     */
    public LoginWebDialog(OAuthLoginManager host, String startUrl,
                                    LoginCallbackHandler onSuccess, LoginCallbackHandler onFailure) {
        super();
        this.host = host;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;

        // The WebView and the dialog are both built on the host's activity context.
        Context a = this.host.activity;
        this.webView = new WebView(a);
        this.dialog = new android.app.Dialog(a, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        android.webkit.WebSettings ws = this.webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // no http content on https pages
        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setGeolocationEnabled(false);
        // Text zoom is fixed at 100 percent, so the system font scale does not enlarge the page.
        ws.setTextZoom(100);

        // The system default user agent plus the app's token.
        String defaultUa = WebSettings.getDefaultUserAgent(a);
        // The default agent is kept in full and the app token is appended after a space.
        ws.setUserAgentString(defaultUa + " EGISBrowser/0.1");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // CookieManager is process-wide, so accepting cookies applies to every WebView. Only the
        // third-party refusal is specific to this one.
        cm.setAcceptThirdPartyCookies(this.webView, false);

        this.webView.setWebViewClient(new AppWebViewClient(0, this));
        this.webView.setWebChromeClient(new BrowserChromeClient(0));
        this.webView.setDownloadListener(new IgnoredDownloadListener(0));

        // ── Toolbar ────────────────────────────────────────────────────
        int dp8 = (int)(8 * a.getResources().getDisplayMetrics().density);
        LinearLayout toolbar = new LinearLayout(a);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp8 * 2, dp8, dp8, dp8);
        TextView title = new TextView(a);
        title.setText("디지털어스 로그인");
        title.setTextSize(16);
        title.setTextColor(0xFF1F2328);
        // Width 0 with weight 1 lets the title take all the space the close button leaves, which
        // pushes the button to the right edge. -2 is WRAP_CONTENT.
        toolbar.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
        Button closeBtn = new Button(a, null, android.R.attr.borderlessButtonStyle);
        closeBtn.setText("닫기");
        closeBtn.setAllCaps(false);
        closeBtn.setOnClickListener(new CancelClickListener(this));
        toolbar.addView(closeBtn);

        // ── Root ──────────────────────────────────────────────────────
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        // -1 is MATCH_PARENT. Height 0 with weight 1 lets the WebView fill all the height below
        // the toolbar.
        root.addView(this.webView, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        this.dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(root);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setOnDismissListener(new DismissListener(this));
        // The back-key listener is attached only below API 33. Newer versions get no key listener
        // here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            this.dialog.setOnKeyListener(new BackKeyListener(this));
        }
    }

    /** Stops loading and dismisses the dialog; if dismissing fails, releases directly. */
    public final void close() {
        // close never sets closing itself. If dismiss throws, it falls back to release so that
        // teardown still happens.
        if (this.closing) return;
        // Each step has its own try, so a failing stopLoading does not stop the dismiss attempt.
        try { this.webView.stopLoading(); } catch (Exception ignored) {}
        try { this.dialog.dismiss(); } catch (Exception e) { this.release(); }
    }

    /**
     * Tears down the WebView once, flushes cookies and then notifies {@link #onFailure}.
     */
    public final void release() {
        final LoginWebDialog self = this;
        if (this.closing) return;
        // Set before teardown, so a close or release re-entered during destroy or the callback
        // returns at once.
        this.closing = true;
        try {
            // Plain clients replace the app's own before destroy, so late page events no longer
            // reach AppWebViewClient or BrowserChromeClient.
            self.webView.setWebViewClient(new android.webkit.WebViewClient());
            self.webView.setWebChromeClient(null);
            android.view.ViewParent parent = self.webView.getParent();
            // The WebView leaves its parent before destroy, since destroy expects a view detached
            // from the window.
            if (parent instanceof android.view.ViewGroup) ((android.view.ViewGroup)parent).removeView(self.webView);
            self.webView.destroy();
        } catch (Exception ignored) {}
        // Reached even when teardown threw, because those errors are swallowed. Cookies from the
        // login are persisted before the callback runs.
        CookieManager.getInstance().flush();
        // onFailure is called on every release, whatever closed the dialog. This class never calls
        // onSuccess.
        this.onFailure.invoke(this);
    }
}
