/*
 * Connects one tab's WebView chrome events to the WebTabManager. File choosers, fullscreen views,
 * camera and microphone requests and geolocation prompts from a background tab are refused at
 * once. The same requests from the foreground tab go to the controller's activity, views or
 * permission manager. Fullscreen state lives on the controller: onShowCustomView stores the view,
 * container, callback and tab id there, and onHideCustomView hands teardown to
 * controller.exitFullscreen. pendingPermissions links each WebView PermissionRequest to the
 * manager's request id from onPermissionRequest until onPermissionRequestCanceled removes it.
 */
package app.webbridge

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.common.util.ServiceUtils
import app.geo.LocationSink
import app.service.TaskRunnable
import org.json.JSONObject

class TabChromeClient(
    private val tab: WebSession,
    private val controller: WebTabManager,
) : WebChromeClient() {

    // 진행 중인 권한 요청 (PermissionRequest → 내부 requestId) — WebView 취소 시 종결하기 위해 보관.
    private val pendingPermissions = HashMap<PermissionRequest, String>()

    /**
     * Returns true on every path, so WebView expects this client to answer filePathCallback, and
     * each early exit answers null.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // 전경 탭이 아니면 네이티브 파일 피커를 띄우지 않는다.
        if (!controller.isForegroundTab(tab)) {
            filePathCallback.onReceiveValue(null); return true
        }
        val intent = try {
            fileChooserParams.createIntent().apply {
                // Multiple selection is asked for only when the page's input allows it.
                if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        } catch (_: Exception) {
            filePathCallback.onReceiveValue(null); return true
        }
        // 주의: filePathCallback 은 수락/취소와 무관하게 반드시 정확히 1회 응답돼야 함(웹페이지 <input type=file> 멈춤 방지).
        val activity = controller.activity
        // 아직 응답하지 않은 이전 콜백은 취소로 종결한다.
        activity.fileChooserCallback?.onReceiveValue(null)
        // Kept on the activity so the picker result can be delivered later, and the earlier
        // callback was already cancelled so only one is pending.
        activity.fileChooserCallback = filePathCallback
        // If the picker cannot be started, the stored callback is cleared before being answered
        // with null so it is not answered twice.
        try { activity.startActivityForResult(intent, 0x1006) }
        catch (_: Exception) { activity.fileChooserCallback = null; filePathCallback.onReceiveValue(null) }
        return true
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // 전경 탭이 아니거나 이미 전체화면이면 붙이지 않는다.
        if (!controller.isForegroundTab(tab) || controller.customView != null) { callback.onCustomViewHidden(); return }
        val decor = controller.activity.window.decorView as ViewGroup
        val container = FrameLayout(controller.activity)
        container.setBackgroundColor(0xFF000000.toInt())
        container.addView(view, FrameLayout.LayoutParams(-1, -1))
        // Added to the window's decor view at match-parent size (-1), so the black container
        // covers the whole window, not only the activity content.
        decor.addView(container, FrameLayout.LayoutParams(-1, -1))
        // A non-null customView makes later calls refuse until it is cleared.
        controller.customView = view
        controller.customViewContainer = container
        controller.customViewCallback = callback
        controller.fullscreenTabId = tab.sessionId
        val window = controller.activity.window
        val inset = WindowInsetsControllerCompat(window, decor)
        inset.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars come back only briefly on a swipe.
        inset.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // 화면 상단에 4초 동안 표시되는 안내/복귀 단서.
        val d = controller.density()
        val hint = TextView(controller.activity).apply {
            // Falls back to the fixed label when pageHost is empty and keeps at most 80
            // characters of it.
            text = "${tab.pageHost.ifEmpty { "이 페이지" }.take(80)} · 전체 화면 (뒤로 가기로 나가기)"
            setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
            setBackgroundColor(0xE0202020.toInt())
            // Sizes are in dp times density, e.g. 14 dp at density 3 gives 42 px.
            setPadding((14 * d).toInt(), (8 * d).toInt(), (14 * d).toInt(), (8 * d).toInt())
            isClickable = false; isFocusable = false
        }
        // -2 is wrap-content, so the hint sizes to its text at the top centre.
        container.addView(hint, FrameLayout.LayoutParams(-2, -2, android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL)
            .apply { topMargin = (24 * d).toInt() })
        // TaskRunnable gets the container and the hint and runs 4000 ms later on the controller's
        // handler.
        controller.handler.postDelayed(TaskRunnable(21, container, hint), 4000L)
        // Observers are told only after the views are attached and the controller fields are set.
        controller.events.invoke("tab.fullscreen", JSONObject().put("tabId", tab.sessionId).put("on", true))
        controller.changeListener.invoke()
    }
    override fun onHideCustomView() { controller.exitFullscreen() }

    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        // Returning true makes WebView wait for result to be answered through showJsDialog instead
        // of showing its own dialog.
        controller.showJsDialog(tab, url, message, 0, result, null)
        return true
    }

    override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        controller.showJsDialog(tab, url, message, 1, result, null)
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult
    ): Boolean {
        // Only the prompt passes defaultValue, and the other dialogs pass null.
        controller.showJsDialog(tab, url, message, 2, result, defaultValue)
        return true
    }

    override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        // The page's own message is replaced by a fixed leave-page question.
        controller.showJsDialog(
            tab, url,
            "이 페이지에서 나갈까요? 입력한 내용이 사라질 수 있습니다.",
            3, result, null,
        )
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val pm = controller.permissions
        val foreground = controller.isForegroundTab(tab)
        // Only camera and microphone are mapped. Video plus protected media becomes ["camera"],
        // and a request with no supported resource leaves the list empty and is denied.
        val asked = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera"
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "microphone"
                else -> null
            }
        }.distinct()
        val origin = ServiceUtils.normalizeOrigin(request.origin?.toString())
        var id: String? = null
        // 전경이 아니거나 origin·지원되는 리소스가 전혀 없으면 프롬프트조차 띄우지 않고 즉시 거부.
        if (foreground && asked.isNotEmpty() && origin.isNotEmpty()) {
            // The tab's page origin is used when known, otherwise the requesting origin, and the
            // PermissionRequest itself goes into the LocationSink.
            id = pm.createRequest(
                tab.sessionId,
                tab.pageOrigin.ifEmpty { origin },
                origin,
                asked,
                LocationSink(4, request),
            ).requestId
        } else request.deny()
        // Only created requests are tracked, so a denied request has nothing to cancel later.
        if (id != null) pendingPermissions[request] = id
    }

    /** WebView 가 요청을 취소하면 묶여 있는 권한 요청을 종결한다. */
    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // Unknown or already removed requests stop here, and otherwise the pending request is
        // finished with an empty set.
        val rid = pendingPermissions.remove(request) ?: return
        (controller.permissions.requests[rid] as? PendingPermissionRequest)?.finish(emptySet<String>())
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback
    ) {
        val foreground = controller.isForegroundTab(tab)
        // Both the permission flow and the refusal below answer through this wrapper.
        val answer = GeolocationCallback(origin, callback)
        val normalized = ServiceUtils.normalizeOrigin(origin)
        if (foreground && normalized.isNotEmpty()) {
            // The returned request id is not kept, which is why onGeolocationPermissionsHidePrompt
            // cancels by tab id.
            controller.permissions.createRequest(
                tab.sessionId,
                tab.pageOrigin.ifEmpty { normalized },
                normalized,
                listOf("geolocation"),
                LocationSink(5, answer),
            )
            return
        }
        // Background tabs and empty normalized origins are refused at once.
        answer.invoke(false)
    }

    override fun onGeolocationPermissionsHidePrompt() {
        controller.permissions.cancelForTab(tab.sessionId)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Progress is clamped to 0..100 and stored in retryCount before the tab state is emitted.
        tab.retryCount = newProgress.coerceIn(0, 100)
        controller.emitTabState(tab)
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        // The title argument is not stored here, and only a state emit is triggered.
        controller.emitTabState(tab)
    }

    override fun onCloseWindow(window: WebView) {
        // keepAlive tabs ignore window.close() from the page.
        if (tab.keepAlive) return
        // noUrl 탭은 직접 닫지 않고 tab.closed 이벤트만 발행한다.
        if (tab.noUrl) controller.events.invoke("tab.closed", JSONObject().put("tabId", tab.sessionId))
        else controller.disposeTab(tab, true)
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // Returning false refuses the popup, so keepAlive tabs and the 100-tab cap below open
        // none.
        if (tab.keepAlive) return false
        // 폭주 방지 — 총 탭 상한 + 사용자 제스처 없이 열린 팝업의 탭당 카운트.
        if (controller.tabs.size >= 100) return false
        val bridge = tab.bridge
        if (!isUserGesture && bridge != null) {
            // Only popups without a user gesture are counted per bridge. At counts 0..9 the popup
            // opens and the count rises, so the eleventh such popup finds 10 and is reported and
            // refused.
            if (bridge.element >= 10) {
                controller.reportBlocked(tab, tab.pageUrl, "popup")
                return false
            }
            bridge.element++
        }
        // The child inherits persistent, and a creation failure refuses the popup.
        val child = try { controller.createTab(tab.sessionId, false, tab.persistent) }
                   catch (_: BridgeException) { return false }
        // Ownership is recorded before the transport check, and a message without a
        // WebViewTransport disposes the new tab again.
        if (bridge != null) controller.setPopupOwner(child, bridge)
        val transport = resultMsg.obj as? WebView.WebViewTransport
        if (transport == null) { controller.disposeTab(child, true); return false }
        // The child's WebView must be on the transport before sendToTarget hands it to the opening
        // WebView.
        transport.webView = child.webView
        resultMsg.sendToTarget()
        // 팝업 탭에 10초 타임아웃 무장
        controller.handler.postDelayed(TabTimeoutTask(controller, child, 3), 10_000L)
        return true
    }
}
