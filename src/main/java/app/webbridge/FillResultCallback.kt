/*
 * Sends a page script's result back to the caller once, through the shared replied flag, after
 * cancelling the pending timeout. In mode 0 it reads a fill count and, when it is above zero,
 * updates the credential's last-used time in the vault before replying. Other modes size-check a
 * string result and hand it to WebTabManager.sanitizeResult with the parameters parsed from
 * credentialId.
 */
package app.webbridge

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.json.JSONTokener

class FillResultCallback(
    private val replied: Ref.BooleanRef,
    private val activity: WebTabManager,
    private val timeout: Runnable,
    private val credentialId: String,
    private val resolve: Function2<*, *, *>,
    private val source: String,
    private val mode: Int
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        when (mode) {
            0 -> {
                // The flag is shared with the timeout path, so whichever side answers first wins
                // and a late result is dropped.
                if (replied.element) return
                replied.element = true
                activity.handler.removeCallbacks(timeout)
                val parsed = try {
                    // The script value arrives as a JSON string literal that wraps a JSON object,
                    // so it is decoded twice. Null, empty or non-string input falls back to an
                    // empty object, which gives a fill count of 0.
                    JSONObject(JSONTokener(value ?: "").nextValue() as String)
                } catch (_: Exception) { JSONObject() }
                // Only Boolean true counts here; the string "true" does not.
                val moved = parsed.opt("moved") == true
                // For example, filled 5 becomes 2 and -1 becomes 0; moved forces 0.
                val filled = if (moved) 0 else parsed.optInt("filled", 0).coerceIn(0, 2)
                if (filled > 0) {
                    val vault = activity.vault
                    // The lock keeps the load, replace and save steps together so concurrent
                    // writers cannot lose each other's changes.
                    synchronized(vault) {
                        val entries = vault.loadEntries()
                        val index = entries.indexOfFirst { it.id == credentialId }
                        // If the id is missing, nothing is saved, but the reply is still sent.
                        if (index >= 0) {
                            val entry = entries[index]
                            // 채우기에 성공한 항목의 마지막 사용 시각만 갱신한다.
                            entries[index] = Credential(
                                entry.id,
                                entry.origin,
                                entry.username,
                                entry.password,
                                entry.createdAt,
                                entry.flagged,
                                System.currentTimeMillis()
                            )
                            // A failed save is ignored so the caller still gets the fill count.
                            try { vault.saveEntries(entries) } catch (_: Exception) {}
                        }
                    }
                }
                (resolve as ResponseCallback).invoke(JSONObject().put("filled", filled).put("by", source), null)
            }
            else -> {
                if (replied.element) return
                replied.element = true
                activity.handler.removeCallbacks(timeout)
                val target = resolve as ResponseCallback
                try {
                    // 3,145,728 characters is the limit on the raw encoded literal; the decoded
                    // string is checked again below.
                    if (value == null || value.length > 3145728) throw IllegalStateException()
                    val json = org.json.JSONTokener(value).nextValue() as? String ?: throw IllegalStateException()
                    if (json.length > 1048576) throw IllegalStateException()
                    // In this mode credentialId carries JSON parameters, and text that does not
                    // parse becomes an empty object.
                    val params = try { JSONObject(credentialId) } catch (_: Exception) { JSONObject() }
                    target.invoke(WebTabManager.sanitizeResult(source, params, org.json.JSONObject(json)), null)
                } catch (_: Exception) {
                    target.invoke(null, "맡기기 실행 실패")
                }
            }
        }
    }
}
