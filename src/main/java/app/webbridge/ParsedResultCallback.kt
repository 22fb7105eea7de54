/*
 * Checks and reshapes the results of page scripts, chosen by mode, and answers the caller at most
 * once through the replied flag it shares with the timeout runnable. Mode 0 reports a clamped fill
 * count, mode 1 an ok flag with a short error, and mode 2 checked coordinates. Any other mode
 * returns title, channel, lang and a list of timed lines. Modes 1, 2 and others post the timeout
 * runnable again when the value is not yet a string literal.
 */
package app.webbridge

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class ParsedResultCallback(
    private val replied: Ref.BooleanRef,
    private val activity: WebTabManager,
    private val timeout: Runnable,
    private val resolve: Function<*>,
    private val mode: Int
) : ValueCallback<String> {

    /**
     * Returns null for null input, input longer than maxLen, a value that is not a string literal,
     * or a parse error.
     */
    private fun String?.parseStringLiteral(maxLen: Int): String? {
        try {
            if (this == null || length > maxLen) return null
            val v = org.json.JSONTokener(this).nextValue()
            return v as? String
        } catch (_: Exception) { return null }
    }

    private fun String?.parseObject(): JSONObject? {
        try {
            // Null input throws on !!, which is caught, so the result is null.
            return org.json.JSONTokener(this!!).nextValue() as? JSONObject
        } catch (_: Exception) { return null }
    }

    private fun reply(obj: JSONObject) {
        // Checked again because a repost can call this after another path has answered.
        if (replied.element) return
        replied.element = true
        (resolve as ResultCallback)(obj)
    }

    override fun onReceiveValue(value: String?) {
        // Every mode stops here once an answer has been sent.
        if (replied.element) return
        when (mode) {
            0 -> {
                replied.element = true
                activity.handler.removeCallbacks(timeout)
                val parsed = try {
                    JSONObject(JSONTokener(value ?: "").nextValue() as String)
                } catch (_: Exception) { JSONObject() }
                val target = resolve as ResponseCallback
                val moved = parsed.opt("moved") == true
                // A navigation reported by the script becomes an error instead of a count.
                if (moved) {
                    target.invoke(null, "주소가 바뀌어 채우지 않음")
                } else {
                    target.invoke(JSONObject().put("filled", parsed.optInt("filled", 0).coerceIn(0, 2)), null)
                }
            }
            1 -> {
                val json = value.parseStringLiteral(16384)
                if (json == null) {
                    // 결과가 아직 준비되지 않았으면 잠시 후 다시 조회한다.
                    activity.handler.postDelayed(timeout, 500L)
                    return
                }
                var r = json.parseObject()
                // ok is true only for Boolean true. A missing or unparsable object becomes ok
                // false with a generic error.
                val sanitized = JSONObject().put("ok", r?.opt("ok") == true)
                if (r == null) sanitized.put("error", "실행 오류")
                else r.opt("error")?.let { err ->
                    if (err is String) sanitized.put("error", err.take(60))
                }
                reply(sanitized)
            }
            2 -> {
                val json = value.parseStringLiteral(16384)
                if (json == null) {
                    activity.handler.postDelayed(timeout, 250L)
                    return
                }
                var sanitized = JSONObject().put("ok", false)
                val parsed = try { JSONObject(json) } catch (_: Exception) { null }
                if (parsed != null && parsed.opt("ok") == true) {
                    val lon = WebTabManager.asFiniteNumber("lon", parsed)
                    // lat is read only when lon is usable.
                    val lat = if (lon != null) WebTabManager.asFiniteNumber("lat", parsed) else null
                    // Out-of-range coordinates, such as lon 200, leave the answer as ok false.
                    if (lon != null && lat != null &&
                        !(kotlin.math.abs(lon) > 180.0) && !(kotlin.math.abs(lat) > 90.0)) {
                        val out = JSONObject().put("ok", true).put("lon", lon).put("lat", lat)
                        WebTabManager.asFiniteNumber("alt", parsed)?.let { out.put("alt", it) }
                        val pickLon = WebTabManager.asFiniteNumber("pickLon", parsed)
                        val pickLat = WebTabManager.asFiniteNumber("pickLat", parsed)
                        val pickAt = WebTabManager.asFiniteNumber("pickAt", parsed)
                        // The pick fields are added only when all three are present and in range.
                        if (pickLon != null && pickLat != null && pickAt != null &&
                            kotlin.math.abs(pickLat) <= 90.0 && kotlin.math.abs(pickLon) <= 180.0) {
                            out.put("pickLon", pickLon).put("pickLat", pickLat).put("pickAt", pickAt)
                        }
                        sanitized = out
                    }
                }
                WebTabManager.completeOnce(replied, resolve as ResultCallback, sanitized)
            }
            else -> {
                val json = value.parseStringLiteral(2_000_000)
                if (json == null) {
                    activity.handler.postDelayed(timeout, 300L)
                    return
                }
                val sanitized = JSONObject().put("ok", false)
                val r = json.parseObject()
                // A malformed object still gets an empty lines array, so callers can always read
                // it.
                if (r == null) {
                    sanitized.put("error", "결과 형식 오류").put("lines", JSONArray())
                } else {
                    sanitized.put("title", WebTabManager.stringField(r, "title", 200))
                        .put("channel", WebTabManager.stringField(r, "channel", 120))
                        .put("lang", WebTabManager.stringField(r, "lang", 40))
                    val errorText = WebTabManager.stringField(r, "error", 60)
                    // An empty error string is left out.
                    if (errorText.isNotEmpty()) sanitized.put("error", errorText)
                    val srcLines = r.optJSONArray("lines")
                    val lines = JSONArray()
                    if (srcLines != null) {
                        // 각 줄은 [시각(초), 텍스트] 쌍이며 최대 4000줄까지만 받는다.
                        for (i in 0 until minOf(srcLines.length(), 4000)) {
                            val line = srcLines.optJSONArray(i)
                            if (line == null || line.length() != 2) continue
                            val t = (line.opt(0) as? Number)?.toDouble() ?: continue
                            val txt = line.opt(1) as? String ?: continue
                            if (!t.isFinite() || txt.isEmpty()) continue
                            // The time is clamped and then truncated toward zero, so 12.9 becomes
                            // 12 and 90000 becomes 86400. Text is cut to 400 characters.
                            lines.put(JSONArray().put(t.coerceIn(-1.0, 86400.0).toInt()).put(txt.take(400)))
                        }
                    }
                    // optBoolean also accepts the string "true"; ok needs at least one valid line
                    // as well.
                    sanitized.put("lines", lines).put("ok", lines.length() > 0 && r.optBoolean("ok") == true)
                }
                reply(sanitized)
            }
        }
    }
}
