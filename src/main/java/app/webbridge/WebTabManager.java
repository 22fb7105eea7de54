/*
 * Runs the browser tabs laid over the app's UI page. Each tab is a WebSession with its own WebView
 * in container, keyed in tabs by a "t"-plus-counter id. Bridge methods look a tab up with
 * requireTab and act on its WebView. Most reply through a callback gated by a BooleanRef shared
 * with a task posted for later, so a script's answer and its timer cannot both reply. Page scripts
 * report back through web message listeners, changes go out as events and through changeListener,
 * and disposeTab undoes what a tab holds. captureTab and the PDF branch of extractPage hand their
 * work to the single worker thread.
 */
package app.webbridge;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.common.util.ServiceUtils;
import app.service.TaskRunnable;
import app.service.UiActionTask;

import com.evrevik.browser.MainActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native tabs laid over the UI page: one WebView per tab ("t" + counter ids), their layout,
 * dialogs, fullscreen video and popups, the page tools that run script in a tab, the save offers
 * from login forms and the hidden page that fetches the platform account token.
 */
public final class WebTabManager {
    /**
     * Injected into every finished page. It reports login fields and submitted logins to
     * egisVault (PageMessageHandler 0), and taps and the selection menu's choice to egisPage
     * (PageMessageHandler 1).
     */
    public static final String PAGE_SCRIPT = "(function(){if(window.__egisPage)return;window.__egisPage=1;"
            + "function post(o,m){try{o.postMessage(JSON.stringify(m));}catch(e){}}"
            + "var n=document.querySelectorAll('input[type=password]').length;"
            + "if(n)post(window.egisVault,{t:'fields',n:n});"
            + "document.addEventListener('submit',function(e){var f=e.target,p=f.querySelector('input[type=password]');"
            + "if(!p||!p.value)return;var u=f.querySelector('input[type=email],input[type=text],input:not([type])');"
            + "post(window.egisVault,{t:'offer',u:u?u.value:'',p:p.value});},true);"
            + "var bar=null;document.addEventListener('pointerdown',function(e){if(!bar||!bar.contains(e.target))post(window.egisPage,{id:'tap'});},true);"
            + "document.addEventListener('selectionchange',function(){if(!String(getSelection()).trim()){if(bar)bar.remove();bar=null;return;}"
            + "if(bar)return;bar=document.createElement('div');"
            + "bar.style.cssText='position:fixed;left:8px;bottom:8px;z-index:2147483647;background:#222;border-radius:8px;padding:4px';"
            + "[['summarize','\uc694\uc57d'],['translate','\ubc88\uc5ed'],['ask','\uc9c8\ubb38']].forEach(function(a){var b=document.createElement('button');"
            + "b.textContent=a[1];b.style.cssText='margin:2px;color:#fff;background:none;border:0;font:14px sans-serif';"
            + "b.onpointerdown=function(e){e.preventDefault();post(window.egisPage,{id:a[0],text:String(getSelection())});};bar.appendChild(b);});"
            + "document.documentElement.appendChild(bar);});})()";

    /** Run on the portal's JWKS page with the nonce; posts {nonce, token} to egisToken (null token = failed). */
    public static final String tokenScript = "function(nonce){function done(t){egisToken.postMessage(JSON.stringify({nonce:nonce,token:t}));}"
            + "fetch('/api/common/app-token',{credentials:'include'}).then(function(r){return r.ok?r.json():null;})"
            + ".then(function(j){done(j&&typeof j.token==='string'?j.token:'');},function(){done(null);});}";

    /** (username, password, expectedUrl): fills the login form, returns the JSON text {filled, moved}. */
    public static final String FILL_SCRIPT = "function(u,p,url){if(location.href!==url)return JSON.stringify({filled:0,moved:true});"
            + "var n=0,pw=document.querySelector('input[type=password]');"
            + "function set(e,v){e.focus();e.value=v;e.dispatchEvent(new Event('input',{bubbles:true}));"
            + "e.dispatchEvent(new Event('change',{bubbles:true}));n++;}"
            + "if(pw){var us=(pw.form||document).querySelectorAll('input[type=email],input[type=text],input:not([type])');"
            + "if(u&&us.length)set(us[0],u);set(pw,p);}return JSON.stringify({filled:n,moved:false});}";

    /** (maxChars): the page text and facts TextExtractCallback expects, as JSON text. */
    public static final String EXTRACT_SCRIPT = "function(max){var t=document.body?document.body.innerText:'',"
            + "m=document.querySelector('meta[name=description]');"
            + "return JSON.stringify({url:location.href,title:document.title,lang:document.documentElement.lang||'',"
            + "description:m?m.content:'',text:t.slice(0,max),length:t.length,selection:String(getSelection()),"
            + "challenge:!!document.querySelector('#challenge-form,iframe[src*=\"challenges.cloudflare.com\"],iframe[src*=\"recaptcha\"]')});}";

    /**
     * (op, argsJson) for tab.agent: snapshot lists the page's controls (never password values),
     * click and type act on a control by index i or point x,y, scroll moves by dy. Returns JSON text.
     */
    public static final String AGENT_SCRIPT = "function(op,a){a=JSON.parse(a);var r={ok:true},"
            + "L=document.querySelectorAll('a[href],button,input,select,textarea,[role=button],[onclick]'),"
            + "e=a.i!=null?L[a.i]:a.x!=null?document.elementFromPoint(a.x,a.y):null;"
            + "if(op==='snapshot'){r.url=location.href;r.title=document.title;r.items=[];"
            + "for(var i=0;i<L.length&&r.items.length<300;i++){var b=L[i].getBoundingClientRect();if(!b.width||!b.height)continue;"
            + "r.items.push({i:i,tag:L[i].tagName.toLowerCase(),text:(L[i].innerText||(L[i].type==='password'?'':L[i].value)"
            + "||L[i].placeholder||L[i].getAttribute('aria-label')||'').trim().slice(0,80),"
            + "x:Math.round(b.left+b.width/2),y:Math.round(b.top+b.height/2)});}}"
            + "else if(op==='click'||op==='type'){if(!e)return JSON.stringify({ok:false,error:'\uc694\uc18c \uc5c6\uc74c'});e.focus();"
            + "if(op==='click')e.click();else{e.value=a.text||'';e.dispatchEvent(new Event('input',{bubbles:true}));"
            + "e.dispatchEvent(new Event('change',{bubbles:true}));}}"
            + "else if(op==='scroll')scrollBy(0,a.dy||innerHeight*0.8);"
            + "else r={ok:false,error:'\ubaa8\ub974\ub294 \ub3d9\uc791'};return JSON.stringify(r);}";

    /**
     * (fn, out, args): calls the platform page's window.egisPlatform[fn](...args) and leaves the
     * JSON text of its answer in window[out], where PollTask picks it up.
     */
    public static final String PLATFORM_SCRIPT = "function(fn,out,a){window[out]=undefined;"
            + "Promise.resolve().then(function(){return window.egisPlatform[fn].apply(null,a);})"
            + ".then(function(r){window[out]=JSON.stringify(Object.assign({ok:true},r));},"
            + "function(e){window[out]=JSON.stringify({ok:false,error:String(e&&e.message||e)});});}";

    /** Reads a YouTube watch page's first caption track into window.__egisYtOut. */
    public static final String TRANSCRIPT_SCRIPT = "(function(){window.__egisYtOut=undefined;"
            + "function out(o){window.__egisYtOut=JSON.stringify(o);}"
            + "try{var p=window.ytInitialPlayerResponse,d=p.videoDetails||{},"
            + "t=p.captions.playerCaptionsTracklistRenderer.captionTracks[0];"
            + "fetch(t.baseUrl+'&fmt=json3').then(function(r){return r.json();}).then(function(j){"
            + "out({ok:true,title:d.title||'',channel:d.author||'',lang:t.languageCode||'',"
            + "lines:(j.events||[]).filter(function(e){return e.segs;}).map(function(e){"
            + "return[e.tStartMs/1000,e.segs.map(function(s){return s.utf8;}).join('').trim()];})});},"
            + "function(e){out({ok:false,error:String(e)});});}catch(e){out({ok:false,error:'\uc790\ub9c9 \uc5c6\uc74c'});}})()";

    public final MainActivity activity;
    public final FrameLayout container;
    public final JsBridgeCall events;
    /** Told whenever fullscreen, the active tab, the layout or a tab's history changes. */
    public final Function0 changeListener;
    /** Recreates the activity after a renderer crash. */
    public final Function0 onRendererGone;
    public final DomainBlocker blocker;
    public final DownloadManager downloads;
    public final PermissionManager permissions;
    public final CredentialVault vault;
    /** True while password saving is off. */
    public final Function0 passwordSavingOff;
    /**
     * Timers and deferred steps are posted here, so they run on the main thread, where WebViews
     * have to be used.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so work handed to it runs in submission order.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
    /**
     * Insertion-ordered, so applyLayout and destroy walk the tabs in creation order.
     */
    public final LinkedHashMap<String, WebSession> tabs = new LinkedHashMap<>();
    /** offerId -> (tabId, origin, username in title, password in url, expiry in timestamp). */
    public final LinkedHashMap<String, TabRecord> pendingOffers = new LinkedHashMap<>();
    /** Credential id -> elapsedRealtime of the user's last fill confirmation. */
    public final HashMap<String, Long> pendingFills = new HashMap<>();
    /** Waiting platform token callers: key -> (tabId, or null for the raw token; callback). */
    public final HashMap<String, Pair<String, Function2>> pendingCalls = new HashMap<>();
    /**
     * Each is computed on its first getValue. createTab and setDesktopMode switch between
     * appUserAgent and desktopUserAgent.
     */
    public final Lazy defaultUserAgent = LazyKt.lazy(new UserAgentProvider(this, 0));
    public final Lazy appUserAgent = LazyKt.lazy(new UserAgentProvider(this, 1));
    public final Lazy desktopUserAgent = LazyKt.lazy(new UserAgentProvider(this, 2));
    /**
     * Null when no tab is active; disposeTab clears it when the active tab goes.
     */
    public String activeTabId;
    public int offerCounter;
    /**
     * Only ever incremented, so this manager never reuses an id: t1, t2, and so on.
     */
    public int tabCounter;
    /**
     * Non-null while a token fetch is running, and holds the nonce the hidden page has to echo
     * back.
     */
    public String pendingNonce;
    public WebView tokenView;
    /**
     * customView, its container, its callback and fullscreenTabId are cleared together by
     * exitFullscreen; customView being non-null is the fullscreen test used by back handling.
     */
    public View customView;
    public FrameLayout customViewContainer;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public String fullscreenTabId;
    /** The tab area in px, and whether the page shows it (tab.layout). */
    public int left, top, width, height;
    public boolean viewVisible;

    public WebTabManager(MainActivity activity, FrameLayout container, JsBridgeCall events, Function0 changeListener,
            Function0 onRendererGone, DomainBlocker blocker, DownloadManager downloads, PermissionManager permissions,
            CredentialVault vault, Function0 passwordSavingOff) {
        this.activity = activity;
        this.container = container;
        this.events = events;
        this.changeListener = changeListener;
        this.onRendererGone = onRendererGone;
        this.blocker = blocker;
        this.downloads = downloads;
        this.permissions = permissions;
        this.vault = vault;
        this.passwordSavingOff = passwordSavingOff;
    }

    // ---- helpers shared with the tab-side classes

    public static void completeOnce(Ref.BooleanRef done, Function1 callback, JSONObject result) {
        // done is the gate a result path and its timer share: whichever calls first answers, and
        // the other finds done set and does nothing.
        if (!done.element) {
            done.element = true;
            callback.invoke(result);
        }
    }

    /**
     * Null for a missing key, a non-number (a numeric string such as "5" included), NaN or
     * ±Infinity; 1.5 comes back as 1.5.
     */
    public static Double asFiniteNumber(String key, JSONObject json) {
        Object value = json.opt(key);
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        return Double.isNaN(number) || Double.isInfinite(number) ? null : number;
    }

    /** The string under key cut to max chars; "" when missing or not a string. */
    public static String stringField(JSONObject json, String key, int max) {
        Object value = json.opt(key);
        // take counts UTF-16 chars: a 10-char value with max 4 keeps its first 4 chars.
        return value instanceof String ? StringsKt.take((String) value, max) : "";
    }

    /** tab.extract's reply from EXTRACT_SCRIPT's result, in PdfExtractTask's shape. */
    public static JSONObject sanitizePageInfo(JSONObject page, int maxChars) throws JSONException {
        String text = stringField(page, "text", maxChars);
        // The page's reported total length is used, but never less than the kept text. length
        // 50000 with maxChars 20000 gives truncated true; a missing length falls back to
        // text.length() and gives truncated false.
        int length = Math.max(page.optInt("length", text.length()), text.length());
        // Each string has its own cap, and challenge is true only for a real boolean true. pdf
        // false and an empty frames array give page replies the same keys as PDF ones.
        return new JSONObject().put("url", stringField(page, "url", 8192)).put("title", stringField(page, "title", 500))
                .put("lang", stringField(page, "lang", 40)).put("description", stringField(page, "description", 1000))
                .put("text", text).put("selection", stringField(page, "selection", 10000)).put("length", length)
                .put("truncated", length > text.length()).put("challenge", Boolean.TRUE.equals(page.opt("challenge")))
                .put("pdf", false).put("frames", new JSONArray());
    }

    /** tab.agent's reply: the script's result with ok a boolean and error a short string. */
    public static JSONObject sanitizeResult(String op, JSONObject args, JSONObject result) throws JSONException {
        // Anything but boolean true, the string "true" included, becomes false.
        result.put("ok", Boolean.TRUE.equals(result.opt("ok")));
        // A non-string error becomes ""; a string one is cut to 200 chars.
        if (result.has("error")) result.put("error", stringField(result, "error", 200));
        return result;
    }

    /** Navigation rule for popup tabs (those with an opener in baseUrl). */
    public static boolean allowNavigation(WebTabManager manager, WebSession tab, String url) {
        // Only the URL is checked: any http(s) URL with a host passes.
        return UrlUtils.isHttpUrlWithHost(url);
    }

    /** Local and private hosts are off limits while a tab is kept alive or in agent mode. */
    public static boolean isPrivateTarget(WebSession tab, String url) {
        // Both parts must hold, so an ordinary tab that is neither kept alive nor in agent mode is
        // never refused here. What counts as local or private is decided by UrlUtils.
        return (tab.keepAlive || tab.agentMode) && UrlUtils.isLocalOrPrivateHost(Uri.parse(url).getHost());
    }

    /** Records the page URL, host and origin. */
    public static void updateTabUrl(WebTabManager manager, WebSession tab, String url) {
        // A null url is stored as "", so this method never puts null in pageUrl, pageHost or
        // pageOrigin.
        if (url == null) url = "";
        tab.pageUrl = url;
        tab.pageHost = hostOf(url);
        tab.pageOrigin = ServiceUtils.normalizeOrigin(url);
        // refreshTab sends tab.state and then tells changeListener.
        manager.refreshTab(tab);
    }

    public static String hostOf(String url) {
        String host = Uri.parse(url).getHost();
        // Uri.getHost is null for strings without a host; "" is returned instead, so callers can
        // test length() directly.
        return host == null ? "" : host;
    }

    public static boolean canFill(WebTabManager manager, WebSession tab, String siteKey) {
        // All four must hold: the map still holds this exact tab for its id, it is the active tab,
        // it isn't closing, and its page URL equals siteKey exactly. A fill confirmed on one page
        // is therefore refused once the tab has navigated away.
        return manager.tabs.get(tab.sessionId) == tab && tab.sessionId.equals(manager.activeTabId) && !tab.closing
                && siteKey.equals(tab.pageUrl);
    }

    /** Fills the saved login into the tab's form; replies {filled, by: source}. */
    public static void fill(ResponseCallback callback, WebTabManager manager, String credentialId, String siteKey,
            WebSession tab, String source) {
        // The credential is looked up again by id, so one deleted since the prompt gets an error
        // reply instead of being filled.
        Credential credential = manager.credential(credentialId);
        if (credential == null) {
            callback.invoke(null, "\uc800\uc7a5\ub41c \ub85c\uadf8\uc778 \uc5c6\uc74c");
            return;
        }
        Ref.BooleanRef done = new Ref.BooleanRef();
        // done goes both to the task posted for 5 s later and to FillResultCallback, along with
        // the task itself.
        TaskRunnable timeout = new TaskRunnable(19, done, callback);
        manager.handler.postDelayed(timeout, 5000L);
        // JSONObject.quote makes each value a quoted JS string literal with escapes, so quotes or
        // backslashes in a password stay inside the literal. The script also compares siteKey with
        // location.href before touching the form.
        tab.webView.evaluateJavascript("(" + FILL_SCRIPT + ")(" + JSONObject.quote(credential.username) + ", "
                + JSONObject.quote(credential.password) + ", " + JSONObject.quote(siteKey) + ")",
                new FillResultCallback(done, manager, timeout, credentialId, callback, source, 0));
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException. A
     * null value makes put remove the key, so json("tabId", null) gives {}.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            // put's JSONException, for example a NaN number, is rethrown as-is without being
            // declared.
            throw sneakyThrow(e);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    Credential credential(String id) {
        // Scans a fresh copy of all entries; the result is null when no id matches.
        for (Credential c : vault.loadEntries()) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    // ---- tabs

    public WebSession requireTab(String tabId) throws BridgeException {
        // An unknown or already disposed id fails here with a BridgeException, before any WebView
        // is touched.
        WebSession tab = tabs.get(tabId);
        if (tab == null) throw new BridgeException("\ud0ed \uc5c6\uc74c", 0);
        return tab;
    }

    public String openTab(String url, boolean background, boolean isPrivate) throws BridgeException {
        // A null url opens an empty tab; any other URL that isn't http(s) with a host is refused
        // before a tab exists.
        if (url != null && !UrlUtils.isHttpUrlWithHost(url)) throw new BridgeException("url: http(s) \uc8fc\uc18c\ub9cc", 0);
        WebSession tab = createTab(null, false, isPrivate);
        if (url != null) {
            // Same marking as navigate: lastTitle records the requested URL, and closed is set,
            // which emitTabState reports as loading and waitForTabIdle waits on.
            tab.lastTitle = url;
            tab.closed = true;
            tab.webView.loadUrl(url);
        }
        // A background tab stays GONE, because applyLayout shows only the active tab.
        if (!background) activateTab(tab.sessionId);
        return tab.sessionId;
    }

    /**
     * baseUrl is the opener's tab id for popups (null for tabs the page opens); persistent marks a
     * private tab, which runs in its own WebView profile.
     */
    public WebSession createTab(String baseUrl, boolean keepAlive, boolean persistent) throws BridgeException {
        // Checked first, so no WebView is built when the private-tab feature is missing.
        if (persistent && !WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            throw new BridgeException("\ube44\uacf5\uac1c \ud0ed\uc744 \uc9c0\uc6d0\ud558\uc9c0 \uc54a\uc74c", 0);
        }
        WebView view = new WebView(activity);
        // Every private tab uses the one "private" profile, so private tabs share its cookies and
        // storage with each other but not with normal tabs.
        if (persistent) {
            ProfileStore.getInstance().getOrCreateProfile("private");
            WebViewCompat.setProfile(view, "private");
        }
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Multiple windows must be on for the chrome client to be asked about new windows.
        // Automatic opening lets scripts open them without a gesture; such popups are counted
        // against the bridge budget set by setPopupOwner.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUserAgentString((String) appUserAgent.getValue());
        // Pre-increment, so the first tab is t1.
        WebSession tab = new WebSession("t" + ++tabCounter, view, baseUrl, keepAlive, persistent);
        tab.pageHost = "";
        // Each tab starts with its own budget counter; setPopupOwner replaces it for popups.
        tab.bridge = new Ref.IntRef();
        view.setWebViewClient(new BrowserWebViewClient(tab, this));
        view.setWebChromeClient(new TabChromeClient(tab, this));
        view.setDownloadListener(new DownloadStartListener(tab, this));
        view.setFindListener(new FindResultListener(tab, this));
        // Any origin may post on these two channels, including any frame's origin.
        // PageMessageHandler modes 0 and 1 keep the vault and page paths apart.
        WebViewCompat.addWebMessageListener(view, "egisVault", SetsKt.setOf("*"), new PageMessageHandler(this, tab, 0));
        WebViewCompat.addWebMessageListener(view, "egisPage", SetsKt.setOf("*"), new PageMessageHandler(this, tab, 1));
        // Added hidden with the current layout; visibility is left to applyLayout. The tab enters
        // the map only after all its listeners are set.
        view.setVisibility(View.GONE);
        container.addView(view, layoutParams());
        tabs.put(tab.sessionId, tab);
        // Popups are announced together with their opener's id.
        if (baseUrl != null) events.invoke("tab.popup", json("tabId", tab.sessionId, "openerId", baseUrl));
        return tab;
    }

    /** A popup spends its opener's budget of popups opened without a gesture. */
    public void setPopupOwner(WebSession child, Ref.IntRef budget) {
        // The child now changes the same IntRef as its opener instead of the fresh one createTab
        // gave it.
        child.bridge = budget;
    }

    public void closeTab(String tabId) throws BridgeException {
        WebSession tab = requireTab(tabId);
        // closing takes effect at once, so canFill refuses the tab immediately; the rest is posted
        // as a TabTimeoutTask.
        tab.closing = true;
        handler.post(new TabTimeoutTask(this, tab, 0));
    }

    public void navigate(String tabId, String url) throws BridgeException {
        WebSession tab = requireTab(tabId);
        if (!UrlUtils.isHttpUrlWithHost(url)) throw new BridgeException("url: http(s) \uc8fc\uc18c\ub9cc", 0);
        // A PDF opened this way is shown in the tab without a download question.
        tab.lastTitle = url;
        // Marked as loading before the load starts, so a waitForTabIdle right after this call
        // waits for it.
        tab.closed = true;
        tab.webView.loadUrl(url);
    }

    public void reloadTab(String tabId) throws BridgeException {
        WebSession tab = requireTab(tabId);
        tab.closed = true;
        // reload also marks the tab as loading.
        tab.webView.reload();
    }

    public void stopTab(String tabId) throws BridgeException {
        requireTab(tabId).webView.stopLoading();
    }

    public void goBackTab(String tabId) throws BridgeException {
        WebView view = requireTab(tabId).webView;
        // With no history, nothing happens and no error is raised.
        if (view.canGoBack()) view.goBack();
    }

    public void activateTab(String tabId) throws BridgeException {
        // The id is checked before activeTabId changes, so an unknown id leaves the current tab on
        // screen.
        requireTab(tabId);
        activeTabId = tabId;
        applyLayout();
        changeListener.invoke();
    }

    /** Keeps a popup past its 10 s trial and shows it. */
    public void revealTab(String tabId) throws BridgeException {
        requireTab(tabId).keepAlive = true;
        activateTab(tabId);
    }

    public void disposeTab(WebSession tab, boolean notify) {
        // Returns at once if the tab was already removed or its id now maps to another tab, so a
        // second dispose does nothing.
        if (tabs.get(tab.sessionId) != tab) return;
        tabs.remove(tab.sessionId);
        // Permission prompts, the page dialog and fullscreen tied to this tab end first.
        // Dismissing the dialog cancels its JsResult through DialogDismissListener.
        permissions.cancelForTab(tab.sessionId);
        if (tab.dialog != null) tab.dialog.dismiss();
        if (tab.sessionId.equals(fullscreenTabId)) exitFullscreen();
        UiActionTask find = tab.pendingReply;
        // A pending find reply is taken off the handler and run now, so its caller still gets an
        // answer.
        if (find != null) {
            handler.removeCallbacks(find);
            find.run();
        }
        // Waiters are copied and the list cleared before any is called, so one that adds a waiter
        // can't disturb the loop. Each gets false, which waitForTabIdle turns into {ok:false}.
        List waiters = CollectionsKt.toList(tab.loadWaiters);
        tab.loadWaiters.clear();
        for (Object waiter : waiters) ((Function1) waiter).invoke(false);
        if (tab.sessionId.equals(activeTabId)) activeTabId = null;
        // The WebView is released on a later handler turn, the same TaskRunnable mode 22 that
        // resetPending uses for tokenView.
        handler.post(new TaskRunnable(22, tab.webView, this));
        // notify false removes the tab without a tab.closed event.
        if (notify) events.invoke("tab.closed", json("tabId", tab.sessionId));
        changeListener.invoke();
    }

    public void reportBlocked(WebSession tab, String url, String reason) {
        events.invoke("tab.blocked", json("tabId", tab.sessionId, "url", url, "reason", reason));
    }

    public void onNavigate(String url) {
        changeListener.invoke();
    }

    public void emitTabState(WebSession tab) {
        // A tab that is no longer registered emits nothing, so late WebView callbacks from a
        // disposed tab stay silent.
        if (tabs.get(tab.sessionId) != tab) return;
        WebView view = tab.webView;
        String url = view.getUrl();
        String title = view.getTitle();
        // The event's progress, loading and blocked values are the tab's retryCount, closed and
        // counter fields; a null URL or title is sent as "".
        events.invoke("tab.state", json("tabId", tab.sessionId, "url", url == null ? "" : url,
                "title", title == null ? "" : title, "progress", tab.retryCount, "loading", tab.closed,
                "blocked", tab.counter.get(), "busy", tab.busy, "canGoBack", view.canGoBack(),
                "canGoForward", view.canGoForward()));
    }

    /** State after a load starts or finishes, when the history may have changed too. */
    public void refreshTab(WebSession tab) {
        emitTabState(tab);
        changeListener.invoke();
    }

    public boolean isForegroundTab(WebSession tab) {
        // Registered, active and with the tab area shown: showJsDialog uses this test before a
        // page may open a dialog.
        return tabs.get(tab.sessionId) == tab && tab.sessionId.equals(activeTabId) && viewVisible;
    }

    // ---- layout

    public float density() {
        return activity.getResources().getDisplayMetrics().density;
    }

    FrameLayout.LayoutParams layoutParams() {
        // Every tab gets the same size and margins, so all tabs sit in one spot and only their
        // visibility differs.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    void applyLayout() {
        for (WebSession tab : tabs.values()) {
            tab.webView.setLayoutParams(layoutParams());
            // At most the active tab is visible, and none is while viewVisible is false.
            tab.webView.setVisibility(viewVisible && tab.sessionId.equals(activeTabId) ? View.VISIBLE : View.GONE);
        }
    }

    /** The tab area in CSS px of the UI page. */
    public void setViewport(double x, double y, double w, double h, boolean visible) {
        float density = density();
        // CSS px are scaled by density and rounded: x 10.4 at density 2.5 gives left 26. Negative
        // widths and heights are clamped to 0; left and top may go negative.
        left = (int) Math.round(x * density);
        top = (int) Math.round(y * density);
        width = (int) Math.max(0, Math.round(w * density));
        height = (int) Math.max(0, Math.round(h * density));
        viewVisible = visible;
        applyLayout();
        changeListener.invoke();
    }

    public void setDesktopMode(String tabId, boolean on) throws BridgeException {
        WebView view = requireTab(tabId).webView;
        WebSettings settings = view.getSettings();
        // Desktop mode also turns on the wide viewport and overview mode, so pages lay out at
        // desktop width zoomed out. The reload makes the page load again with the new user agent.
        settings.setUserAgentString((String) (on ? desktopUserAgent : appUserAgent).getValue());
        settings.setUseWideViewPort(on);
        settings.setLoadWithOverviewMode(on);
        view.reload();
    }

    public void setTextZoom(String tabId, double factor) throws BridgeException {
        // Text zoom is an int percent: factor 1.25 becomes 125.
        requireTab(tabId).webView.getSettings().setTextZoom((int) Math.round(factor * 100));
    }

    // ---- page tools

    public void runAgent(String tabId, String op, String args, ResponseCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        // busy is broadcast at once, and a TabTimeoutTask is posted for 1 s later.
        tab.busy = true;
        emitTabState(tab);
        handler.postDelayed(new TabTimeoutTask(tab, this), 1000L);
        Ref.BooleanRef done = new Ref.BooleanRef();
        TaskRunnable timeout = new TaskRunnable(23, done, callback);
        // Agent actions get 15 s before the task sharing done can answer, against 5 s for a fill.
        handler.postDelayed(timeout, 15000L);
        // Both values go in as quoted JS strings. AGENT_SCRIPT calls JSON.parse on args itself, so
        // args must be JSON text.
        tab.webView.evaluateJavascript("(" + AGENT_SCRIPT + ")(" + JSONObject.quote(op) + ", " + JSONObject.quote(args) + ")",
                new FillResultCallback(done, this, timeout, args, callback, op, 1));
    }

    /** Agent mode: taps are reported and local hosts are off limits. */
    public void setAgentMode(String tabId, boolean on) throws BridgeException {
        requireTab(tabId).agentMode = on;
    }

    public void extractPage(String tabId, int maxChars, ResponseCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        Ref.BooleanRef done = new Ref.BooleanRef();
        // equals(null) is false, so a tab whose WebView has no URL takes the script path.
        String url = tab.webView.getUrl();
        // A PDF the tab shows in place of its page (DownloadStartListener) is read natively.
        if (tab.lastUrl.length() != 0 && tab.lastUrl.equals(url)) {
            // The native read gets 30 s and runs on worker with the tab's own user agent; the
            // script path below gets 10 s.
            TimeoutNotice timeout = new TimeoutNotice(done, callback, 1);
            handler.postDelayed(timeout, 30000L);
            worker.execute(new AsyncRequestTask(this, url, tab.webView.getSettings().getUserAgentString(), maxChars, tab,
                    done, timeout, callback));
            return;
        }
        TimeoutNotice timeout = new TimeoutNotice(done, callback, 0);
        handler.postDelayed(timeout, 10000L);
        // maxChars is an int, so it goes into the script without quotes.
        tab.webView.evaluateJavascript("(" + EXTRACT_SCRIPT + ")(" + maxChars + ")",
                new TextExtractCallback(done, this, timeout, callback, maxChars));
    }

    /** A JPEG of the tab view at most maxWidth px wide. */
    public void captureTab(String tabId, double maxWidth, ResponseCallback callback) throws BridgeException {
        WebView view = requireTab(tabId).webView;
        int w = view.getWidth();
        int h = view.getHeight();
        // A size of 0 means no layout has happened, so there is nothing to draw.
        if (w <= 0 || h <= 0) {
            callback.invoke(null, "\ud654\uba74\uc744 \ucc0d\uc9c0 \ubabb\ud568");
            return;
        }
        // The image is only ever shrunk: maxWidth 540 on a 1080×2000 view gives scale 0.5 and a
        // 540×1000 bitmap, and a larger maxWidth keeps 1080×2000. Each side is at least 1 px.
        double scale = Math.min(1.0, maxWidth / w);
        int bw = (int) Math.max(1, Math.round(w * scale));
        int bh = (int) Math.max(1, Math.round(h * scale));
        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas scale maps the view's full size onto the smaller bitmap.
        canvas.scale((float) bw / w, (float) bh / h);
        // Drawing happens here on the calling thread; only the bitmap and the view's size in CSS
        // px (w / density) go to worker.
        view.draw(canvas);
        float density = density();
        worker.execute(new BitmapEncodeTask(bitmap, bw, bh, w / density, h / density, this, callback));
    }

    /** {ok:true} once the tab is not loading, {ok:false} after ms or when the tab goes. */
    public void waitForTabIdle(String tabId, int ms, ResultCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        // closed false means the tab isn't loading, so the reply comes at once.
        if (!tab.closed) {
            callback.invoke(json("ok", true));
            return;
        }
        Ref.BooleanRef done = new Ref.BooleanRef();
        TaskRunnable timeout = new TaskRunnable(18, done, callback);
        // The waiter takes the timer off the handler and answers through done. disposeTab calls it
        // with false when the tab goes.
        Function1<Boolean, Unit> waiter = ok -> {
            handler.removeCallbacks(timeout);
            completeOnce(done, callback, json("ok", ok));
            return Unit.INSTANCE;
        };
        tab.loadWaiters.add(waiter);
        // ms goes straight to postDelayed, so 0 or a negative value lets the timer run on the next
        // turn.
        handler.postDelayed(timeout, ms);
    }

    public void launchPlatform(String tabId, String appId, String launch, ResultCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        // The evaluateJavascript result is ignored, because the answer is read later from
        // window.__egisLaunchOut. The arguments pass through JSONArray and arrive as a JS array
        // literal.
        tab.webView.evaluateJavascript("(" + PLATFORM_SCRIPT + ")('launch','__egisLaunchOut',"
                + new JSONArray(Arrays.asList(appId, launch)) + ")", null);
        // Each platform call posts its own PollTask with a fresh done and the start time; modes 0
        // to 3 go with launch, plan, view and transcript.
        handler.post(new PollTask(new Ref.BooleanRef(), this, tab, SystemClock.uptimeMillis(), callback, 0));
    }

    public void planOverlay(String tabId, String plan, ResultCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        // drawingPlan is set before the script runs.
        tab.drawingPlan = true;
        tab.webView.evaluateJavascript("(" + PLATFORM_SCRIPT + ")('drawPlan','__egisPlanOut',"
                + new JSONArray(Arrays.asList(plan)) + ")", null);
        handler.post(new PollTask(new Ref.BooleanRef(), this, tab, SystemClock.uptimeMillis(), callback, 1));
    }

    public void viewPlatform(String tabId, ResultCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        tab.webView.evaluateJavascript("(" + PLATFORM_SCRIPT + ")('view','__egisViewOut',[])", null);
        handler.post(new PollTask(new Ref.BooleanRef(), this, tab, SystemClock.uptimeMillis(), callback, 2));
    }

    public void fetchTranscript(String tabId, ResultCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        tab.webView.evaluateJavascript(TRANSCRIPT_SCRIPT, null);
        handler.post(new PollTask(new Ref.BooleanRef(), this, tab, SystemClock.uptimeMillis(), callback, 3));
    }

    /** platform.account: {signedIn} from the platform token. */
    public void requestAccountToken(String tabId, ResponseCallback callback) throws BridgeException {
        // The tab is only checked for existence. Its id becomes the owner, so the caller gets
        // {signedIn} rather than the raw token.
        requireTab(tabId);
        requestToken(tabId, callback);
    }

    /**
     * Queues a token caller (owner null: it gets the raw token string) and, unless a fetch runs,
     * loads the portal's JWKS page in a hidden WebView, where tokenScript posts the token back.
     */
    public void requestToken(String owner, Function2 callback) {
        String key = UUID.randomUUID().toString();
        pendingCalls.put(key, new Pair<>(owner, callback));
        // Every caller gets its own 20 s timer keyed by a random UUID, even when it joins a fetch
        // that is already running.
        handler.postDelayed(new PendingTask(this, key, 0), 20000L);
        // Only one fetch runs at a time: a later caller waits for the running fetch's
        // resetPending.
        if (pendingNonce != null) return;
        String nonce = UUID.randomUUID().toString();
        pendingNonce = nonce;
        WebView view = new WebView(activity);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new TokenWebViewClient(new Ref.BooleanRef(), this, nonce));
        // Messages count only from that one origin, only from the main frame, and only when they
        // echo the current nonce. An unparsable message is dropped and the fetch is left to its
        // timers.
        WebViewCompat.addWebMessageListener(view, "egisToken", SetsKt.setOf("https://map.portal.example"),
                (v, message, origin, isMainFrame, reply) -> {
                    JSONObject answer;
                    try {
                        answer = new JSONObject(message.getData());
                    } catch (Exception e) {
                        return;
                    }
                    if (isMainFrame && nonce.equals(pendingNonce) && nonce.equals(answer.optString("nonce"))) {
                        // A JSON null token means failure. "" means the page answered without a
                        // token, which callers see as signedIn false.
                        resetPending(answer.isNull("token") ? null : answer.optString("token"));
                    }
                });
        tokenView = view;
        view.loadUrl("https://map.portal.example/api/common/app-token/jwks.json");
        // A second timer for the whole fetch, keyed by the nonce rather than by a caller key.
        handler.postDelayed(new PendingTask(this, nonce, 1), 15000L);
    }

    /** Ends the token fetch and answers every waiting caller; null means it failed. */
    public void resetPending(String token) {
        // pendingNonce is cleared first, so late messages from the old page fail the nonce check.
        // The hidden view is released on a later handler turn.
        pendingNonce = null;
        if (tokenView != null) handler.post(new TaskRunnable(22, tokenView, this));
        tokenView = null;
        // Callers are copied and the map cleared before anyone is answered, so a callback that
        // calls requestToken starts a fresh fetch with an empty queue.
        List calls = CollectionsKt.toList(pendingCalls.values());
        pendingCalls.clear();
        for (Object item : calls) {
            Pair call = (Pair) item;
            Function2 callback = (Function2) call.getSecond();
            // An owner of null gets the raw token string, and the others get {signedIn: token not
            // empty}: a token of "" gives {signedIn:false}.
            if (token == null) callback.invoke(null, "\uacc4\uc815 \ud655\uc778 \uc2e4\ud328");
            else callback.invoke(call.getFirst() == null ? token : json("signedIn", token.length() != 0), null);
        }
    }

    // ---- find and print

    public void findInPage(String tabId, String text, boolean backwards, ResultCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        // A find that is still waiting is answered before the new one replaces it, so its caller
        // isn't left without a reply.
        if (tab.pendingReply != null) {
            handler.removeCallbacks(tab.pendingReply);
            tab.pendingReply.run();
        }
        tab.pendingCallback = callback;
        tab.pendingReply = new UiActionTask(5, tab);
        handler.postDelayed(tab.pendingReply, 5000L);
        // Searching the same text as last time moves to the next or previous match; new text
        // starts over with findAllAsync. findNext takes "forward", hence !backwards.
        if (text.equals(tab.pendingUrl)) {
            tab.webView.findNext(!backwards);
        } else {
            tab.pendingUrl = text;
            tab.webView.findAllAsync(text);
        }
    }

    public void printTab(String tabId, MainActivity activity) throws BridgeException {
        WebView view = requireTab(tabId).webView;
        // A null or empty title gets the default document name.
        String name = view.getTitle() == null || view.getTitle().length() == 0 ? "\uc6f9 \ud398\uc774\uc9c0" : view.getTitle();
        PrintManager printer = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        printer.print(name, view.createPrintDocumentAdapter(name), new PrintAttributes.Builder().build());
    }

    // ---- page dialogs and fullscreen

    /** kind 0 alert, 1 confirm, 2 prompt, 3 beforeunload; only the visible active tab may ask. */
    public void showJsDialog(WebSession tab, String url, String message, int kind, JsResult result, String defaultValue) {
        // Refused dialogs are cancelled at once, so the page's dialog call returns instead of
        // blocking. Each tab has at most one dialog open.
        if (!isForegroundTab(tab) || tab.dialog != null || activity.isFinishing()) {
            result.cancel();
            return;
        }
        // The title is the host of the asking URL, and the message is cut to 2000 chars.
        String host = url == null ? "" : hostOf(url);
        Ref.BooleanRef done = new Ref.BooleanRef();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(host.length() == 0 ? "\uc774 \ud398\uc774\uc9c0" : host)
                .setMessage(StringsKt.take(message == null ? "" : message, 2000));
        // Each button gets its own listener mode. All share done with the dismiss listener, so
        // whichever of a button and the dismiss comes first answers the JsResult.
        if (kind == 0) {
            builder.setPositiveButton("\ud655\uc778", new JsDialogClickListener(done, result, 0));
        } else if (kind == 1) {
            builder.setPositiveButton("\ud655\uc778", new JsDialogClickListener(done, result, 1))
                    .setNegativeButton("\ucde8\uc18c", new JsDialogClickListener(done, result, 2));
        } else if (kind == 2) {
            EditText input = new EditText(activity);
            input.setText(defaultValue == null ? "" : defaultValue);
            builder.setView(input).setPositiveButton("\ud655\uc778", new PromptConfirmListener(done, result, input))
                    .setNegativeButton("\ucde8\uc18c", new JsDialogClickListener(done, result, 3));
        } else {
            builder.setPositiveButton("\ub098\uac00\uae30", new JsDialogClickListener(done, result, 4))
                    .setNegativeButton("\uba38\ubb34\ub974\uae30", new JsDialogClickListener(done, result, 5));
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(done, result, tab, dialog));
        // tab.dialog blocks any second dialog until DialogDismissListener clears it.
        tab.dialog = dialog;
        dialog.show();
    }

    public void exitFullscreen() {
        // Not in fullscreen, so there is nothing to undo.
        if (customView == null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.removeView(customViewContainer);
        new WindowInsetsControllerCompat(activity.getWindow(), decor).show(WindowInsetsCompat.Type.systemBars());
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        String tabId = fullscreenTabId;
        // The fields are cleared before onCustomViewHidden, so anything that call triggers sees
        // the manager already out of fullscreen, and a repeat call returns early.
        customView = null;
        customViewContainer = null;
        customViewCallback = null;
        fullscreenTabId = null;
        callback.onCustomViewHidden();
        events.invoke("tab.fullscreen", json("tabId", tabId, "on", false));
        changeListener.invoke();
    }

    // ---- vault

    /** vault.save: accept saves (or updates the password of) the offered login. */
    public JSONObject redeemOffer(String offerId, boolean accept) throws BridgeException, JSONException {
        // The offer is removed before the checks, so it can be redeemed only once, and an expired
        // one is dropped too. timestamp holds its expiry in elapsedRealtime.
        TabRecord offer = pendingOffers.remove(offerId);
        if (offer == null || offer.timestamp < SystemClock.elapsedRealtime()) {
            throw new BridgeException("\uc800\uc7a5 \uc81c\uc548\uc774 \uc5c6\uac70\ub098 \ub9cc\ub8cc\ub428", 0);
        }
        // Declining only drops the offer.
        if (!accept) return new JSONObject().put("saved", false);
        boolean updated = false;
        // The vault's lock is held across load, change and save, so no synchronized vault method
        // can save in between.
        synchronized (vault) {
            List<Credential> entries = vault.loadEntries();
            for (int i = 0; i < entries.size(); i++) {
                Credential c = entries.get(i);
                // Matching is by origin and username, and the first match wins. Only the password
                // (offer.url) changes; id, createdAt, flagged and usedAt are kept.
                if (CredentialVault.sameOrigin(c.origin, offer.origin) && c.username.equals(offer.title)) {
                    entries.set(i, new Credential(c.id, c.origin, c.username, offer.url, c.createdAt, c.flagged, c.usedAt));
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                // A new entry takes a fresh id and the current wall-clock time.
                entries.add(new Credential(vault.generateId(), offer.origin, offer.title, offer.url, System.currentTimeMillis()));
            }
            // Saving also replaces the vault's cache, so the next loadEntries sees this change.
            vault.saveEntries(entries);
        }
        return new JSONObject().put("saved", true).put("updated", updated);
    }

    /** vault.fill: asks the user, then FillConfirmHandler fills the active tab. */
    public void fillSavedLoginPrompt(String tabId, String entryId, ResponseCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        Credential credential = credential(entryId);
        if (credential == null) throw new BridgeException("\uc800\uc7a5\ub41c \ub85c\uadf8\uc778 \uc5c6\uc74c", 0);
        // The prompt shows the page's host and at most 100 chars of the username.
        String user = credential.username.length() == 0 ? "(\uc544\uc774\ub514 \uc5c6\uc74c)" : StringsKt.take(credential.username, 100);
        activity.showConfirmDialog("\ub85c\uadf8\uc778 \ucc44\uc6b0\uae30", hostOf(tab.pageUrl) + "\n" + user, "\ucc44\uc6b0\uae30",
                new FillConfirmHandler(callback, tab, this, credential));
    }

    /** vault.agentFill: fills only where the page has a password field (LoginFillCallback). */
    public void fillSavedLogin(String tabId, String entryId, ResponseCallback callback) throws BridgeException {
        WebSession tab = requireTab(tabId);
        Credential credential = credential(entryId);
        if (credential == null) throw new BridgeException("\uc800\uc7a5\ub41c \ub85c\uadf8\uc778 \uc5c6\uc74c", 0);
        String url = tab.pageUrl;
        // Refused unless the tab's current page has the entry's origin.
        if (!CredentialVault.sameOrigin(credential.origin, url)) throw new BridgeException("\uc8fc\uc18c\uac00 \ub2e4\ub978 \uc0ac\uc774\ud2b8", 0);
        Ref.BooleanRef done = new Ref.BooleanRef();
        FillTimeoutTask timeout = new FillTimeoutTask(done, callback, 0);
        handler.postDelayed(timeout, 5000L);
        // The page is first asked whether a password field exists, and LoginFillCallback gets that
        // boolean as text.
        tab.webView.evaluateJavascript("!!document.querySelector('input[type=password]')",
                new LoginFillCallback(done, this, timeout, callback, entryId, credential, tab, url));
    }

    // ---- back and lifecycle

    public boolean canHandleBack() {
        WebSession tab = activeTabId == null ? null : tabs.get(activeTabId);
        // Back belongs to the tabs while in fullscreen, or while the visible active tab has
        // history.
        return customView != null || (tab != null && viewVisible && tab.webView.canGoBack());
    }

    public boolean handleBack() {
        // Same order as canHandleBack: leaving fullscreen comes before going back in history.
        if (customView != null) {
            exitFullscreen();
            return true;
        }
        WebSession tab = activeTabId == null ? null : tabs.get(activeTabId);
        if (tab == null || !viewVisible || !tab.webView.canGoBack()) return false;
        tab.webView.goBack();
        return true;
    }

    /** The HTTP cache is shared by all of the app's WebViews. */
    public void clearCache() {
        activity.webView.clearCache(true);
    }

    public void release() {
        exitFullscreen();
    }

    /** Drops the held save offers (they carry passwords) and the recent fill confirmations. */
    public void dispose(boolean dropOffers) {
        if (dropOffers) pendingOffers.clear();
        pendingFills.clear();
    }

    /** A renderer crashed: every WebView is dead, so all tabs go and the activity is recreated. */
    public void destroy() {
        // The token fetch is failed first and fullscreen left. Each tab is then disposed from a
        // copy of the map, since disposeTab removes from it, and the offers are dropped. The
        // activity is recreated only after all that.
        resetPending(null);
        release();
        for (Object tab : CollectionsKt.toList(tabs.values())) disposeTab((WebSession) tab, true);
        dispose(true);
        onRendererGone.invoke();
    }
}
