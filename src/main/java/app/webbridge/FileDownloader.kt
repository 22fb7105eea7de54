/*
 * Moves files between the web page and the device and reports each result as JSON. fetchAsBase64
 * downloads an http or https URL and follows up to five redirects in its own loop, so each hop is
 * checked against local and private hosts and gets its own cookies. It returns the body as base64,
 * capped at 25 MiB. saveBase64File decodes page-supplied base64 and passes the bytes to
 * saveToDownloads. That method cleans the name, checks the extension and a 40 MiB cap, then writes
 * through MediaStore on Android 10 and later, or to the app's external Downloads folder before
 * that.
 */
package app.webbridge

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class FileDownloader(private val context: Context) {

    /**
     * Compared against the lowercased text after the last dot, so "Report.PDF" passes, while
     * "archive.tar.gz" is checked as "gz" and refused.
     */
    private val ALLOWED_EXT = setOf(
        "docx", "xlsx", "pptx", "pdf", "csv", "md", "txt",
        "html", "json", "png", "webp", "jpg"
    )

    companion object {
        // 25 × 1024 × 1024 = 26,214,400 bytes, applied both to the declared length and to the
        // bytes actually read.
        private const val MAX_BYTES = 25L * 1024L * 1024L

        /** 허용 스킴(사설·로컬 호스트 제외) URL 을 받아 base64 로 반환 (25MB 상한, 넘김 최대 5회). */
        @JvmStatic
        fun fetchAsBase64(address: String): JSONObject {
            var current = URL(address)
            if (current.protocol != "https" && current.protocol != "http" || UrlUtils.isLocalOrPrivateHost(current.host)) throw BridgeException("주소 오류")
            var conn: HttpURLConnection? = null
            try {
                var hops = 0
                while (true) {
                    conn = current.openConnection() as HttpURLConnection
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 30_000
                    // Redirects are followed by the loop so each new target is checked before it
                    // is contacted.
                    conn.instanceFollowRedirects = false
                    conn.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36 ExampleBrowser/0.1"
                    )
                    conn.setRequestProperty("Accept-Language", "ko-KR,ko;q=0.9,en;q=0.8")
                    // Cookies are looked up per hop, so a redirect to another host sends that
                    // host's WebView cookies.
                    val cookie = CookieManager.getInstance().getCookie(current.toString())
                    if (cookie != null) conn.setRequestProperty("Cookie", cookie)
                    val code = conn.responseCode
                    val loc = conn.getHeaderField("Location")
                    // A 3xx without Location also leaves the loop and then fails the 2xx check
                    // below.
                    if (code !in 300..399 || loc == null) break
                    conn.disconnect()
                    conn = null
                    current = URL(current, loc)
                    // hops is compared before it is incremented. Redirects one to five see 0..4
                    // and pass, and the sixth sees 5 and throws.
                    if (hops++ >= 5 || current.protocol != "https" && current.protocol != "http" || UrlUtils.isLocalOrPrivateHost(current.host)) throw BridgeException("받지 못함 (넘김 $code)")
                }
                val code = conn.responseCode
                if (code !in 200..299) throw BridgeException("받지 못함 (HTTP $code)")
                // contentLengthLong is -1 when no length is sent, which passes here, and the read
                // loop then enforces the cap.
                if (conn.contentLengthLong > MAX_BYTES) throw BridgeException("파일이 너무 큼(25MB 넘음)")
                val bytes = conn.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        // The check runs after each 64 KiB chunk, so at most one chunk past the
                        // limit is buffered before the throw.
                        if (out.size().toLong() > MAX_BYTES) throw BridgeException("파일이 너무 큼(25MB 넘음)")
                    }
                    out.toByteArray()
                }
                // size is the raw byte count, not the base64 length.
                return JSONObject()
                    .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .put("mime", conn.contentType.orEmpty())
                    .put("url", conn.url.toString())
                    .put("size", bytes.size)
            } finally { conn?.disconnect() }
        }
    }

    fun saveBase64File(name: String, base64: String): JSONObject {
        // Any decode failure becomes the same BridgeException.
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) }
                    catch (_: Exception) { throw BridgeException("파일 형식 오류") }
        return saveToDownloads(name, bytes)
    }

    @Throws(BridgeException::class)
    fun saveToDownloads(name: String, data: ByteArray): JSONObject {
        val safe = StringBuilder()
        for (ch in name) {
            if (ch.code > 0x1F && !"/\\:*?\"<>|".contains(ch) && Character.getType(ch) != Character.FORMAT.toInt())
                safe.append(ch)
        }
        // Truncation happens before the extension is read, so a name over 200 characters can lose
        // its extension and be refused.
        val fileName = safe.toString().take(200)
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // A name without a dot yields an empty extension and is refused.
        if (fileName.isEmpty() || ext !in ALLOWED_EXT) throw BridgeException("이 형식은 저장하지 않음")
        if (data.size > 40 * 1024 * 1024) throw BridgeException("파일이 너무 큼")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?: throw BridgeException("저장하지 못함")
            context.contentResolver.openOutputStream(uri)?.use { it.write(data) }
                ?: throw BridgeException("저장하지 못함")
        } else {
            // Before Android 10 the bytes go to the app-specific external Downloads folder,
            // replacing any file of the same name.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw BridgeException("저장하지 못함")
            java.io.File(dir, fileName).writeBytes(data)
        }
        return JSONObject().put("ok", true).put("name", fileName).put("downloadId", "")
    }
}
