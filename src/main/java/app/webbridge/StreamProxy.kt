/*
 * Relays HTTP GET and POST requests from the web page through native connections and streams each
 * response back as events. startRequest checks the page's parameters and builds a ProxyRequest,
 * registers a RequestHandle in activeRequests and hands both to a worker on connections. The
 * worker's performRequest attaches the credential picked by resolveAuthorization, sends the
 * request and emits stream.head, stream.chunk events and stream.end, or a single stream.error
 * instead of stream.end. A cancel can arrive before or after registration: early IDs wait in
 * cancelledIds, and later ones flag the handle and drop its connection. An ID stays in
 * activeRequests from registration until performRequest's finally block removes it.
 */
package app.webbridge

import app.storage.TokenStore
import app.common.util.getBoundedString
import app.common.util.optBoundedString
import app.common.util.validateFormat
import app.oauth.ChatGptAuthManager
import app.service.DataStream
import app.service.DispatchTask
import app.service.UiActionTask
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.CodingErrorAction
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** One validated http.request, handed from startRequest to the worker. */
class ProxyRequest(
    val requestId: String,
    val url: String,
    val uri: URI,
    val method: String,
    val headers: List<Pair<String, String>>,
    val body: String?,
    val provider: String?,
    val queryAuth: Boolean,
)

/**
 * 네이티브 스트림 프록시. 페이지 CORS와 무관하게 HTTP 요청을 중계하고, 응답을
 * `stream.head` / `stream.chunk` / `stream.end` / `stream.error` 이벤트로 스트리밍한다.
 */
class StreamProxy(
    private val secrets: TokenStore,
    private val chatgpt: ChatGptAuthManager,
    private val eventSink: JsBridgeCall,
    private val platformKeys: Function0<*>,
    private val accountTokens: NativeCallHandler,
    private val allowLocal: Boolean,
) {
    /**
     * Core size 0, at most 16 threads and a SynchronousQueue, so nothing is queued. While 16
     * requests run, a 17th execute call is rejected, and startRequest turns that into an error.
     * Idle threads end after 30 seconds.
     */
    @JvmField val connections: ThreadPoolExecutor =
        ThreadPoolExecutor(0, 16, 30L, TimeUnit.SECONDS, SynchronousQueue(), NamedThreadFactory(3))
    /**
     * Runs the per-request timeout tasks that performRequest schedules.
     */
    @JvmField val timeoutScheduler: java.util.concurrent.ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(4))
    /**
     * Maps each reqId to its live handle. putIfAbsent in startRequest keeps IDs unique, and
     * performRequest's finally block frees the ID for reuse.
     */
    @JvmField val activeRequests = ConcurrentHashMap<String, RequestHandle>()
    /**
     * Holds IDs that were cancelled before startRequest registered them, kept in insertion order
     * so the oldest can be trimmed first.
     */
    private val cancelledIds = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Sets the cancelled flag if the request is active; otherwise records the ID so a later
     * startRequest with that ID is refused.
     */
    fun cancel(reqId: String) {
        val active = activeRequests[reqId]
        if (active == null) {
            // 아직 시작되지 않은 요청은 취소 목록에 기억해 둔다(최대 256개)
            synchronized(cancelledIds) {
                cancelledIds.add(reqId)
                // Caps memory at 256 IDs. With 257 entries, first() is the oldest insertion and is
                // evicted, so a very old early cancel can be forgotten.
                while (cancelledIds.size > 256) {
                    cancelledIds.remove(cancelledIds.first())
                }
            }
            return
        }

        // performRequest checks this flag between steps and suppresses all later events once it is
        // set.
        active.cancelled = true
        try {
            // Disconnecting unblocks a worker waiting on connect or read, so it reaches its cancel
            // checks sooner. Failures here are ignored because the flag is already set.
            active.connection?.disconnect()
        } catch (_: Exception) {
        }
    }

    /**
     * Emits stream.error with the reqId and a text message. performRequest calls it only while the
     * request is not cancelled.
     */
    @Throws(JSONException::class)
    fun sendError(reqId: String, msg: String) {
        val payload = JSONObject().apply {
            put("reqId", reqId)
            put("message", msg)
        }
        eventSink.invoke("stream.error", payload)
    }

    /**
     * Every check runs on the caller's thread before anything is registered, so a BridgeException
     * leaves no trace in activeRequests.
     */
    @Throws(BridgeException::class)
    fun startRequest(params: JSONObject) {
        val reqId = params.getBoundedString("reqId", 40)
        validateFormat(reqId, UrlUtils.requestIdPattern, "reqId")
        val rawUrl = params.getBoundedString("url", 8192)
        val urlObj: URI = try {
            URI(rawUrl)
        } catch (_: Exception) {
            throw BridgeException("url: 형식 오류", 0)
        }
        val scheme: String = urlObj.scheme ?: throw BridgeException("url: 형식 오류", 0)
        val schemeLower = scheme.lowercase(Locale.ROOT)
        val host: String = urlObj.host ?: throw BridgeException("url: 형식 오류", 0)
        // Rejects URLs with an empty host or with user info such as user@host.
        if (host.isEmpty() || urlObj.rawUserInfo != null) {
            throw BridgeException("url: 형식 오류", 0)
        }
        if (schemeLower != "https") {
            // http 는 루프백과 사설 IPv4 주소에만 허용한다
            val allowCleartext = if (schemeLower == "http") {
                val local = host.lowercase(Locale.ROOT).removePrefix("[").removeSuffix("]")
                local == "localhost" || local == "::1" ||
                    UrlUtils.parseIpv4(local)?.let { it[0] == 127 } == true ||
                    UrlUtils.parseIpv4(host.lowercase(Locale.ROOT))?.let { bytes ->
                        bytes[0] == 10 || (bytes[0] == 172 && bytes[1] in 16..31) || (bytes[0] == 192 && bytes[1] == 168)
                    } == true
            } else {
                false
            }
            if (!allowCleartext) {
                throw BridgeException("url: https 만 허용(사내 · 로컬 주소만 http)", 0)
            }
        }
        val method = params.getBoundedString("method", 8).uppercase(Locale.ROOT)
        if (method != "GET" && method != "POST") {
            throw BridgeException("method: GET · POST 만", 0)
        }

        val headers = ArrayList<Pair<String, String>>()
        when (val rawHeaders = params.opt("headers")) {
            // Headers are optional; a missing value or JSON null means no extra headers.
            null, JSONObject.NULL -> Unit
            is JSONObject -> {
                if (rawHeaders.length() > 64) {
                    throw BridgeException("headers: 너무 많음", 0)
                }
                val keys = rawHeaders.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    val value = rawHeaders.opt(name)
                    if (value !is String) {
                        throw BridgeException("headers: 값이 문자열이 아님", 0)
                    }
                    // Names must be 1 to 100 token characters. Values are limited to 8192 chars,
                    // with no NUL, CR or LF, which stops header splitting.
                    if (!HEADER_NAME.matches(name) || value.length > 8192 || value.any { it == '\u0000' || it == '\r' || it == '\n' }) {
                        throw BridgeException("headers: 형식 오류", 0)
                    }
                    val lower = name.lowercase(Locale.ROOT)
                    // Credential, cookie, host, length and proxy headers are silently dropped
                    // rather than rejected, so the page cannot set them; credentials come only
                    // from keyRef.
                    if (lower in BLOCKED_HEADERS || lower.startsWith("proxy-")) {
                        continue
                    }
                    headers.add(Pair(name, value))
                }
            }
            else -> throw BridgeException("headers: 객체가 아님", 0)
        }

        // Optional body, limited to 8 × 1024 × 1024 = 8,388,608 chars.
        val body = params.optBoundedString("body", 8 * 1024 * 1024)

        var authSource: String? = null
        var queryKey = false
        when (val keyRef = params.opt("keyRef")) {
            null, JSONObject.NULL -> Unit
            is JSONObject -> {
                authSource = keyRef.getBoundedString("provider", 32)
                validateFormat(authSource, UrlUtils.requestIdPattern, "keyRef.provider")
                val header = keyRef.getBoundedString("header", 32)
                val headerLower = header.lowercase(Locale.ROOT)
                // The header name is case-insensitive for authorization, but query:serviceKey must
                // match exactly.
                if (headerLower != "authorization" && header != "query:serviceKey") {
                    throw BridgeException("keyRef.header: authorization · query:serviceKey 만", 0)
                }
                queryKey = header == "query:serviceKey"
                if (queryKey) {
                    // Query-key mode is tied to one provider and one origin, so that key cannot be
                    // appended to any other host.
                    if (authSource != "datagokr" || UrlUtils.originOf(urlObj) != "https://apis.data.go.kr") {
                        throw BridgeException("keyRef 주소 불일치", 0)
                    }
                }
                val scheme = keyRef.optBoundedString("scheme", 16)
                // Only Bearer is accepted; performRequest always prefixes "Bearer " itself.
                if (scheme != null && scheme != "Bearer") {
                    throw BridgeException("keyRef.scheme: Bearer 만", 0)
                }
            }
            else -> throw BridgeException("keyRef: 객체가 아님", 0)
        }

        val request = ProxyRequest(
            requestId = reqId,
            url = rawUrl,
            uri = urlObj,
            method = method,
            headers = headers,
            body = body,
            provider = authSource,
            queryAuth = queryKey,
        )
        // A cancel that arrived before this call consumes its ID here and makes the start fail.
        if (cancelledIds.remove(reqId)) {
            throw BridgeException("취소된 요청", 0)
        }
        val handle = RequestHandle(reqId)
        // Registration comes before execute so that a cancel arriving while the worker starts
        // finds the handle.
        if (activeRequests.putIfAbsent(reqId, handle) != null) {
            throw BridgeException("reqId: 이미 쓰는 중", 0)
        }
        try {
            connections.execute(DispatchTask(this, request, handle, 3))
        } catch (e: RejectedExecutionException) {
            // Undoes the registration so the same reqId can be retried later.
            activeRequests.remove(request.requestId)
            throw BridgeException("동시 요청이 너무 많음", 0)
        }
    }

    /**
     * Runs on a connections worker. All failures become stream.error unless the request was
     * cancelled, and finally always cleans up the timeout, the connection and the activeRequests
     * entry.
     */
    @Throws(JSONException::class)
    fun performRequest(req: ProxyRequest, handle: RequestHandle) {
        val requestId = req.requestId
        var connection: HttpURLConnection? = null
        try {
            val authHeaderValue = resolveAuthorization(req)

            // 쿼리 인증이면 키를 Authorization 헤더 대신 serviceKey 쿼리 파라미터로 보낸다
            val requestUri = if (req.queryAuth && authHeaderValue != null) {
                // A key that already contains '%' is treated as encoded. Otherwise, for example,
                // "a b+c" encodes to "a+b%2Bc" and then to "a%20b%2Bc".
                val key = authHeaderValue.removePrefix("Bearer ").let {
                    if (it.contains('%')) it else URLEncoder.encode(it, "UTF-8").replace("+", "%20")
                }
                val query = req.uri.rawQuery
                val authority = req.uri.rawAuthority
                // Rebuilds the URI with serviceKey as the first query parameter, followed by the
                // original raw query. The fragment is not carried over.
                URI(
                    buildString {
                        append(req.uri.scheme).append("://").append(authority)
                        append(req.uri.rawPath ?: "")
                        append("?serviceKey=").append(key)
                        if (!query.isNullOrEmpty()) append("&").append(query)
                    }
                )
            } else {
                req.uri
            }
            // In query mode the key travels only in the URL, never as a header.
            val effectiveAuth = if (req.queryAuth) null else authHeaderValue

            if (handle.isCancelled()) return

            // Only POST sends a body; a missing body becomes zero bytes with a fixed length of 0.
            val bodyBytes = if (req.method == "POST") req.body.orEmpty().toByteArray(Charsets.UTF_8) else null
            if (bodyBytes != null && bodyBytes.size > 33554432) {
                throw BridgeFailure("요청 본문이 너무 큼")
            }

            val conn = requestUri.toURL().openConnection() as HttpURLConnection
            connection = conn
            // Publishing the connection lets cancel disconnect it. The timeout is scheduled only
            // after that, so the timeout task can see it.
            handle.connection = conn
            // Schedules the timeout 600000 ms (10 minutes) after the connection is opened; finally
            // cancels it on every path.
            handle.timeoutFuture = timeoutScheduler.schedule(
                UiActionTask(7, handle),
                600000L,
                TimeUnit.MILLISECONDS,
            )

            if (handle.isCancelled()) return

            // Redirects are not followed, so 3xx responses reach the page as they are.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = 30000
            conn.readTimeout = 600000
            conn.requestMethod = req.method
            for (h in req.headers) {
                conn.setRequestProperty(h.first, h.second)
            }
            if (effectiveAuth != null) {
                conn.setRequestProperty("Authorization", effectiveAuth)
            }
            if (bodyBytes != null) {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(bodyBytes.size)
                conn.outputStream.use { it.write(bodyBytes) }
            }

            // The first call to responseCode connects and sends the request, so every header and
            // the body must be set before it.
            val status = conn.responseCode
            val respHeaders = JSONObject()
            for ((key, value) in conn.headerFields) {
                // HttpURLConnection lists the status line under a null key, and that entry is
                // skipped. Cookies and x-android- headers are never forwarded, and repeated values
                // are joined with ", ".
                if (key != null) {
                    val lower = key.lowercase(Locale.ROOT)
                    if (lower != "set-cookie" && lower != "set-cookie2" && !lower.startsWith("x-android-")) {
                        respHeaders.put(lower, value.joinToString(", "))
                    }
                }
            }

            if (handle.isCancelled()) return

            val headPayload = JSONObject().apply {
                put("reqId", req.requestId)
                put("status", status)
                put("headers", respHeaders)
            }
            eventSink.invoke("stream.head", headPayload)

            // Status 400 and above reads the error body. Otherwise, if the input stream throws,
            // the error stream is tried instead. Either can be null, and then only stream.end
            // follows.
            val stream = if (status >= 400) {
                conn.errorStream
            } else {
                try {
                    conn.inputStream
                } catch (_: IOException) {
                    conn.errorStream
                }
            }
            if (stream != null) {
                // Malformed UTF-8 becomes replacement characters, so bad bytes never abort the
                // stream.
                val decoder = Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                InputStreamReader(DataStream(stream, 1), decoder).use { reader ->
                    val buf = CharArray(16384)
                    while (true) {
                        val n = reader.read(buf)
                        if (n < 0) break
                        // Stops sending chunks as soon as the request is cancelled. Each chunk
                        // holds up to 16384 chars, and chunk boundaries follow the reader, not
                        // lines or messages.
                        if (handle.isCancelled()) break
                        if (n > 0) {
                            val chunkPayload = JSONObject().apply {
                                put("reqId", req.requestId)
                                put("data", String(buf, 0, n))
                            }
                            eventSink.invoke("stream.chunk", chunkPayload)
                        }
                    }
                }
            }
            // A cancelled request ends silently with no end or error event.
            if (!handle.isCancelled()) {
                val endPayload = JSONObject().also { it.put("reqId", req.requestId) }
                eventSink.invoke("stream.end", endPayload)
            }
        } catch (e: BridgeFailure) {
            if (!handle.isCancelled()) {
                sendError(req.requestId, e.message ?: "요청 실패")
            }
        } catch (_: ContentTooLargeException) {
            if (!handle.isCancelled()) {
                sendError(req.requestId, "응답이 32 MB 를 넘음")
            }
        } catch (e: Exception) {
            if (!handle.isCancelled()) {
                // A timeout is reported as such; any other exception reports only its class name.
                val msg = if (handle.isTimedOut()) "시간 초과(10분)" else "네트워크 오류: ${e.javaClass.simpleName}"
                sendError(req.requestId, msg)
            }
        } finally {
            handle.timeoutFuture?.cancel(false)
            try {
                connection?.disconnect()
            } catch (_: Exception) {
            }
            activeRequests.remove(requestId)
        }
    }

    /**
     * Returns null when keyRef was absent. Otherwise it returns a "Bearer " value or throws
     * BridgeFailure when the origin does not fit the provider.
     */
    private fun resolveAuthorization(req: ProxyRequest): String? {
        val provider = req.provider ?: return null
        val uri = req.uri
        // This provider is checked before the https rule, so with allowLocal it may also reach the
        // local http origins in LOCAL_HTTP.
        if (provider == "egis-account") {
            val origin = UrlUtils.originOf(uri)
            val allowed = origin == "https://api.platform.example" ||
                (allowLocal && LOCAL_HTTP.matches(origin))
            if (!allowed) throw BridgeFailure("키 주소 불일치")
            return "Bearer " + accountTokens.invoke()
        }
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") {
            throw BridgeFailure("키는 https 주소로만 보냅니다")
        }
        val origin = UrlUtils.originOf(uri)
        if (provider == "platform") {
            if (!TRUSTED_BASE_URLS.contains(origin)) {
                throw BridgeFailure("키 주소 불일치")
            }
            return "Bearer " + platformKeys.invoke()
        }
        // For chatgpt no origin check is made here; the origin is passed to getAccessToken.
        if (provider == "chatgpt") {
            return "Bearer " + chatgpt.getAccessToken(origin)
        }
        // Any other provider name is looked up in secrets, and the stored origin must equal the
        // request origin exactly.
        val credential = secrets.find(provider) ?: throw BridgeFailure("저장된 키 없음")
        if (credential.getOrigin() != origin) {
            throw BridgeFailure("키 주소 불일치")
        }
        return "Bearer " + credential.getSecret()
    }

    private companion object {
        private val LOCAL_HTTP = Regex("^http://(?:127\\.0\\.0\\.1|10\\.0\\.2\\.2):[0-9]{1,5}$")
        /**
         * The characters allowed in an HTTP header token name.
         */
        private val HEADER_NAME = Regex("^[!#\$%&'*+.^_`|~0-9A-Za-z-]{1,100}$")
        private val BLOCKED_HEADERS = setOf(
            "authorization",
            "x-api-key",
            "x-goog-api-key",
            "cookie",
            "host",
            "content-length"
        )
        /**
         * The origins that may receive the platform key.
         */
        private val TRUSTED_BASE_URLS = setOf(
            "https://api.platform.example",
            "https://portal.platform.example",
            "https://viewer.partner.example",
        )
    }
}
