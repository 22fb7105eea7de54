/*
 * Hosts the app's web UI in one WebView loaded from the appassets origin and serves that page's
 * commands with native managers for tabs, downloads, permissions, push, location, photos,
 * credentials, keys and sign-in. handleCommand takes a request id, an op name and JSON params, and
 * checks the arguments. It then either answers at once through replyResult or replyError, or
 * passes the id to a callback or runAsync task that answers later. emit sends events that carry no
 * id. Every outgoing message goes through postToWeb, which moves to the main thread and writes to
 * bridgeChannel when it is set. onCreate builds the managers in dependency order and onDestroy
 * tears them down. Activity results and permission results are matched back to the manager that
 * asked, by request code.
 */
package com.evrevik.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.oauth.ChatGptAuthManager;

import app.service.PhotoTask;
import app.service.TaskRunnable;
import app.service.UiActionTask;

import bridge.PdfWriteCallback;

import app.webbridge.BackCompat;
import app.webbridge.BackInvokeCallback;
import app.webbridge.BackgroundTask;
import app.webbridge.BridgeException;
import app.webbridge.BridgeTask;
import app.webbridge.BrowserChromeClient;
import app.webbridge.BrowserWebViewClient;
import app.webbridge.SecretSaveConfirmCallback;
import app.webbridge.CredentialVault;
import app.webbridge.DialogChoiceListener;
import app.webbridge.DialogDismissListener;
import app.webbridge.DomainBlocker;
import app.webbridge.DownloadManager;
import app.webbridge.IgnoredDownloadListener;
import app.webbridge.DownloadTask;
import app.webbridge.FileDownloader;
import app.webbridge.FlushRunnable;
import app.webbridge.JsBridgeCall;
import app.webbridge.KitVault;
import app.webbridge.LocationFinder;
import app.webbridge.CleanupTask;
import app.webbridge.LoginWebDialog;
import app.webbridge.NamedThreadFactory;
import app.webbridge.NativeCallHandler;
import core.NoArgMethodRef;
import app.webbridge.OAuthLoginManager;
import app.webbridge.PdfPrinter;
import app.webbridge.PermissionManager;
import app.webbridge.PendingPermissionRequest;
import app.webbridge.PhotoPicker;
import app.webbridge.PushManager;
import app.webbridge.PushRegisterTask;
import app.webbridge.RequestHandle;
import app.webbridge.ResponseCallback;
import app.webbridge.ResultCallback;
import app.webbridge.ReplyOkCallback;
import app.webbridge.ResultTask;
import app.webbridge.SaveCallback;
import app.webbridge.StreamProxy;
import app.webbridge.UpdateEntryTask;
import app.webbridge.UrlUtils;
import app.webbridge.WebSession;
import app.webbridge.WebTabManager;
import app.webbridge.WorkTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import refs.OpenBrowserRef;

import app.storage.AssetSource;
import app.storage.TokenStore;

import tasks.ResumeTask;

import ui.WindowInsetsListener;

import app.common.util.JsonArgs;

import app.geo.LocationSink;

public final class MainActivity extends Activity {
    /**
     * Bound to the main looper. Worker threads use it to reach the UI thread in postToWeb and
     * platformTokenBlocking. It also schedules the confirm button's delayed task, and resumeCheck
     * is removed from it in onPause, onResume and onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so tasks passed to runAsync run one at a time in the order
     * submitted. For example, a store.set issued before a store.get finishes before the get
     * starts. onDestroy calls shutdown rather than shutdownNow, so tasks already queued still run.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * Built only on the first getValue call. file.save is the only use of this one in this class.
     */
    public final Lazy lazyFileDownloader = LazyKt.lazy(new NativeCallHandler(this, 0));
    /**
     * Built on first getValue. onActivityResult calls getValue for every request code other than
     * 4103, and onRequestPermissionsResult calls it for every request code, so either callback can
     * create the picker even when it is not the one being answered.
     */
    public final Lazy lazyPhotoPicker = LazyKt.lazy(new NativeCallHandler(this, 1));
    // 알림 권한 대화상자 결과를 기다리는 요청 id
    public final ArrayList<Long> pendingNotifyRequests = new ArrayList<>();
    /**
     * onDestroy compares this with PushManager.generation. Only when the two are equal does this
     * activity reset the shared push state. With the starting value of -1, that reset happens only
     * if the shared counter also reads -1.
     */
    public int pushGeneration = -1;
    /**
     * onResume runs it directly. onPause, onResume and onDestroy all remove any queued copy from
     * mainHandler, so at most one pending run survives a pause/resume cycle.
     */
    public final ResumeTask resumeCheck = new ResumeTask(7, this);

    /**
     * Mirrors whether backCallback is currently registered with the back-invoked dispatcher.
     * updateBackCallback compares against it so that it registers or unregisters only when the
     * wanted state changes.
     */
    public boolean backCallbackRegistered;
    /**
     * Only one confirm dialog may exist at a time, and showConfirmDialog throws while this is
     * non-null. It is reset when show fails and in onDestroy.
     */
    public AlertDialog confirmDialog;
    /**
     * Created in onCreate before the WebView feature check, so it exists even when the rest of
     * setup is skipped. The main WebView is added to it, and it is also handed to WebTabManager.
     */
    public FrameLayout rootLayout;
    /**
     * The UI page's WebView, which is distinct from the tab WebViews owned by tabs. It is null
     * when the WEB_MESSAGE_LISTENER feature is missing.
     */
    public WebView webView;
    public WebTabManager tabs;
    public TokenStore secrets;
    public AssetSource storage;
    public KitVault kitVault;
    public ChatGptAuthManager chatgpt;
    public OAuthLoginManager account;
    public StreamProxy http;
    public DomainBlocker blocker;
    public DownloadManager downloads;
    public PermissionManager permissions;
    public CredentialVault vault;
    public LocationFinder locator;
    /**
     * Counts PDF jobs started by file.pdf. A third request is refused while the count is 2 or
     * more.
     */
    public int pdfCount;
    /**
     * The bridge id waiting for the CSV picker (request code 4103). Non-null means a picker is
     * open, and vault.importCsv refuses a second one.
     */
    public Long importRequestId;
    /**
     * The WebView file chooser waiting on request code 4102. It is answered once and then cleared.
     * onDestroy passes it null so the chooser is not left waiting.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * The reply channel to the UI page. While it is null, postToWeb drops every message without
     * error.
     */
    public JavaScriptReplyProxy bridgeChannel;
    /**
     * Set first thing in onDestroy. postToWeb, updateBackCallback, showConfirmDialog,
     * dispatchKeyEvent and onConfigurationChanged check it and then do nothing, or throw.
     */
    public boolean destroyed;
    /**
     * Created once, on demand, in updateBackCallback and then reused. Unregistering therefore
     * passes the same instance that was registered.
     */
    public BackInvokeCallback backCallback;
    /**
     * Set by the app.backTarget command. While it is true, back presses go to the page as an
     * app.back event instead of to the tabs or the default finish.
     */
    public boolean backTarget;

    /**
     * Reads at most 16 chars and requires "d" followed by 1 to 9 digits. "d42" passes;
     * "d0123456789" has 10 digits and fails; "x1" fails. Failures throw BridgeException.
     */
    public static String parseDownloadId(JSONObject args) throws BridgeException {
        String downloadId = JsonArgs.getBoundedString(args, "downloadId", 16);
        JsonArgs.validateFormat(downloadId, new Regex("^d[0-9]{1,9}$"), "downloadId");
        return downloadId;
    }

    /**
     * Builds a response with an empty text/plain body. Only 404 gets the "Not Found" reason
     * phrase; every other status, such as 403 or 500, is labelled "Forbidden".
     */
    public static WebResourceResponse errorResponse(int status) {
        return new WebResourceResponse("text/plain", "utf-8", status,
                status == 404 ? "Not Found" : "Forbidden", MapsKt.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Sends a success reply with an empty result object, producing
     * {"id":id,"ok":true,"result":{}}.
     */
    public static void replyOk(MainActivity activity, long id) {
        activity.replyResult(id, new JSONObject());
    }

    // ChatGPT 로그인 주소를 시스템 브라우저로 연다; 열 앱이 없으면 false
    public final boolean openSystemBrowser(Uri uri) {
        try {
            // ACTION_VIEW names no package, so the system picks the handler.
            // ActivityNotFoundException is raised only when no installed app can open the URI, and
            // the caller then gets false.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // 로그인이 끝나면 브라우저 위로 이 창을 다시 올린다
    public final void bringToFront() {
        // REORDER_TO_FRONT moves the existing instance forward instead of starting a new one.
        // SINGLE_TOP means that if it is already on top, onNewIntent runs instead of a second
        // instance being created.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Reads at most 16 chars and checks them against UrlUtils.tabIdPattern. Every tab command
     * below goes through this before touching tabs.
     */
    public static String parseTabId(JSONObject args) throws BridgeException {
        String tabId = JsonArgs.getBoundedString(args, "tabId", 16);
        JsonArgs.validateFormat(tabId, UrlUtils.tabIdPattern, "tabId");
        return tabId;
    }

    /**
     * Falls back to "0.1.0" in two cases: versionName is null, or any exception is thrown while
     * looking up the package.
     */
    public final String getAppVersion() {
        try {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return (v != null) ? v : "0.1.0";
        } catch (Exception e) {
            return "0.1.0";
        }
    }

    /**
     * Wraps the task, this activity and the request id in a ResultTask on the single executor. The
     * task runs off the main thread, in order after earlier runAsync work.
     */
    public final void runAsync(long id, Function0 task) {
        executor.execute(new ResultTask(task, this, id, 0));
    }

    /**
     * Needs a live activity and no other open confirm dialog. The title is cut to 100 chars and
     * the message to 1000. The same BooleanRef goes to the confirm listener, the cancel listener
     * and the dismiss listener, and all three hold onResult.
     */
    public final void showConfirmDialog(String title, String message, String confirmLabel, Function1 onResult)
            throws BridgeException {
        // A finishing or destroyed activity cannot host a dialog, so the caller gets a
        // BridgeException instead of a crash from show.
        if (destroyed || isFinishing()) {
            throw new BridgeException("\ud655\uc778 \ucc3d\uc744 \uc5f4 \uc218 \uc5c6\uc74c", 0);
        }
        if (confirmDialog != null) {
            throw new BridgeException("\ud655\uc778 \ucc3d\uc774 \uc774\ubbf8 \uc5f4\ub824 \uc788\uc74c", 0);
        }
        // The shared flag is created here and given to the confirm listener, the cancel listener
        // and the dismiss listener.
        Ref.BooleanRef handled = new Ref.BooleanRef();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(StringsKt.take(title, 100))
                .setMessage(StringsKt.take(message, 1000))
                .setPositiveButton(confirmLabel, new DialogChoiceListener(handled, onResult, 0))
                .setNegativeButton("\ucde8\uc18c", new DialogChoiceListener(handled, onResult, 1)).create();
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, handled, onResult));
        // The field is set before show, so a second caller is refused from this point. If show
        // fails, the catch below resets it so later dialogs are not blocked.
        confirmDialog = dialog;
        try {
            dialog.show();
        } catch (Exception e) {
            confirmDialog = null;
            throw new BridgeException("\ud655\uc778 \ucc3d\uc744 \uc5f4 \uc218 \uc5c6\uc74c", 0);
        }
        // 확인 버튼은 600ms 뒤에 켠다
        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            // With touch filtering, taps are dropped while another window covers the button.
            // Starting disabled means taps in the first moments after the dialog appears do
            // nothing until the task posted 600 ms later runs.
            button.setFilterTouchesWhenObscured(true);
            button.setEnabled(false);
            mainHandler.postDelayed(new UiActionTask(6, button), 600L);
        }
    }

    /**
     * Builds the whole screen in a fixed order: window bars, root layout, a WebView feature check,
     * stores and sign-in managers, the UI WebView and its bridge listener, then the blocker,
     * downloads, permissions, vault, locator and finally tabs, which takes the four before it. If
     * the feature check fails it returns early, and every later field stays null. This is why
     * onPause, onResume, onDestroy and the command handlers test fields for null first.
     */
    @Override
    public final void onCreate(Bundle was) {
        super.onCreate(was);
        Window w = getWindow();
        // Both API branches turn off decor fitting. Below API 30 the three legacy layout flags let
        // content draw behind the status and navigation bars. In every case the insets then go to
        // the listener set on rootLayout below.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowCompat.setDecorFitsSystemWindows(w, false);
        } else if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(w, false);
        } else {
            View dv = w.getDecorView();
            dv.setSystemUiVisibility(dv.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Night mode gives dark bars with light icons, so light bar appearance is requested only
        // when night mode is off. onConfigurationChanged repeats the same test when the mode
        // changes.
        boolean isDarkMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        Window barsWindow = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(barsWindow, barsWindow.getDecorView());
        controller.setAppearanceLightStatusBars(!isDarkMode);
        controller.setAppearanceLightNavigationBars(!isDarkMode);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(getColor(R.color.bg));
        setContentView(rootLayout);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new WindowInsetsListener(19));

        // The bridge depends on addWebMessageListener. Without this feature only a text notice is
        // shown, and the method returns before any manager or WebView exists.
        if (!WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            TextView tip = new TextView(this);
            tip.setText("Android System WebView \ub97c \uc5c5\ub370\uc774\ud2b8\ud574 \uc8fc\uc138\uc694.");
            tip.setTextSize(18.0F);
            tip.setPadding(48, 48, 48, 48);
            rootLayout.addView(tip);
            return;
        }
        // Page inspection is enabled only in debuggable builds. The same flag is passed to the
        // account and http managers.
        boolean allowWebDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(allowWebDebug);
        this.secrets = new TokenStore(this);
        this.storage = new AssetSource(this, 27);
        this.kitVault = new KitVault(this);

        // These refs name openSystemBrowser and bringToFront by their method name and signature
        // strings. If either method is renamed or its signature changes, these strings no longer
        // match.
        OpenBrowserRef openBrowser = new OpenBrowserRef(1, this, MainActivity.class, "openSystemBrowser",
                "openSystemBrowser(Landroid/net/Uri;)Z", 0, 0, 1);
        NoArgMethodRef bringToFront = new NoArgMethodRef(0, this, MainActivity.class, "bringToFront", "bringToFront()V",
                0, 0, 1);
        LocationSink chatgptListener = new LocationSink(3, this);
        // The manager's fields are assigned one by one after construction. Its busy flag, lock and
        // random source are set further down, before the manager is stored in this.chatgpt.
        ChatGptAuthManager chatgptAuth = new ChatGptAuthManager();
        chatgptAuth.activity = this;
        chatgptAuth.secrets = this.secrets;
        chatgptAuth.openBrowser = openBrowser;
        chatgptAuth.bringToFront = bringToFront;
        chatgptAuth.listener = chatgptListener;
        // assets/ui/config.json 의 chatgpt.clientId (형식이 맞을 때만 사용)
        String clientId = "";
        // clientId stays "" on any Exception: a missing file, bad JSON, no chatgpt object, or a
        // value that fails the pattern. An Error is not caught and still propagates.
        try {
            InputStream stream = getAssets().open("ui/config.json");
            String text;
            // The stream is closed on both paths. On a read failure closeFinally closes it and the
            // throwable is rethrown to the outer catch; after a good read it is closed just below.
            try {
                text = new String(kotlin.io.ByteStreamsKt.readBytes(stream), Charsets.UTF_8);
            } catch (Throwable t) {
                CloseableKt.closeFinally(stream, t);
                throw t;
            }
            stream.close();
            JSONObject chatgptConfig = new JSONObject(text).optJSONObject("chatgpt");
            // The value is trimmed before it is checked, so surrounding spaces in the file do not
            // matter.
            String configured = chatgptConfig != null
                    ? StringsKt.trim((CharSequence) chatgptConfig.optString("clientId", "")).toString()
                    : "";
            // Allows 1 to 200 chars drawn from letters, digits, underscore, dot, colon and hyphen.
            // " app_1.x:y " trims to "app_1.x:y" and is accepted; "a b" fails because of the
            // space, and clientId stays "".
            Pattern pattern = Pattern.compile("^[A-Za-z0-9_.:-]{1,200}$");
            if (pattern.matcher(configured).matches()) {
                clientId = configured;
            }
        } catch (Exception e) {
        }
        chatgptAuth.clientId = clientId;
        chatgptAuth.busy = new AtomicBoolean(false);
        chatgptAuth.lock = new Object();
        chatgptAuth.random = new SecureRandom();
        this.chatgpt = chatgptAuth;

        // Each JsBridgeCall points at emit. The last int differs per manager (3 here, 4 for http,
        // 0 for downloads, 1 for permissions, 2 for tabs).
        this.account = new OAuthLoginManager(this, this.secrets,
                new JsBridgeCall(2, this, MainActivity.class, "emit", "emit(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 3),
                allowWebDebug);

        // The proxy receives the secrets store, the chatgpt manager, an emit ref, and a ref to
        // platformTokenBlocking. That method blocks while it waits, which is safe only because the
        // proxy calls it off the main thread.
        this.http = new StreamProxy(this.secrets, this.chatgpt,
                new JsBridgeCall(2, this, MainActivity.class, "emit", "emit(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 4),
                new NoArgMethodRef(0, this, MainActivity.class, "platformTokenBlocking", "platformTokenBlocking()Ljava/lang/String;", 0, 0, 2),
                new NativeCallHandler(this, 9), allowWebDebug);

        WebView wv = new WebView(this);
        this.webView = wv;
        WebSettings s = wv.getSettings();
        // Scripts and DOM storage are on for the UI page. File and content access, mixed content,
        // extra windows and script-opened windows are off.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Geolocation is off in this WebView. Location reaches the page only through the
        // location.get command and LocationFinder.
        s.setGeolocationEnabled(false);
        s.setSupportZoom(false);
        // Text zoom is pinned at 100. The system font scale is sent to the page instead, as
        // textScale in app.info and as app.textScale events from onConfigurationChanged.
        s.setTextZoom(100);

        // Maps URL path prefixes to handlers. The only route sends "/ui/" to an AssetSource, which
        // is where index.html is loaded from below.
        ArrayList routes = new ArrayList<>();
        AssetSource assetHandler = new AssetSource(this, 26);
        routes.add(new androidx.core.util.Pair("/ui/", assetHandler));
        ArrayList handlers = new ArrayList<>();
        int size = routes.size();
        // Copies each route pair unchanged into the list given to BrowserWebViewClient. Any new
        // route must be added to routes before this loop.
        for (int i = 0; i < size; i++) {
            androidx.core.util.Pair route = (androidx.core.util.Pair) routes.get(i);
            handlers.add(route);
        }
        wv.setWebViewClient(new BrowserWebViewClient(handlers, this));
        wv.setWebChromeClient(new BrowserChromeClient(1));
        wv.setDownloadListener(new IgnoredDownloadListener(1));

        // The "egisNative" object is injected only into frames whose origin matches the appassets
        // rule. Pages in other origins, such as the tabs, do not see it. Incoming messages go to
        // PdfWriteCallback.
        WebViewCompat.addWebMessageListener(wv, "egisNative", SetsKt.setOf("https://appassets.androidplatform.net"),
                new PdfWriteCallback(11, this));

        rootLayout.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Built before tabs because WebTabManager takes the blocker, downloads, permissions and
        // vault instances in its constructor.
        this.blocker = new DomainBlocker(this);
        this.downloads = new DownloadManager(this,
                new JsBridgeCall(2, this, MainActivity.class, "emit", "emit(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 0));
        this.permissions = new PermissionManager(this,
                new JsBridgeCall(2, this, MainActivity.class, "emit", "emit(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 1));
        this.vault = new CredentialVault(this);
        this.locator = new LocationFinder(this);
        // Built last. It takes rootLayout, an emit ref, two NativeCallHandlers, the four managers
        // above, and a ref to vaultOff.
        this.tabs = new WebTabManager(this, rootLayout,
                new JsBridgeCall(2, this, MainActivity.class, "emit", "emit(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 2),
                new NativeCallHandler(this, 10),
                new NativeCallHandler(this, 11),
                this.blocker, this.downloads, this.permissions, this.vault,
                new NoArgMethodRef(0, this, MainActivity.class, "vaultOff", "vaultOff()Z", 0, 0, 0));

        // This is the origin allowed for the bridge listener, and the /ui/ prefix is served by the
        // route above.
        wv.loadUrl("https://appassets.androidplatform.net/ui/index.html");

        PushManager.init(this);
        // Handles a notification intent that launched the activity. onNewIntent does the same for
        // later intents.
        PushManager.handleOpenIntent(getIntent());
        // The token is refreshed at startup only when push is registered, has subscribers and
        // notifications may be posted. The application context is used because it outlives this
        // activity.
        if (PushManager.isRegistered(this) && PushManager.hasSubscribers(this) && PushManager.canPostNotifications(this)) {
            final Context appContext = getApplicationContext();
            PushManager.fetchToken(appContext, new LocationSink(6, appContext));
        }
    }

    /**
     * The event envelope is {"event":event,"data":data}. It has no id, which tells it apart from
     * replies. A JSONException from put is rethrown unchecked.
     */
    public final void emit(final String event, final JSONObject data) {
        try {
            postToWeb(new JSONObject().put("event", event).put("data", data).toString());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * For example, replyResult(7, {"a":1}) sends {"id":7,"ok":true,"result":{"a":1}}.
     */
    public final void replyResult(long id, JSONObject result) {
        try {
            postToWeb(new JSONObject().put("id", id).put("ok", true).put("result", result).toString());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * For example, replyError(7, msg) sends {"id":7,"ok":false,"error":msg}. The message texts are
     * shown to the page as given.
     */
    public final void replyError(long id, String error) {
        try {
            postToWeb(new JSONObject().put("id", id).put("ok", false).put("error", error).toString());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 메인 스레드가 아니면 메인으로 넘겨서 보낸다
    public final void postToWeb(final String text) {
        // Off the main thread, the text is handed to mainHandler in a TaskRunnable and nothing is
        // sent from the calling thread. Worker threads therefore never touch bridgeChannel.
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            mainHandler.post(new TaskRunnable(14, this, text));
            return;
        }
        // After onDestroy nothing is sent. Any exception from postMessage is swallowed, so a send
        // never throws back into a reply path.
        if (destroyed) return;
        try {
            JavaScriptReplyProxy proxy = bridgeChannel;
            if (proxy != null) proxy.postMessage(text);
        } catch (Exception e) {
        }
    }

    /**
     * Without push subscribers, replies with an error. If notifications are already allowed,
     * fetches the token and lets ResultCallback reply. On API 33+ without POST_NOTIFICATIONS,
     * queues the id for the permission dialog. In the remaining cases, such as notifications
     * switched off below API 33, replies with an error.
     */
    public final void requestPushPermission(long id) {
        if (!PushManager.hasSubscribers(this)) {
            replyError(id, "\ud478\uc2dc \uc124\uc815 \uc5c6\uc74c");
            return;
        }
        // Checked before the runtime permission test. A device where notifications are already
        // allowed goes straight to the token, with no dialog.
        if (PushManager.canPostNotifications(this)) {
            PushManager.fetchToken(this, new ResultCallback(this, id, 0));
            return;
        }
        // checkSelfPermission returns 0 when granted. With the permission held but
        // canPostNotifications false, control falls through to the error reply below.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            // Only the first queued id opens the system dialog. Ids that arrive while it is up
            // wait in the list, and all of them are answered together in
            // onRequestPermissionsResult under request code 4120.
            pendingNotifyRequests.add(id);
            if (pendingNotifyRequests.size() > 1) {
                return;
            }
            // Records in the "egis.push" preferences that the dialog was shown, before it opens.
            getApplicationContext().getSharedPreferences("egis.push", 0).edit().putBoolean("asked", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4120);
            return;
        }
        replyError(id, "\uc54c\ub9bc \uad8c\ud55c \uaebc\uc9d0");
    }

    /**
     * Used only on API 33 and later, and only once tabs exists. The callback is wanted when the
     * page has claimed back presses or tabs can go back. For example, if backTarget is false and
     * canHandleBack is false while registered, the callback is unregistered and back falls to the
     * system default.
     */
    public final void updateBackCallback() {
        if (destroyed) return;
        WebTabManager ct = tabs;
        if (ct == null || Build.VERSION.SDK_INT < 33) return;
        boolean use = backTarget || ct.canHandleBack();
        // Registration is touched only when the wanted state differs from backCallbackRegistered,
        // so repeated calls after tab.layout are cheap.
        if (use == backCallbackRegistered) return;
        BackInvokeCallback cb = backCallback;
        if (cb == null) {
            cb = new BackInvokeCallback(1, this);
            backCallback = cb;
        }
        if (use) {
            BackCompat.registerCallback(getOnBackInvokedDispatcher(), cb);
        } else {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(cb);
        }
        backCallbackRegistered = use;
    }

    /**
     * Follows the same priority as the back-invoked callback. The page's claim comes first, then
     * the tabs if they can and do handle back, then the default behaviour.
     */
    @Override
    public final void onBackPressed() {
        if (backTarget) {
            emit("app.back", new JSONObject());
            return;
        }
        if (tabs != null && tabs.canHandleBack() && tabs.handleBack()) return;
        super.onBackPressed();
    }

    /**
     * Sends the new font scale to the page, because this WebView's text zoom is pinned. Then
     * reapplies bar icon colours and the background colour for the new night mode. 48 and 32 are
     * the night-mode mask and the night-yes value, the same test as in onCreate.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if (!destroyed) {
                JSONObject scale = new JSONObject().put("scale", (double) newConfig.fontScale);
                this.emit("app.textScale", scale);
            }
            boolean isDarkMode = (newConfig.uiMode & 48) == 32;
            Window barsWindow = getWindow();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(barsWindow, barsWindow.getDecorView());
            controller.setAppearanceLightStatusBars(!isDarkMode);
            controller.setAppearanceLightNavigationBars(!isDarkMode);
            if (rootLayout == null) Intrinsics.throwUninitializedPropertyAccessException("root");
            rootLayout.setBackgroundColor(getColor(R.color.bg));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Drops any pending resumeCheck. Cookies are flushed to storage only when tabs exists, meaning
     * onCreate finished its full setup.
     */
    @Override
    public final void onPause() {
        super.onPause();
        mainHandler.removeCallbacks(resumeCheck);
        if (tabs != null) {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Any queued resumeCheck is removed before running it directly on the main thread, so two runs
     * do not stack. The run happens only when account exists.
     */
    @Override
    public final void onResume() {
        super.onResume();
        mainHandler.removeCallbacks(resumeCheck);
        if (account != null) {
            resumeCheck.run();
        }
    }

    /**
     * Teardown order matters. destroyed and bridgeChannel are cleared first, so any reply or event
     * raised while managers shut down is dropped by postToWeb. Each manager block runs only if
     * onCreate built it. Worker pools are stopped with shutdownNow, while the activity's own
     * executor gets shutdown and drains its queue.
     */
    @Override
    public final void onDestroy() {
        destroyed = true;
        bridgeChannel = null;
        // 이 창이 푸시 등록 주인이면 등록 상태를 무효화한다
        int generation = PushManager.generation;
        // The shared push state is reset only when this activity's recorded generation is the
        // current one. State recorded under any other generation is left untouched.
        if (pushGeneration == generation) {
            PushManager.generation = generation + 1;
            PushManager.pushBridge = null;
            PushManager.ready = false;
        }
        Dialog dialog = confirmDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        confirmDialog = null;
        mainHandler.removeCallbacks(resumeCheck);
        // The manager is marked disposed before anything else. A login still waiting is finished
        // with an error message, the login dialog is closed and dropped, and then its executor is
        // shut down.
        if (account != null) {
            account.disposed = true;
            if (account.pendingCallback != null) account.finishLogin("\ub85c\uadf8\uc778 \ucde8\uc18c", null);
            LoginWebDialog authDialog = account.authDialog;
            if (authDialog != null) authDialog.close();
            account.authDialog = null;
            account.executor.shutdown();
        }

        if (tabs != null) {
            tabs.resetPending(null);
            tabs.release();
            // toList takes a snapshot of the tab map's values, so the loop does not rely on the
            // live map staying unchanged while each tab is disposed.
            for (Object item : CollectionsKt.toList(tabs.tabs.values())) {
                tabs.disposeTab((WebSession) item, true);
            }
            tabs.dispose(true);
            tabs.worker.shutdownNow();
        }

        if (locator != null) {
            // Any active location request is cancelled and cleared, its timeout task is removed
            // from the locator's handler, and all pending receivers are dropped without an answer.
            CleanupTask activeRequest = (CleanupTask) locator.activeRequest;
            if (activeRequest != null) activeRequest.invoke();
            locator.activeRequest = null;
            UiActionTask timeoutTask = (UiActionTask) locator.timeoutTask;
            if (timeoutTask != null) ((Handler) locator.handler).removeCallbacks(timeoutTask);
            locator.pending.clear();
        }
        if (http != null) {
            // Each active request is cancelled through the url field of its RequestHandle. Both
            // worker pools are then stopped.
            for (Object item : http.activeRequests.values()) {
                http.cancel(((RequestHandle) item).url);
            }
            http.connections.shutdownNow();
            http.timeoutScheduler.shutdownNow();
        }
        if (downloads != null) {
            for (Object item : downloads.tasks.values()) {
                DownloadTask task = (DownloadTask) item;
                // Only downloads in the "progress" state are flagged cancelled and have their
                // connection disconnected. Failures while disconnecting are ignored so teardown
                // carries on.
                if (task.state.equals("progress")) {
                    task.cancelled = true;
                    try {
                        HttpURLConnection connection = task.connection;
                        if (connection != null) connection.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            downloads.executor.shutdownNow();
        }
        // A null result tells the WebView that the file chooser was cancelled, so it is not left
        // open after the activity is gone.
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
        fileChooserCallback = null;
        WebView ui = webView;
        if (ui != null) {
            // The UI WebView is removed from its parent before destroy is called on it.
            if (rootLayout == null) Intrinsics.throwUninitializedPropertyAccessException("root");
            rootLayout.removeView(ui);
            webView.destroy();
        }
        // shutdown lets runAsync tasks already queued finish. Their replies reach postToWeb, which
        // drops them because destroyed is set.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PushManager.handleOpenIntent(intent);
    }

    // Whether the password vault is turned off; tabs then make no save offers. Nothing turns it off.
    public final boolean vaultOff() {
        // Passed to tabs in onCreate as the vaultOff method ref.
        return false;
    }

    /**
     * The platform account token for the http proxy, fetched by the tabs' hidden token page. Called
     * from a proxy worker thread, never the main thread, which it waits on.
     */
    public final String platformTokenBlocking() {
        try {
            java.util.concurrent.atomic.AtomicReference token = new java.util.concurrent.atomic.AtomicReference();
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            app.webbridge.StringResultCallback callback = new app.webbridge.StringResultCallback(token, latch);
            // The request is posted to the main thread and this thread waits on the latch for up
            // to 25 seconds. If this were called on the main thread, the posted request could not
            // run until the wait ended, so it would always time out.
            mainHandler.post(() -> tabs.requestToken(null, callback));
            // The return value of await is not checked. A timeout leaves token empty, and then the
            // same BridgeFailure is thrown as for a blank token.
            latch.await(25, java.util.concurrent.TimeUnit.SECONDS);
            String value = (String) token.get();
            if (value == null || value.length() == 0) {
                throw new app.webbridge.BridgeFailure("\ud50c\ub7ab\ud3fc \uacc4\uc815 \ud1a0\ud070 \uc5c6\uc74c");
            }
            return value;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Handles three requests: 4103 for the CSV import picker, PhotoPicker.REQ_CAMERA or 4111 for
     * photos, and 4102 for the WebView file chooser. Every other code is ignored after super.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4103) {
            Long req = importRequestId;
            if (req == null) return;
            long importId = req;
            // importRequestId is cleared before the result is handled, so a new import can start
            // while this one is still processing.
            importRequestId = null;
            Uri uri = (data != null) ? data.getData() : null;
            // The file is read on the executor by BackgroundTask. A cancel, or a result with no
            // URI, gets an error reply at once.
            if (resultCode == Activity.RESULT_OK && uri != null) {
                runAsync(importId, new BackgroundTask(1, this, uri));
            } else {
                replyError(importId, "\ucde8\uc18c\ub428");
            }
            return;
        }
        PhotoPicker picker = (PhotoPicker) lazyPhotoPicker.getValue();
        if (requestCode == PhotoPicker.REQ_CAMERA || requestCode == 4111) {
            // If nothing is waiting on the picker, there is no one to answer and the result is
            // dropped.
            if (picker.pendingCallback == null) return;
            if (resultCode != Activity.RESULT_OK) {
                picker.deliverResult(PhotoPicker.cancelledResult());
                return;
            }
            // A camera capture is read from the picker's own photoFile, while the gallery path
            // takes the URI from the returned intent. Either way, a missing URI is answered as a
            // cancel.
            boolean fromCamera = (requestCode == PhotoPicker.REQ_CAMERA);
            Uri uri = null;
            if (fromCamera) {
                File photo = picker.photoFile;
                if (photo != null) uri = Uri.fromFile(photo);
            } else if (data != null) {
                uri = data.getData();
            }
            if (uri == null) {
                picker.deliverResult(PhotoPicker.cancelledResult());
                return;
            }
            // Image processing runs on a new thread, not on the executor.
            new Thread(new PhotoTask(fromCamera, picker, uri)).start();
            return;
        }
        if (requestCode != 4102) return;
        ValueCallback<Uri[]> cb = fileChooserCallback;
        if (cb == null) return;
        fileChooserCallback = null;
        Uri[] result = null;
        // A cancel, or a missing intent, leaves result null. The WebView treats that as a
        // cancelled chooser.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // For multi-select, URIs come from ClipData and are capped at 100. With 150 chosen
            // files, only the first 100 are passed on. Without ClipData, the platform parser reads
            // the single result.
            if (clip != null && clip.getItemCount() > 0) {
                int count = Math.min(clip.getItemCount(), 100);
                result = new Uri[count];
                for (int i = 0; i < count; i++) {
                    result[i] = clip.getItemAt(i).getUri();
                }
            } else {
                result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
        }
        cb.onReceiveValue(result);
    }

    // 물리 키보드 단축키를 이름으로 바꿔 app.shortcut 으로 보낸다
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Shortcuts are mapped only while the bridge is connected and the activity is alive;
            // otherwise the event goes to normal dispatch. Any combination with Meta held maps to
            // nothing.
            if (bridgeChannel != null && !destroyed) {
                boolean ctrl = event.isCtrlPressed();
                boolean shift = event.isShiftPressed();
                boolean alt = event.isAltPressed();
                int code = event.getKeyCode();
                String key = null;
                if (!event.isMetaPressed()) {
                    if (ctrl && !shift && !alt) {
                        switch (code) {
                            case KeyEvent.KEYCODE_T:
                                key = "newTab";
                                break;
                            case KeyEvent.KEYCODE_W:
                                key = "closeTab";
                                break;
                            case KeyEvent.KEYCODE_L:
                                key = "focusAddress";
                                break;
                            case KeyEvent.KEYCODE_R:
                                key = "reload";
                                break;
                            case KeyEvent.KEYCODE_J:
                                key = "togglePanel";
                                break;
                            case KeyEvent.KEYCODE_P:
                                key = "print";
                                break;
                            case KeyEvent.KEYCODE_D:
                                key = "bookmark";
                                break;
                            case KeyEvent.KEYCODE_H:
                                key = "history";
                                break;
                            case KeyEvent.KEYCODE_F:
                                key = "find";
                                break;
                            case KeyEvent.KEYCODE_K:
                                key = "palette";
                                break;
                            case KeyEvent.KEYCODE_TAB:
                                key = "nextTab";
                                break;
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_PLUS:
                            case KeyEvent.KEYCODE_NUMPAD_ADD:
                                key = "zoomIn";
                                break;
                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                                key = "zoomOut";
                                break;
                            case KeyEvent.KEYCODE_0:
                            case KeyEvent.KEYCODE_NUMPAD_0:
                                key = "zoomReset";
                                break;
                            case KeyEvent.KEYCODE_COMMA:
                                key = "settings";
                                break;
                            case KeyEvent.KEYCODE_N:
                                key = "newWindow";
                                break;
                            default:
                                // The digit key codes are consecutive, so code minus KEYCODE_0
                                // gives the digit. Ctrl+5 gives 12 - 7 = 5, and the name is
                                // "tab5". Ctrl+0 is taken by zoomReset above.
                                if (code >= KeyEvent.KEYCODE_1 && code <= KeyEvent.KEYCODE_9) {
                                    key = "tab" + (code - KeyEvent.KEYCODE_0);
                                }
                        }
                    } else if (ctrl && shift && !alt) {
                        switch (code) {
                            case KeyEvent.KEYCODE_L:
                                key = "fillLogin";
                                break;
                            case KeyEvent.KEYCODE_N:
                                key = "privateTab";
                                break;
                            case KeyEvent.KEYCODE_R:
                                key = "hardReload";
                                break;
                            case KeyEvent.KEYCODE_T:
                                key = "reopenTab";
                                break;
                            case KeyEvent.KEYCODE_TAB:
                                key = "prevTab";
                                break;
                            case KeyEvent.KEYCODE_DEL:
                                key = "stopTask";
                                break;
                            case KeyEvent.KEYCODE_A:
                                key = "searchTabs";
                                break;
                            case KeyEvent.KEYCODE_B:
                                key = "bookmarkBar";
                                break;
                            case KeyEvent.KEYCODE_C:
                                key = "copyUrl";
                                break;
                            default:
                                break;
                        }
                    } else if (alt && shift && !ctrl && code == KeyEvent.KEYCODE_B) {
                        key = "togglePanel";
                    } else if (!ctrl && !shift && !alt && code == KeyEvent.KEYCODE_F5) {
                        key = "reload";
                    } else if (alt && !ctrl && !shift) {
                        if (code == KeyEvent.KEYCODE_DPAD_LEFT) key = "back";
                        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) key = "forward";
                    }
                }
                // A mapped key is consumed on both press and release, but the event is emitted
                // only on the first press. Holding Ctrl+T down therefore sends one newTab, not a
                // repeat stream.
                if (key != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        // For these three names the UI WebView gets focus before the event is
                        // sent.
                        if (key.equals("focusAddress") || key.equals("newTab") || key.equals("togglePanel")) {
                            if (webView == null) Intrinsics.throwUninitializedPropertyAccessException("ui");
                            webView.requestFocus();
                        }
                        JSONObject shortcut = new JSONObject().put("name", key);
                        this.emit("app.shortcut", shortcut);
                    }
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Routes by request code: 4101 for site permission requests, 4104 for location,
     * PhotoPicker.REQ_CAMERA_PERM for the camera, and 4120 for notifications. Every branch reads
     * the current state with checkSelfPermission, or canPostNotifications for 4120; none read
     * grantResults.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager permManage = this.permissions;
        if (permManage != null) {
            Context activity = permManage.activity;
            if (requestCode == 4101) {
                Pair activeRequest = permManage.activeRequest;
                if (activeRequest != null) {
                    // The active request is taken and cleared before its kinds are checked. After
                    // it finishes, dispatchNext moves on to the next queued request.
                    PendingPermissionRequest req = (PendingPermissionRequest) activeRequest.getFirst();
                    permManage.activeRequest = null;
                    ArrayList result = new ArrayList<>();
                    nextKind:
                    for (Object element : req.granted) {
                        String kind = (String) element;
                        List needed = PermissionManager.permissionsFor(kind);
                        // geolocation passes if any one of its platform permissions is granted;
                        // every other kind needs all of them. For example, with kinds [camera,
                        // geolocation], camera denied and one location permission granted, the
                        // result is {geolocation}.
                        if (kind.equals("geolocation")) {
                            // 위치는 하나라도 허용되면 된다
                            boolean anyGranted = false;
                            for (Object permission : needed) {
                                if (activity.checkSelfPermission((String) permission) == 0) {
                                    anyGranted = true;
                                    break;
                                }
                            }
                            if (!anyGranted) continue;
                        } else {
                            for (Object permission : needed) {
                                if (activity.checkSelfPermission((String) permission) != 0) {
                                    continue nextKind;
                                }
                            }
                        }
                        result.add(element);
                    }
                    req.finish(CollectionsKt.toSet(result));
                    permManage.dispatchNext();
                }
            }
        }
        LocationFinder loc = this.locator;
        // Acts only if the locator asked for permission itself, and clears that flag. With no
        // pending receivers there is no one to answer. Otherwise it locates or delivers a failure
        // depending on whether permission is now held.
        if (loc != null && requestCode == 4104 && loc.permissionRequested) {
            loc.permissionRequested = false;
            if (!loc.pending.isEmpty()) {
                if (loc.hasLocationPermission()) {
                    loc.locate();
                } else {
                    loc.deliver(LocationFinder.failure("\uc704\uce58 \uad8c\ud55c \uc5c6\uc74c"));
                }
            }
        }
        PhotoPicker pp = (PhotoPicker) lazyPhotoPicker.getValue();
        // Acts only if a photo request is waiting. It launches the camera when the permission is
        // now granted and otherwise answers with an error result.
        if (requestCode == PhotoPicker.REQ_CAMERA_PERM && pp.pendingCallback != null) {
            if (pp.activity.checkSelfPermission("android.permission.CAMERA") == 0) {
                pp.launchCamera();
            } else {
                pp.deliverResult(PhotoPicker.errorResult(
                        "\uce74\uba54\ub77c \uad8c\ud55c\uc774 \uc5c6\uc74c \u2014 \uc124\uc815\uc5d0\uc11c \ud5c8\uc6a9"));
            }
        }
        if (requestCode == 4120) {
            // The queue is copied and cleared first. Each id queued while the dialog was up then
            // gets exactly one answer, and a new request starts a fresh dialog.
            ArrayList<Long> reqs = new ArrayList<>(this.pendingNotifyRequests);
            this.pendingNotifyRequests.clear();
            boolean permitted = PushManager.canPostNotifications(this);
            for (Long req : reqs) {
                long reqId = req;
                if (permitted) {
                    PushManager.fetchToken(this, new ResultCallback(this, reqId, 0));
                    continue;
                }
                this.replyError(reqId, "\uc54c\ub9bc \uad8c\ud55c \uaebc\uc9d0");
            }
        }
    }

    /**
     * Each op either replies before returning or passes id to a callback or runAsync task that
     * replies later. Argument checks throw BridgeException before any reply is sent, and
     * everything thrown goes back to the caller through sneakyThrow. The null-field checks throw
     * when onCreate returned before that manager was built.
     */
    public final void handleCommand(final long id, String op, JSONObject p) {
        try {
            switch (op) {
                // The reply is sent first. Then, only in a debuggable build, an egisAgentTask
                // extra on the current intent is parsed as JSON and removed so it is used once,
                // and a TaskRunnable for it is scheduled 4 seconds later. Text that is not JSON is
                // ignored.
                case "app.hello": {
                    replyOk(this, id);
                    if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || this.getIntent() == null) break;
                    String bootTask = this.getIntent().getStringExtra("egisAgentTask");
                    if (bootTask == null) break;
                    this.getIntent().removeExtra("egisAgentTask");
                    JSONObject taskParams = null;
                    try { taskParams = new JSONObject(bootTask); } catch (Exception ignored) {}
                    if (taskParams == null) break;
                    mainHandler.postDelayed(new TaskRunnable(15, this, taskParams), 4000L);
                    break;
                }
                case "app.info": {
                    JSONObject info = new JSONObject()
                            .put("platform", "android")
                            .put("version", this.getAppVersion())
                            .put("textScale", getResources().getConfiguration().fontScale);
                    // "privateTabs" is added only when the MULTI_PROFILE feature is reported. A
                    // throw from the feature check counts as unsupported.
                    List caps = CollectionsKt.listOf(
                            "screenshot", "point", "platformLaunch", "textScale", "backGesture", "agentFill");
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    boolean multiProfile = false;
                    try {
                        multiProfile = WebViewFeature.isFeatureSupported("MULTI_PROFILE");
                    } catch (Throwable e) {
                    }
                    List allCaps = CollectionsKt.plus(caps,
                            multiProfile ? CollectionsKt.listOf("privateTabs") : CollectionsKt.emptyList());
                    info.put("caps", new JSONArray(allCaps));
                    replyResult(id, info);
                    return;
                }
                case "file.pdf": {
                    // The name is at most 200 chars, and ".pdf" is added unless it already ends
                    // that way in any case. "Report" becomes "Report.pdf"; "a.PDF" stays as it is.
                    // The html may be up to 4194304 chars.
                    String fileName = JsonArgs.getBoundedString(p, "name", 200);
                    if (!StringsKt.endsWith(fileName.toLowerCase(Locale.ROOT), ".pdf", false)) fileName = fileName.concat(".pdf");
                    String html = JsonArgs.getBoundedString(p, "html", 4194304);
                    // At most two PDF jobs are counted at once. The count goes up here, before
                    // PdfPrinter starts, and SaveCallback carries the id, this activity and the
                    // file name.
                    if (pdfCount >= 2) throw new BridgeException("PDF \ub97c \ub9cc\ub4dc\ub294 \uc911 \u2014 \uc7a0\uc2dc \ub4a4 \ub2e4\uc2dc");
                    pdfCount++;
                    SaveCallback cb = new SaveCallback(0, id, this, fileName);
                    new PdfPrinter(this, html, cb);
                    return;
                }
                case "file.save": {
                    // The base64 data may be up to 62914560 chars. The save runs on the calling
                    // thread through the lazily built FileDownloader, and its result is the reply.
                    replyResult(id, ((FileDownloader) this.lazyFileDownloader.getValue()).saveBase64File(
                            JsonArgs.getBoundedString(p, "name", 200), JsonArgs.getBoundedString(p, "data", 62914560)));
                    return;
                }
                case "file.fetch": {
                    // url must be a JSON string of at most 8192 chars. The work then runs on its
                    // own new thread, and the reply comes from there.
                    Object rawUrl = p.opt("url");
                    if (!(rawUrl instanceof String)) throw new BridgeException("url: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8");
                    String url = (String) rawUrl;
                    if (url.length() > 8192) throw new BridgeException("url: \ub108\ubb34 \uae40");
                    new Thread(new PushRegisterTask(this, url, id)).start();
                    return;
                }
                case "push.register": {
                    // FlushRunnable is posted to PushManager's handler with the generation read
                    // now, before the permission flow starts. push.status below does the same
                    // before reading the permission status.
                    int generation = PushManager.generation;
                    PushManager.mainHandler.post(new FlushRunnable(generation, 1));
                    requestPushPermission(id);
                    return;
                }
                case "push.status": {
                    int generation = PushManager.generation;
                    PushManager.mainHandler.post(new FlushRunnable(generation, 1));
                    replyResult(id, PushManager.getPermissionStatus(this));
                    return;
                }
                case "push.openSettings": {
                    // Opens this app's notification settings screen. If no activity can handle the
                    // intent, the page gets an error reply instead.
                    Intent settings = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                    try {
                        startActivity(settings);
                        replyOk(this, id);
                    } catch (Exception e) {
                        replyError(id, "\uc124\uc815 \ud654\uba74 \uc5f4\uae30 \uc2e4\ud328");
                    }
                    return;
                }
                case "permission.decide": {
                    // requestId is "p" followed by 1 to 9 digits. remember is false when missing
                    // or null, while allow is required.
                    String rid = JsonArgs.getBoundedString(p, "requestId", 16);
                    JsonArgs.validateFormat(rid, new Regex("^p[0-9]{1,9}$"), "requestId");
                    boolean remember = p.has("remember") && !p.isNull("remember") && JsonArgs.getBoolean("remember", p);
                    if (permissions == null) Intrinsics.throwUninitializedPropertyAccessException("permissions");
                    permissions.answer(rid, JsonArgs.getBoolean("allow", p), remember);
                    replyOk(this, id);
                    return;
                }
                case "permission.list": {
                    if (permissions == null) Intrinsics.throwUninitializedPropertyAccessException("permissions");
                    replyResult(id, this.permissions.listSaved());
                    return;
                }
                case "permission.clear": {
                    String scope = JsonArgs.optBoundedString(p, "origin", 300);
                    if (scope != null && !UrlUtils.isOrigin(scope)) {
                        throw new BridgeException("origin: scheme://host[:port] \ud615\uc2dd\ub9cc");
                    }
                    if (permissions == null) Intrinsics.throwUninitializedPropertyAccessException("permissions");
                    permissions.clearPrefs(scope);
                    replyOk(this, id);
                    return;
                }
                case "phone.dial": {
                    String number = JsonArgs.getBoundedString(p, "number", 40);
                    // Allows an optional +, then 3 to 15 digits, and optionally 1 to 3 commas
                    // followed by 4 to 8 digits and an optional #. "+821012345678" and
                    // "1234,,5678#" pass; "12" and "123-456" fail.
                    JsonArgs.validateFormat(number, new Regex("^\\+?[0-9]{3,15}(,{1,3}[0-9]{4,8}#?)?$"), "number");
                    try {
                        // Uri.encode keeps + and comma as they are but escapes #, so "1234,5678#"
                        // becomes "tel:1234,5678%23". ACTION_DIAL opens the dialer without placing
                        // the call.
                        Uri uri = Uri.parse("tel:" + Uri.encode(number, "+,"));
                        startActivity(new Intent(Intent.ACTION_DIAL, uri));
                        JSONObject dialOk = new JSONObject().put("opened", true);
                        replyResult(id, dialOk);
                    } catch (ActivityNotFoundException e) {
                        replyError(id, "\uc804\ud654 \uc571\uc774 \uc5c6\uc2b5\ub2c8\ub2e4");
                    }
                    return;
                }
                case "tab.create": {
                    // A missing or empty url opens the tab with a null url. background and private
                    // are false unless given as true. The reply carries the new tab id.
                    String url = JsonArgs.optBoundedString(p, "url", 8192);
                    if (url == null || url.length() <= 0) url = null;
                    boolean background = p.has("background") && !p.isNull("background") && JsonArgs.getBoolean("background", p);
                    boolean isPrivate = p.has("private") && !p.isNull("private") && JsonArgs.getBoolean("private", p);
                    JSONObject result = new JSONObject();
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    result.put("tabId", tabs.openTab(url, background, isPrivate));
                    replyResult(id, result);
                    return;
                }
                case "tab.close": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    String sid = parseTabId(p);
                    tabs.closeTab(sid);
                    replyOk(this, id);
                    return;
                }
                case "tab.navigate": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    String sid = parseTabId(p);
                    Object rawUrl = p.opt("url");
                    if (!(rawUrl instanceof String)) throw new BridgeException("url: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8");
                    String url = (String) rawUrl;
                    if (url.length() > 8192) throw new BridgeException("url: \ub108\ubb34 \uae40");
                    tabs.navigate(sid, url);
                    replyOk(this, id);
                    return;
                }
                case "tab.reload": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    String sid = parseTabId(p);
                    tabs.reloadTab(sid);
                    replyOk(this, id);
                    return;
                }
                case "tab.agent": {
                    // op is at most 16 chars. args is a JSON text of at most 20000 chars and
                    // defaults to "{}" when absent.
                    String agentOp = JsonArgs.getBoundedString(p, "op", 16);
                    String agentArgs = JsonArgs.optBoundedString(p, "args", 20000);
                    if (agentArgs == null) agentArgs = "{}";
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.runAgent(parseTabId(p), agentOp, agentArgs, new ResponseCallback(this, id, 1));
                    return;
                }
                case "tab.agentMode": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    String sid = parseTabId(p);
                    Object rawOn = p.opt("on");
                    if (!(rawOn instanceof Boolean)) throw new BridgeException("on: \ucc38/\uac70\uc9d3\uc774 \uc544\ub2d8");
                    tabs.setAgentMode(sid, (Boolean) rawOn);
                    replyOk(this, id);
                    return;
                }
                case "tab.extract": {
                    // maxChars is required and must lie between 1 and 200000.
                    int maxChars = JsonArgs.getIntInRange(p, "maxChars", 1, 200000);
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.extractPage(parseTabId(p), maxChars, new ResponseCallback(this, id, 2));
                    return;
                }
                case "tab.ytTranscript": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.fetchTranscript(parseTabId(p), new ResultCallback(this, id, 4));
                    return;
                }
                case "tab.platformLaunch": {
                    String appId = JsonArgs.getBoundedString(p, "appId", 32);
                    String launch = JsonArgs.getBoundedString(p, "launch", 20000);
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.launchPlatform(parseTabId(p), appId, launch, new ResultCallback(this, id, 3));
                    return;
                }
                case "tab.platformOverlay": {
                    Object rawPlan = p.opt("plan");
                    if (!(rawPlan instanceof String)) throw new BridgeException("plan: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8");
                    String plan = (String) rawPlan;
                    if (plan.length() > 200000) throw new BridgeException("plan: \ub108\ubb34 \uae40");
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.planOverlay(parseTabId(p), plan, new ResultCallback(this, id, 1));
                    return;
                }
                case "platform.account": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.requestAccountToken(parseTabId(p), new ResponseCallback(this, id, 6));
                    return;
                }
                case "tab.platformView": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.viewPlatform(parseTabId(p), new ResultCallback(this, id, 2));
                    return;
                }
                case "tab.wait": {
                    // timeoutMs must lie between 0 and 30000.
                    int timeoutMs = JsonArgs.getIntInRange(p, "timeoutMs", 0, 30000);
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.waitForTabIdle(parseTabId(p), timeoutMs, new ResultCallback(this, id, 7));
                    return;
                }
                case "tab.screenshot": {
                    // maxWidth defaults to 1280. A non-number is ignored. The abs test rejects
                    // infinity, and NaN fails the comparison, so both keep the default. No other
                    // range check is made here.
                    double maxWidth = 1280.0;
                    if (p.has("maxWidth") && !p.isNull("maxWidth")) {
                        Object rawWidth = p.opt("maxWidth");
                        Double width = (rawWidth instanceof Number) ? ((Number) rawWidth).doubleValue() : null;
                        if (width != null && Math.abs(width) <= Double.MAX_VALUE) {
                            maxWidth = width;
                        }
                    }
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.captureTab(parseTabId(p), maxWidth, new ResponseCallback(this, id, 0));
                    return;
                }
                case "tab.activate": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.activateTab(parseTabId(p));
                    replyOk(this, id);
                    return;
                }
                case "tab.back": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.goBackTab(parseTabId(p));
                    replyOk(this, id);
                    return;
                }
                case "tab.forward": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    // Acts on the tab's WebView directly. With no forward history nothing happens,
                    // but the reply is still ok.
                    WebView tabView = tabs.requireTab(parseTabId(p)).webView;
                    if (tabView.canGoForward()) {
                        tabView.goForward();
                    }
                    replyOk(this, id);
                    return;
                }
                case "tab.stop": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.stopTab(parseTabId(p));
                    replyOk(this, id);
                    return;
                }
                case "tab.print": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.printTab(parseTabId(p), this);
                    replyOk(this, id);
                    return;
                }
                case "tab.find": {
                    String fText = JsonArgs.getBoundedString(p, "text", 500);
                    // The search text must be non-empty and at most 500 chars. backwards is false
                    // unless given as true.
                    if (fText.length() == 0) throw new BridgeException("text: \ube44\uc5b4 \uc788\uc74c");
                    boolean back = p.has("backwards") && !p.isNull("backwards") && JsonArgs.getBoolean("backwards", p);
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.findInPage(parseTabId(p), fText, back, new ResultCallback(this, id, 9));
                    return;
                }
                case "tab.findClear": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    WebSession tab = tabs.requireTab(parseTabId(p));
                    // Clears the tab's pendingUrl along with its find highlights.
                    tab.pendingUrl = null;
                    tab.webView.clearMatches();
                    replyOk(this, id);
                    return;
                }
                case "tab.setDesktopMode": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    String sid = parseTabId(p);
                    Object rawOn = p.opt("on");
                    if (!(rawOn instanceof Boolean)) throw new BridgeException("on: \ucc38/\uac70\uc9d3\uc774 \uc544\ub2d8");
                    tabs.setDesktopMode(sid, (Boolean) rawOn);
                    replyOk(this, id);
                    return;
                }
                case "tab.zoom": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    String sid = parseTabId(p);
                    Object rawFactor = p.opt("factor");
                    // factor must be a finite number and is clamped to the range 0.25 to 5.0. 10
                    // becomes 5.0 and 0.1 becomes 0.25.
                    if (!(rawFactor instanceof Number)) throw new BridgeException("factor: \uc22b\uc790\uac00 \uc544\ub2d8");
                    double fRaw = ((Number) rawFactor).doubleValue();
                    if (Double.isNaN(fRaw) || Double.isInfinite(fRaw))
                        throw new BridgeException("factor: \uc22b\uc790\uac00 \uc544\ub2d8");
                    tabs.setTextZoom(sid, RangesKt.coerceIn(fRaw, 0.25, 5.0));
                    replyOk(this, id);
                    return;
                }
                case "tab.reveal": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.revealTab(parseTabId(p));
                    replyOk(this, id);
                    return;
                }
                case "tab.layout": {
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    // All five fields are required. Back registration is checked again after every
                    // layout change.
                    tabs.setViewport(JsonArgs.getDouble("x", p), JsonArgs.getDouble("y", p),
                            JsonArgs.getDouble("width", p), JsonArgs.getDouble("height", p),
                            JsonArgs.getBoolean("visible", p));
                    updateBackCallback();
                    replyOk(this, id);
                    return;
                }
                case "app.backTarget": {
                    // optBoolean gives false when on is missing or cannot be read as a boolean.
                    backTarget = p.optBoolean("on", false);
                    updateBackCallback();
                    replyResult(id, new JSONObject());
                    return;
                }
                case "chatgpt.status": {
                    runAsync(id, new NativeCallHandler(this, 2));
                    return;
                }
                case "chatgpt.signIn": {
                    if (chatgpt == null) Intrinsics.throwUninitializedPropertyAccessException("chatgpt");
                    chatgpt.signIn(new ResponseCallback(this, id, 3));
                    return;
                }
                case "chatgpt.signOut": {
                    if (chatgpt == null) Intrinsics.throwUninitializedPropertyAccessException("chatgpt");
                    chatgpt.signOut(new ResultCallback(this, id, 8));
                    return;
                }
                case "kit.load": {
                    runAsync(id, new NativeCallHandler(this, 5));
                    return;
                }
                case "kit.clear": {
                    runAsync(id, new NativeCallHandler(this, 6));
                    return;
                }
                case "kit.save": {
                    Object rawValue = p.opt("value");
                    if (!(rawValue instanceof String)) throw new BridgeException("value: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8");
                    String value = (String) rawValue;
                    // value must be a string of at most 262144 chars. The save runs on the
                    // executor.
                    if (value.length() > 262144) throw new BridgeException("value: \ub108\ubb34 \uae40");
                    runAsync(id, new BridgeTask(this, value, 2));
                    return;
                }
                case "store.get": {
                    Object rawName = p.opt("name");
                    // name must be a string of at most 64 chars.
                    if (!(rawName instanceof String)) throw new BridgeException("name: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8");
                    String name = (String) rawName;
                    if (name.length() > 64) throw new BridgeException("name: \ub108\ubb34 \uae40");
                    runAsync(id, new BridgeTask(this, name, 3));
                    return;
                }
                case "store.set": {
                    String name = JsonArgs.getBoundedString(p, "name", 64);
                    String value = JsonArgs.getBoundedString(p, "value", 262144);
                    runAsync(id, new WorkTask(this, name, value, 1));
                    return;
                }
                case "browsing.clear": {
                    Object rawKind = p.opt("kind");
                    if (!(rawKind instanceof String)) throw new BridgeException("kind: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8");
                    String kind = (String) rawKind;
                    if (kind.length() > 16) throw new BridgeException("kind: \ub108\ubb34 \uae40");
                    if (Intrinsics.areEqual(kind, "cookies")) {
                        // Web storage is wiped too. The reply comes from ReplyOkCallback after the
                        // cookies are removed, and flush writes the change to disk.
                        WebStorage.getInstance().deleteAllData();
                        CookieManager.getInstance().removeAllCookies(new ReplyOkCallback(this, id));
                        CookieManager.getInstance().flush();
                        return;
                    }
                    // Only "cookies" and "cache" are accepted. Any other kind is an error.
                    if (!Intrinsics.areEqual(kind, "cache")) {
                        throw new BridgeException("kind \ub294 cookies \u00b7 cache");
                    }
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.clearCache();
                    replyOk(this, id);
                    return;
                }
                case "blocker.status": {
                    if (blocker == null) Intrinsics.throwUninitializedPropertyAccessException("blocker");
                    replyResult(id, blocker.toJson());
                    return;
                }
                case "blocker.set": {
                    // on must be a real JSON boolean. The reply is the blocker's updated status.
                    if (blocker == null) Intrinsics.throwUninitializedPropertyAccessException("blocker");
                    Object rawOn = p.opt("on");
                    if (!(rawOn instanceof Boolean)) throw new BridgeException("on: \ucc38/\uac70\uc9d3\uc774 \uc544\ub2d8");
                    blocker.setEnabled((Boolean) rawOn);
                    replyResult(id, blocker.toJson());
                    return;
                }
                case "blocker.allowSite": {
                    // The origin is checked before the allow flag is read. The reply is the
                    // updated status.
                    String originArg = JsonArgs.getBoundedString(p, "origin", 300);
                    if (!UrlUtils.isOrigin(originArg))
                        throw new BridgeException("origin: scheme://host[:port] \ud615\uc2dd\ub9cc");
                    if (blocker == null) Intrinsics.throwUninitializedPropertyAccessException("blocker");
                    blocker.setAllowed(originArg, JsonArgs.getBoolean("allow", p));
                    replyResult(id, blocker.toJson());
                    return;
                }
                case "download.cancel": {
                    if (downloads == null) Intrinsics.throwUninitializedPropertyAccessException("downloads");
                    downloads.cancelDownload(parseDownloadId(p));
                    replyOk(this, id);
                    return;
                }
                case "download.open": {
                    String did = parseDownloadId(p);
                    if (downloads == null) Intrinsics.throwUninitializedPropertyAccessException("downloads");
                    // A null name means the file opens at once. A non-null name means the user
                    // confirms first in a dialog showing that name, and SaveCallback gets the
                    // download id.
                    String safeName = downloads.getSafeFileName(did);
                    if (safeName == null) {
                        if (downloads == null) Intrinsics.throwUninitializedPropertyAccessException("downloads");
                        downloads.openDownloadedFile(did);
                        replyOk(this, id);
                        return;
                    }
                    String confirmMessage = safeName.concat(
                            "\n\n\uc124\uce58 \u00b7 \uc2e4\ud589 \ud30c\uc77c\uc785\ub2c8\ub2e4. \ubbff\uc744 \uc218 \uc788\ub294 \uacf3\uc5d0\uc11c \ubc1b\uc740 \ud30c\uc77c\ub9cc \uc5ec\uc138\uc694.");
                    showConfirmDialog("\uc774 \ud30c\uc77c\uc744 \uc5f4\uae4c\uc694?", confirmMessage, "\uc5f4\uae30",
                            new SaveCallback(1, id, this, did));
                    return;
                }
                case "download.decide": {
                    if (downloads == null) Intrinsics.throwUninitializedPropertyAccessException("downloads");
                    String did = parseDownloadId(p);
                    Object rawAccept = p.opt("accept");
                    // accept must be a real JSON boolean.
                    if (!(rawAccept instanceof Boolean)) throw new BridgeException("accept: \ucc38/\uac70\uc9d3\uc774 \uc544\ub2d8");
                    downloads.confirmDownload(did, (Boolean) rawAccept);
                    replyOk(this, id);
                    return;
                }
                case "http.request": {
                    if (http == null) Intrinsics.throwUninitializedPropertyAccessException("http");
                    // This reply only acknowledges that the request started. The proxy was given
                    // an emit ref in onCreate.
                    http.startRequest(p);
                    replyOk(this, id);
                    return;
                }
                case "http.abort": {
                    if (http == null) Intrinsics.throwUninitializedPropertyAccessException("http");
                    String rid = JsonArgs.getBoundedString(p, "reqId", 40);
                    // reqId may be at most 40 chars and must match UrlUtils.getRequestIdPattern().
                    JsonArgs.validateFormat(rid, UrlUtils.getRequestIdPattern(), "reqId");
                    http.cancel(rid);
                    replyOk(this, id);
                    return;
                }
                case "claude.status": {
                    // These ops are answered with fixed values: status reports not installed, and
                    // ask, abort and messages.recent always reply with an error.
                    JSONObject status = new JSONObject().put("installed", false);
                    replyResult(id, status);
                    return;
                }
                case "claude.ask":
                case "claude.abort":
                    replyError(id, "\ub370\uc2a4\ud06c\ud1b1 \uc804\uc6a9");
                    return;
                case "messages.recent":
                    replyError(id, "\uba54\uc2dc\uc9c0 \uc77d\uae30\ub294 \ub9e5\uc5d0\uc11c\ub9cc");
                    return;
                case "location.get": {
                    if (locator == null) Intrinsics.throwUninitializedPropertyAccessException("locator");
                    locator.request(new ResultCallback(this, id, 5));
                    return;
                }
                case "photo.pick": {
                    PhotoPicker pp = (PhotoPicker) lazyPhotoPicker.getValue();
                    // maxSide must lie between 320 and 2048 when present; when absent it is 1568.
                    int maxSide = p.has("maxSide") ? JsonArgs.getIntInRange(p, "maxSide", 320, 2048) : 1568;
                    pp.pickImage(maxSide, new ResultCallback(this, id, 6));
                    return;
                }
                case "vault.save": {
                    String offerId = JsonArgs.getBoundedString(p, "offerId", 16);
                    // offerId is "o" followed by 1 to 9 digits. The reply is whatever redeemOffer
                    // returns.
                    JsonArgs.validateFormat(offerId, new Regex("^o[0-9]{1,9}$"), "offerId");
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    replyResult(id, tabs.redeemOffer(offerId, JsonArgs.getBoolean("accept", p)));
                    return;
                }
                case "vault.list": {
                    runAsync(id, new NativeCallHandler(this, 7));
                    return;
                }
                case "vault.fill": {
                    String entryId = JsonArgs.getBoundedString(p, "id", 40);
                    // Vault entry ids are "v" followed by 1 to 32 lowercase hex digits.
                    // vault.agentFill, vault.delete and vault.setAgent below use the same check.
                    JsonArgs.validateFormat(entryId, new Regex("^v[0-9a-f]{1,32}$"), "id");
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.fillSavedLoginPrompt(parseTabId(p), entryId, new ResponseCallback(this, id, 7));
                    return;
                }
                case "vault.agentFill": {
                    String entryId = JsonArgs.getBoundedString(p, "id", 40);
                    JsonArgs.validateFormat(entryId, new Regex("^v[0-9a-f]{1,32}$"), "id");
                    if (tabs == null) Intrinsics.throwUninitializedPropertyAccessException("tabs");
                    tabs.fillSavedLogin(parseTabId(p), entryId, new ResponseCallback(this, id, 8));
                    return;
                }
                case "vault.delete": {
                    String entryId = JsonArgs.getBoundedString(p, "id", 40);
                    JsonArgs.validateFormat(entryId, new Regex("^v[0-9a-f]{1,32}$"), "id");
                    runAsync(id, new BridgeTask(this, entryId, 4));
                    return;
                }
                case "vault.setAgent": {
                    String entryId = JsonArgs.getBoundedString(p, "id", 40);
                    JsonArgs.validateFormat(entryId, new Regex("^v[0-9a-f]{1,32}$"), "id");
                    boolean agent = JsonArgs.getBoolean("on", p);
                    runAsync(id, new UpdateEntryTask(this, entryId, agent));
                    return;
                }
                case "vault.importCsv": {
                    // Only one picker at a time. The id is stored before launch, cleared if launch
                    // fails, and otherwise answered in onActivityResult under 4103.
                    if (importRequestId != null) throw new BridgeException("\ud30c\uc77c \uc120\ud0dd\uc774 \uc774\ubbf8 \uc5f4\ub824 \uc788\uc74c");
                    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                    "text/csv", "text/comma-separated-values", "text/plain",
                                    "application/csv", "application/vnd.ms-excel"});
                    importRequestId = id;
                    try {
                        startActivityForResult(pick, 4103);
                    } catch (Exception e) {
                        importRequestId = null;
                        throw new BridgeException("\ud30c\uc77c \uc120\ud0dd \ucc3d\uc744 \uc5f4 \uc218 \uc5c6\uc74c");
                    }
                    return;
                }
                case "vault.clear": {
                    runAsync(id, new NativeCallHandler(this, 8));
                    return;
                }
                case "import.scan": {
                    // Always reports an empty sources list. import.run and import.openAccess
                    // always reply with an error.
                    JSONObject noSources = new JSONObject().put("sources", new JSONArray());
                    replyResult(id, noSources);
                    return;
                }
                case "import.run":
                case "import.openAccess":
                    replyError(id, "\ubaa8\ubc14\uc77c\uc5d0\uc11c\ub294 \ub2e4\ub978 \ube0c\ub77c\uc6b0\uc800 \uac00\uc838\uc624\uae30\ub97c \uc9c0\uc6d0\ud558\uc9c0 \uc54a\uc74c");
                    return;
                case "keys.set": {
                    String provider = JsonArgs.getBoundedString(p, "provider", 32);
                    JsonArgs.validateFormat(provider, UrlUtils.providerPattern, "provider");
                    // chatgpt, egis-account and platform are reserved and cannot be set here. The
                    // key must be 1 to 512 chars.
                    if (Intrinsics.areEqual(provider, "chatgpt"))
                        throw new BridgeException("chatgpt \ud1a0\ud070\uc740 chatgpt.signIn \uc73c\ub85c\ub9cc");
                    if (Intrinsics.areEqual(provider, "egis-account"))
                        throw new BridgeException("\uacc4\uc815 \ud1a0\ud070\uc740 account.signIn \uc73c\ub85c\ub9cc");
                    if (Intrinsics.areEqual(provider, "platform"))
                        throw new BridgeException("platform \ud1a0\ud070\uc740 \uc800\uc7a5\ud558\uc9c0 \uc54a\uc74c");
                    String apiKey = JsonArgs.getBoundedString(p, "key", 512);
                    if (apiKey.length() == 0) throw new BridgeException("key: \ube44\uc5b4 \uc788\uc74c");
                    String keyOrigin = JsonArgs.getBoundedString(p, "origin", 300);
                    if (!UrlUtils.isOrigin(keyOrigin)) throw new BridgeException("origin: scheme://host[:port] \ud615\uc2dd\ub9cc");
                    URI originUri = new URI(keyOrigin);
                    String originScheme = originUri.getScheme().toLowerCase(Locale.ROOT);
                    if (!originScheme.equals("https")) throw new BridgeException("\ud0a4\ub294 https \uc8fc\uc18c\ub85c\ub9cc \uc800\uc7a5\ud569\ub2c8\ub2e4");
                    String keyMessage = provider
                            + " \ud0a4\ub97c \uc800\uc7a5\ud569\ub2c8\ub2e4.\n\uc774 \ud0a4\ub294 \uc544\ub798 \uc8fc\uc18c\ub85c\ub9cc \ubcf4\ub0c5\ub2c8\ub2e4.\n\n"
                            + keyOrigin;
                    // The key is handed to SecretSaveConfirmCallback and goes no further unless the user
                    // confirms.
                    showConfirmDialog("API \ud0a4 \uc800\uc7a5", keyMessage, "\uc800\uc7a5",
                            new SecretSaveConfirmCallback(this, id, provider, apiKey, keyOrigin));
                    return;
                }
                case "keys.has":
                case "keys.delete": {
                    String provider = JsonArgs.getBoundedString(p, "provider", 32);
                    JsonArgs.validateFormat(provider, UrlUtils.providerPattern, "provider");
                    // keys.has accepts any valid provider, but keys.delete refuses chatgpt and
                    // egis-account. BridgeTask mode 0 is has and mode 1 is delete.
                    if (op.equals("keys.delete") && Intrinsics.areEqual(provider, "chatgpt"))
                        throw new BridgeException("chatgpt \ud1a0\ud070\uc740 chatgpt.signOut \uc73c\ub85c\ub9cc");
                    if (op.equals("keys.delete") && Intrinsics.areEqual(provider, "egis-account"))
                        throw new BridgeException("\uacc4\uc815 \ud1a0\ud070\uc740 account.signOut \uc73c\ub85c\ub9cc");
                    runAsync(id, new BridgeTask(this, provider, op.equals("keys.has") ? 0 : 1));
                    return;
                }
                case "account.signIn": {
                    if (account == null) Intrinsics.throwUninitializedPropertyAccessException("account");
                    // Sign-in and refresh answer through ResponseCallback, while status and
                    // signOut run on the executor.
                    account.startLogin(new ResponseCallback(this, id, 4));
                    return;
                }
                case "account.status": {
                    runAsync(id, new NativeCallHandler(this, 3));
                    return;
                }
                case "account.refresh": {
                    if (account == null) Intrinsics.throwUninitializedPropertyAccessException("account");
                    account.refreshAsync(new ResponseCallback(this, id, 5));
                    return;
                }
                case "account.signOut": {
                    runAsync(id, new NativeCallHandler(this, 4));
                    return;
                }
                default: {
                    // The op name is cut to 40 chars in the error text.
                    replyError(id, "\ubaa8\ub974\ub294 \uba85\ub839: ".concat(StringsKt.take(op, 40)));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 선언되지 않은 검사 예외를 그대로 다시 던진다
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause. The
        // RuntimeException return type lets callers write throw sneakyThrow(t), which ends their
        // catch block; this method itself never returns.
        throw (T) thrown;
    }
}
