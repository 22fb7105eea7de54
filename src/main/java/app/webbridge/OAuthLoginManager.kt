/*
 * Runs an OAuth authorization-code login with PKCE inside a web dialog, keeps the resulting tokens
 * in the TokenStore under one account key, and refreshes them when needed. startLogin creates the
 * verifier and state, opens the dialog and sets a ten-minute timeout. onLoginCallback checks the
 * redirect and exchanges the code on the single-thread executor, then posts back to the main
 * thread, where onLoginFinished and finishLogin clear the per-attempt fields and answer the
 * pending callback. getAccessToken and the code exchange both write the stored session while
 * holding lock. getSessionStatus turns the stored session into bridge JSON, which
 * dispatchAccountEvent sends as "account.changed" through config.
 */
package app.webbridge

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import app.storage.TokenStore
import com.evrevik.browser.MainActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONObject

internal class OAuthLoginManager(
    @JvmField val activity: MainActivity,
    @JvmField val secrets: TokenStore,
    @JvmField val config: JsBridgeCall,
    @JvmField val debug: Boolean
) {
    /**
     * Results go back to callers through this handler; timeouts are posted with the manager itself
     * as the token, so removeCallbacksAndMessages(this) can cancel them.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs network and storage work in order, so a refresh and a code
     * exchange queued together run one after the other.
     */
    @JvmField val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(0))
    private val random = SecureRandom()
    /**
     * Guards the read-modify-write of the stored session in getAccessToken and the save after a
     * code exchange.
     */
    @JvmField val lock = Any()

    /**
     * Non-null only while a login is in progress; finishLogin clears it, and the timeout, redirect
     * and finish handlers all do nothing once it is null.
     */
    @JvmField var pendingCallback: ResponseCallback? = null
    /**
     * Each timeout captures the current value, and a later attempt or onLoginFinished increments
     * it, so older timeouts find a mismatch and return.
     */
    @JvmField var loginAttempt = 0
    @JvmField var codeVerifier = ""
    @JvmField var state = ""
    /**
     * Set when the first redirect is accepted, so further redirects in the same attempt are
     * ignored until finishLogin resets it.
     */
    @JvmField var signingIn = false
    @JvmField var authDialog: LoginWebDialog? = null
    @JvmField var disposed = false

    fun startLogin(callback: ResponseCallback) {
        if (disposed) {
            callback.invoke(null, "로그인 창을 열 수 없음")
            return
        }
        // An unfinished earlier login is ended with an error first, so its caller still gets an
        // answer before its callback is replaced.
        if (pendingCallback != null) {
            finishLogin("로그인을 새로 시작함", null)
        }
        pendingCallback = callback
        loginAttempt++
        val currentAttempt = loginAttempt
        // The timeout fires 10 * 60 * 1000 = 600000 ms after now, on the uptime clock, which does
        // not advance while the device sleeps.
        mainHandler.postAtTime({ onLoginTimeout(currentAttempt) }, this, SystemClock.uptimeMillis() + 10 * 60 * 1000L)

        // PKCE verifier and state for this attempt
        val verifierBytes = ByteArray(32)
        random.nextBytes(verifierBytes)
        codeVerifier = UrlUtils.base64Encode(verifierBytes)
        val stateBytes = ByteArray(24)
        random.nextBytes(stateBytes)
        state = UrlUtils.base64Encode(stateBytes)
        
        // The challenge is the SHA-256 of the verifier's ASCII bytes, encoded the same way, which
        // matches the S256 method sent below.
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        val challenge = UrlUtils.base64Encode(digest)
        
        val authUrl = Uri.parse("https://auth.example/oauth2/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("scope", "openid profile offline_access")
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
            
        val url = authUrl.toString()
        if (!url.startsWith("https://auth.example/")) {
            finishLogin("로그인 주소 오류", null)
            return
        }

        // The field is cleared before the old dialog closes, so the old dialog is no longer held
        // as the current one.
        val previousDialog = authDialog
        authDialog = null
        previousDialog?.close()

        val dialogResult = try {
            LoginWebDialog(
                this,
                url,
                LoginCallbackHandler(this, 0),
                LoginCallbackHandler(this, 1)
            )
        } catch (e: Exception) {
            finishLogin("로그인 창을 열 수 없음", null)
            return
        }

        authDialog = dialogResult
        val dialog = dialogResult.dialog
        // A dialog cannot be shown on a finishing or destroyed activity, so the new dialog is
        // released and the attempt ends with an error.
        if (activity.isFinishing || activity.isDestroyed) {
            authDialog = null
            dialogResult.release()
            finishLogin("로그인 창을 열 수 없음", null)
            return
        }

        try {
            dialog.show()
            // The back-press callback is registered only on API 33 and later, where the dialog has
            // an OnBackInvokedDispatcher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BackCompat.registerCallback(
                    dialog.getOnBackInvokedDispatcher(),
                    BackInvokeCallback(0, dialogResult)
                )
            }

            val displayMetrics = activity.resources.displayMetrics
            val density = displayMetrics.density
            // Example: on a 1080 px wide screen at density 2.625, 1080 * 0.96 = 1036 and 560 *
            // 2.625 = 1470, so the width is 1036.
            val width = minOf(
                (displayMetrics.widthPixels * 0.96).toInt(),
                (560 * density).toInt()
            )
            // Example: at 2340 px tall and density 2.625, 2340 * 0.92 = 2152 and 760 * 2.625 =
            // 1995, so the height is 1995.
            val height = minOf(
                (displayMetrics.heightPixels * 0.92).toInt(),
                (760 * density).toInt()
            )
            dialog.getWindow()?.setLayout(width, height)
            dialogResult.webView.loadUrl(url)
        } catch (e: Exception) {
            authDialog = null
            finishLogin("로그인 창을 열 수 없음", null)
        }
    }

    /**
     * Refreshes the access token if it is due, then reports the session status; the result or
     * error is always delivered on the main thread.
     */
    fun refreshAsync(callback: ResponseCallback) {
        if (disposed) {
            callback.invoke(null, "갱신 실패")
            return
        }
        executor.execute {
            val (result, errorCode) = try {
                getAccessToken()
                Pair(getSessionStatus(), null)
            } catch (e: BridgeFailure) {
                // A BridgeFailure message, for example the OAuth error code from the token
                // endpoint, is passed on to the caller as the error.
                Pair(null, e.message ?: "갱신 실패")
            } catch (e: Exception) {
                Pair(null, "갱신 실패")
            }
            mainHandler.post { callback.invoke(result, errorCode) }
        }
    }

    @Throws(BridgeFailure::class)
    fun getAccessToken(): String {
        synchronized(lock) {
            val currentSession = loadSession() ?: throw BridgeFailure("디지털어스 로그인 필요")
            // Time in seconds as a double, the same unit as expiresAt.
            val now = System.currentTimeMillis() / 1000.0

            // Refresh when the access token expires within 15 minutes
            if (currentSession.expiresAt - 15 * 60 <= now) {
                if (currentSession.refreshToken.isEmpty()) {
                    throw BridgeFailure("디지털어스 다시 로그인")
                }
                val tokenResult = try {
                    requestTokens(
                        Pair("grant_type", "refresh_token"),
                        Pair("refresh_token", currentSession.refreshToken)
                    )
                } catch (e: BridgeFailure) {
                    // For any failure other than invalid_grant, the current token is still
                    // returned while more than 30 seconds remain. Example: with expiresAt 10000
                    // and now 9950, 9970 > 9950, so it is returned; at now 9980 the error is
                    // rethrown.
                    if (e.message != "invalid_grant") {
                        if (currentSession.expiresAt - 30 <= now) {
                            throw e
                        }
                        return currentSession.accessToken
                    }
                    // invalid_grant means the refresh token is rejected, so the stored account is
                    // removed and listeners are told later on the executor. If this call already
                    // runs there, the event runs after the current task ends.
                    secrets.remove(ACCOUNT_KEY)
                    try {
                        executor.execute { dispatchAccountEvent() }
                    } catch (ignored: Exception) {
                    }
                    throw BridgeFailure("디지털어스 다시 로그인")
                }
                return try {
                    // A BridgeFailure from saveSession means a missing access token; any other
                    // exception comes from storage, so each gets its own message.
                    saveSession(tokenResult, currentSession).accessToken
                } catch (e: BridgeFailure) {
                    throw BridgeFailure("토큰 오류")
                } catch (e: Exception) {
                    throw BridgeFailure("토큰 저장 실패")
                }
            }
            return currentSession.accessToken
        }
    }

    /**
     * Reports only whether a session exists, its name and its expiry times; keys are added only
     * when the name is non-empty or the times are positive.
     */
    fun getSessionStatus(): JSONObject {
        val session = loadSession()
        if (session == null) {
            return JSONObject().put("signedIn", false)
        }

        val result = JSONObject().put("signedIn", true)
        if (session.name.isNotEmpty()) {
            result.put("name", session.name)
        }
        if (session.refreshExpiresAt > 0) {
            result.put("refreshExp", session.refreshExpiresAt)
        }
        if (session.expiresAt > 0) {
            result.put("accessExp", session.expiresAt)
        }
        return result
    }

    /**
     * Returns null when no entry exists, when the entry's origin differs from ORIGIN, or when the
     * JSON cannot be read or lacks "access"; the other fields default to empty or 0.0.
     */
    fun loadSession(): Tokens? {
        val rawSecret = secrets.find(ACCOUNT_KEY) ?: return null
        if (rawSecret.origin != ORIGIN) return null

        return try {
            val json = JSONObject(rawSecret.secret)
            Tokens(
                json.getString("access"),
                json.optString("refresh", ""),
                json.optDouble("expiresAt", 0.0),
                json.optString("name", ""),
                json.optDouble("refreshExp", 0.0),
                json.optString("idToken", "")
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Merges a token response with the previous session, writes the result to the store and
     * returns it; throws BridgeFailure when no access token is present.
     */
    internal fun saveSession(tokenResult: JSONObject, oldSession: Tokens?): Tokens {
        val now = System.currentTimeMillis() / 1000.0
        val newAccessToken = tokenResult.optString("access_token")
        if (newAccessToken.isEmpty()) {
            throw BridgeFailure("토큰 오류")
        }
        
        // An empty refresh token becomes null, so the previous refresh token is kept.
        val newRefreshToken = tokenResult.optString("refresh_token", "").ifEmpty { null }
        var idToken = tokenResult.optString("id_token", "")
        if (idToken.isEmpty()) {
            idToken = oldSession?.idToken ?: ""
        }
        
        // A missing, NaN, zero or negative expires_in is treated as 7200 seconds, so expiresAt =
        // now + 7200.
        var expiresIn = tokenResult.optDouble("expires_in", 7200.0)
        if (expiresIn.isNaN() || expiresIn <= 0) {
            expiresIn = 7200.0
        }
        
        val refreshToken = newRefreshToken ?: oldSession?.refreshToken ?: ""
        val newExpiresAt = now + expiresIn
        
        // The name comes from the ID token claims first, then from the access token read as a JWT,
        // then from the previous session, and finally falls back to empty.
        val idClaims = decodeJwtPayload(idToken)
        var name = extractName(idClaims)
        if (name == null) {
            name = extractName(decodeJwtPayload(newAccessToken))
        }
        name = name ?: oldSession?.name ?: ""
        
        // 60 * 60 * 24 * 30 = 2592000 seconds, 30 days. A new refresh token gets this fresh
        // expiry, while an unchanged or absent one keeps the previous positive expiry.
        var newRefreshExpiresAt = now + 60 * 60 * 24 * 30.0
        if ((newRefreshToken == null || newRefreshToken == oldSession?.refreshToken) && 
            (oldSession?.refreshExpiresAt ?: 0.0) > 0) {
            newRefreshExpiresAt = oldSession!!.refreshExpiresAt
        }

        val newSession = Tokens(
            newAccessToken,
            refreshToken,
            newExpiresAt,
            name,
            newRefreshExpiresAt,
            idToken
        )
        
        val storedJson = JSONObject()
            .put("access", newAccessToken)
            .put("refresh", refreshToken)
            .put("expiresAt", newExpiresAt)
            .put("name", name)
            .put("refreshExp", newRefreshExpiresAt)
            .put("idToken", idToken)
            
        // The entry is saved with ORIGIN, which is the only origin loadSession accepts.
        secrets.save(ACCOUNT_KEY, storedJson.toString(), ORIGIN)
        return newSession
    }

    /**
     * Clears all per-attempt state before calling the callback, so the callback can start a new
     * login at once. An explicit error wins; with neither error nor result a generic failure
     * message is sent, and a result alone gives a null error.
     */
    fun finishLogin(error: String?, result: JSONObject?) {
        signingIn = false
        codeVerifier = ""
        state = ""
        val callback = pendingCallback
        pendingCallback = null
        val dialog = authDialog
        authDialog = null
        dialog?.close()
        callback?.invoke(result, error ?: if (result == null) "로그인 실패" else null)
    }

    /**
     * Ignored when a newer attempt has started or the login has already ended.
     */
    private fun onLoginTimeout(attempt: Int) {
        if (disposed || attempt != loginAttempt || pendingCallback == null) return
        finishLogin("로그인 시간 초과", null)
    }

    private fun onLoginCallback(callbackUrl: String) {
        if (disposed || pendingCallback == null || signingIn) return
        signingIn = true
        // The state and verifier are copied now, since startLogin or finishLogin may reset the
        // fields before the worker runs.
        val expectedState = state
        val verifier = codeVerifier
        executor.execute {
            val (result, errorCode) = try {
                val parsedUri = Uri.parse(callbackUrl)
                // Only the custom scheme and the /oauth/callback path of REDIRECT_URI are
                // accepted.
                if (parsedUri.scheme != "com.evrevik.browser" || parsedUri.path != "/oauth/callback") {
                    throw BridgeFailure("토큰 오류")
                }
                // The returned state must equal the non-empty state made for this attempt.
                if (expectedState.isEmpty() || expectedState != parsedUri.getQueryParameter("state")) {
                    throw BridgeFailure("로그인 검증 실패")
                }
                val code = parsedUri.getQueryParameter("code")
                // Codes that are missing, empty or longer than 512 characters are rejected before
                // any network call.
                if (code.isNullOrEmpty() || code.length > 512) {
                    throw BridgeFailure("로그인 코드 없음")
                }
                val tokenResponse = requestTokens(
                    Pair("grant_type", "authorization_code"),
                    Pair("code", code),
                    Pair("redirect_uri", REDIRECT_URI),
                    Pair("code_verifier", verifier)
                )
                synchronized(lock) {
                    saveSession(tokenResponse, null)
                }
                Pair(getSessionStatus(), null)
            } catch (e: BridgeFailure) {
                Pair(null, e.message ?: "로그인 실패")
            } catch (e: Exception) {
                Pair(null, "로그인 실패")
            }
            mainHandler.post { onLoginFinished(result, errorCode) }
        }
    }

    /**
     * Bumps loginAttempt and removes the queued timeout so it cannot fire later, then answers the
     * caller and, on success only, sends the account-changed event.
     */
    internal fun onLoginFinished(result: JSONObject?, errorCode: String?) {
        if (disposed || pendingCallback == null) return
        loginAttempt++
        mainHandler.removeCallbacksAndMessages(this)
        finishLogin(errorCode, result)
        if (result != null) {
            try {
                executor.execute { dispatchAccountEvent() }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Reads the status on the calling thread and posts the event to the main thread; a failed read
     * sends nothing.
     */
    private fun dispatchAccountEvent() {
        val status = try {
            getSessionStatus()
        } catch (e: Exception) {
            return
        }
        mainHandler.post { config.invoke("account.changed", status) }
    }

    companion object {
        private const val ACCOUNT_KEY = "egis-account"
        private const val ORIGIN = "https://auth.example"
        private const val CLIENT_ID = "YOUR_CLIENT_ID"
        internal const val REDIRECT_URI = "com.evrevik.browser:/oauth/callback"

        /**
         * List order is priority: the first key with a non-blank string value supplies the name.
         */
        private val nameClaims = listOf("mbr_nm", "mbrNm", "name", "nickname", "preferred_username", "email", "sub")

        @JvmStatic
        fun decodeJwtPayload(token: String?): JSONObject? {
            return try {
                val parts = token?.split('.')
                if (parts != null && parts.size >= 2) {
                    JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
                } else null
            } catch (e: Exception) {
                null
            }
        }

        private fun extractName(claims: JSONObject?): String? {
            if (claims == null) return null
            for (key in nameClaims) {
                val value = claims.opt(key)
                if (value is String && value.isNotBlank()) {
                    // Names are cut to 80 characters.
                    return value.take(80)
                }
            }
            return null
        }

        @JvmStatic
        fun postForm(url: String, vararg fields: Pair<String, String>): Pair<Int, String> {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            return try {
                val body = UrlUtils.buildQueryString(*fields).toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.setRequestProperty("Accept", "application/json")
                connection.setFixedLengthStreamingMode(body.size)
                
                connection.outputStream.use { it.write(body) }
                
                val statusCode = connection.responseCode
                val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
                
                val responseBody = stream?.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(65536)
                    var totalRead = 0L
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        totalRead += read
                        // 1_048_576 bytes is 1 MiB; a larger body ends the read with an
                        // IOException.
                        if (totalRead > 1_048_576L) {
                            throw IOException("too large")
                        }
                        buffer.write(chunk, 0, read)
                    }
                    String(buffer.toByteArray(), Charsets.UTF_8)
                } ?: ""
                
                Pair(statusCode, responseBody)
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Adds client_id to the given fields. Connection failures and non-JSON bodies share one
         * error, and success needs both status 200 and a non-empty access_token.
         */
        internal fun requestTokens(vararg fields: Pair<String, String>): JSONObject {
            val allFields = mutableListOf<Pair<String, String>>()
            allFields.addAll(fields)
            allFields.add(Pair("client_id", CLIENT_ID))
            
            val response = try {
                postForm("https://auth.example/oauth2/token", *allFields.toTypedArray())
            } catch (e: IOException) {
                throw BridgeFailure("로그인 서버에 연결하지 못함")
            }
            
            val statusCode = response.first
            val responseBody = response.second
            
            val json = try {
                JSONObject(responseBody)
            } catch (e: Exception) {
                throw BridgeFailure("로그인 서버에 연결하지 못함")
            }
            
            if (statusCode == 200 && json.optString("access_token").isNotEmpty()) {
                return json
            }
            
            // The OAuth "error" value, up to 80 characters, becomes the message that
            // getAccessToken compares with invalid_grant.
            val error = json.optString("error").take(80)
            throw BridgeFailure(error.ifEmpty { "토큰 오류" })
        }
    }
}
