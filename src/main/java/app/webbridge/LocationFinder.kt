/*
 * Serves location requests by batching callers: the first request starts a 15-second timeout and
 * either looks up a location or asks for permission, and later requests wait for the same answer.
 * locate checks permission and location services, then tries recent cached fixes before asking
 * each enabled provider for one fix. deliver runs the stored cleanup, cancels the timeout and
 * answers every waiting callback with the same JSON. The main-thread handler, pending list,
 * timeoutTask and activeRequest are shared by these steps.
 */
package app.webbridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.geo.LocationSink
import app.service.UiActionTask
import com.evrevik.browser.MainActivity
import org.json.JSONObject
import java.net.URI

// 대기 중인 위치 요청을 모아 한 번의 조회 결과로 모두 응답한다.
// 두 번째 생성자는 같은 필드에 문자열과 URI 값을 담아 쓰며, 아래 게터들은 그 값을 돌려준다.
class LocationFinder {
    /**
     * Typed Any? because the second constructor stores a string here, not an activity.
     */
    @JvmField val context: Any?
    @JvmField val handler: Any?
    @JvmField val locationManager: Any?
    @JvmField val pending: ArrayList<Any?>
    /**
     * Holds the posted timeout runnable, which deliver removes.
     */
    @JvmField var timeoutTask: Any? = null
    /**
     * Holds the cleanup that deliver runs before answering.
     */
    @JvmField var activeRequest: Any? = null
    /**
     * Set while the permission dialog is requested, and reset if the request throws.
     */
    @JvmField var permissionRequested: Boolean = false

    constructor(context: MainActivity) {
        this.context = context
        // The main looper makes the timeout run on the UI thread.
        handler = Handler(Looper.getMainLooper())
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        pending = ArrayList()
    }

    @Suppress("UNUSED_PARAMETER")
    constructor(
        contextName: String?,
        label: String?,
        uri: URI?,
        extra: String?,
        items: ArrayList<Any?>,
        requestId: String?,
        detail: String?,
        flag: Boolean
    ) {
        this.context = contextName
        handler = uri
        locationManager = extra
        pending = items
        timeoutTask = requestId
        activeRequest = detail
        permissionRequested = flag
    }

    fun getRequestId(): String? = timeoutTask as String?

    fun getPending(): List<*> = pending

    fun isPermissionRequested(): Boolean = permissionRequested

    fun getContextName(): String? = context as String?

    fun getUri(): URI? = handler as URI?

    fun hasLocationPermission(): Boolean {
        // Either fine or coarse permission is enough.
        val activity = context as MainActivity
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun locate() {
        val activity = context as MainActivity
        val manager = locationManager as LocationManager
        if (!hasLocationPermission()) { deliver(failure("위치 권한 없음")); return }
        val gpsEnabled = try {
            // Before API 28 there is no overall switch to check, so location is assumed on. An
            // exception is also treated as on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled else true
        } catch (_: Exception) { true }
        if (!gpsEnabled) { deliver(failure("위치 서비스가 꺼져 있음")); return }
        val finePermission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Providers are tried in this order: fused on API 31 and later, GPS only with fine
        // permission, then network.
        val providers = ArrayList<String>().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
            if (finePermission) add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
        }
        // A provider whose check throws counts as disabled.
        val enabled = providers.filter { try { manager.isProviderEnabled(it) } catch (_: Exception) { false } }
        if (enabled.isEmpty()) { deliver(failure("위치 서비스가 꺼져 있음")); return }
        val lastLocations = enabled.mapNotNull { try { manager.getLastKnownLocation(it) } catch (_: Exception) { null } }
        // 5분 이내의 마지막 위치 중 가장 정확한 것을 쓴다.
        val freshLocation = lastLocations
            .filter { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < 300_000_000_000L }
            .minByOrNull { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
        if (freshLocation != null) { deliver(locationToJson(freshLocation)); return }
        // One cleanup entry is added per provider request, and deliver reaches them through
        // activeRequest.
        val cleanup = ArrayList<Any>()
        activeRequest = CleanupTask(1, cleanup)
        // A single listener is shared by all providers.
        val listener = LocationSink(2, this)
        for (provider in enabled) {
            try {
                // API 30 and later use a cancellable one-shot request; older versions use a single
                // update on the main looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val signal = CancellationSignal()
                    manager.getCurrentLocation(provider, signal, activity.mainExecutor, LocationConsumer(listener))
                    cleanup.add(CleanupTask(2, signal))
                } else {
                    val legacy = LocationUpdateListener(listener)
                    manager.requestSingleUpdate(provider, legacy, Looper.getMainLooper())
                    cleanup.add(BackgroundTask(0, this, legacy))
                }
            } catch (_: Exception) {}
        }
        // If no provider accepted a request, waiters fail right away instead of waiting for the
        // timeout.
        if (cleanup.isEmpty()) deliver(failure("위치를 찾지 못함"))
    }

    fun request(callback: ResultCallback) {
        pending.add(callback)
        // Later callers only join the list; the first caller's lookup answers them all.
        if (pending.size > 1) return
        val timeout = UiActionTask(4, this)
        timeoutTask = timeout
        (handler as Handler).postDelayed(timeout, 15_000L)
        if (hasLocationPermission()) { locate(); return }
        permissionRequested = true
        try {
            (context as MainActivity).requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                4104
            )
        } catch (_: Exception) {
            // If the dialog cannot be requested, the flag is reset and every waiter gets a
            // failure.
            permissionRequested = false
            deliver(failure("위치 권한 없음"))
        }
    }

    companion object {
        @JvmStatic
        fun failure(error: String): JSONObject = JSONObject().put("ok", false).put("error", error)

        @JvmStatic
        fun locationToJson(location: Location): JSONObject = JSONObject()
            .put("ok", true)
            .put("lat", location.latitude)
            .put("lon", location.longitude)
            .put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else 0.0)
    }

    fun deliver(obj: JSONObject) {
        (activeRequest as CleanupTask?)?.invoke()
        activeRequest = null
        (timeoutTask as UiActionTask?)?.let { (handler as Handler).removeCallbacks(it) }
        timeoutTask = null
        // Pending is copied and then cleared before the callbacks run, so a callback that calls
        // request again starts a new round. A second deliver finds the list empty and notifies no
        // one.
        val waiting = pending.toList()
        pending.clear()
        @Suppress("UNCHECKED_CAST")
        for (wr in waiting as List<(JSONObject) -> Unit>) {
            // An exception in one callback does not stop the others.
            try { wr(obj) } catch (_: Exception) {}
        }
    }
}
