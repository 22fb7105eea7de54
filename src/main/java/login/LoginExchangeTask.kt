package login

import app.webbridge.BridgeFailure
import app.webbridge.OAuthLoginManager

/**
 * Exchanges the redirect's code for tokens on the account executor. The result finishes the login
 * on the main thread only while the same attempt is still current.
 */
internal class LoginExchangeTask(
    private val owner: OAuthLoginManager,
    private val code: String,
    private val verifier: String,
    private val attempt: Int
) : Runnable {
    override fun run() {
        val (result, errorCode) = try {
            val tokenResponse = OAuthLoginManager.requestTokens(
                Pair("grant_type", "authorization_code"),
                Pair("code", code),
                Pair("redirect_uri", OAuthLoginManager.REDIRECT_URI),
                Pair("code_verifier", verifier)
            )
            synchronized(owner.lock) {
                owner.saveSession(tokenResponse, null)
            }
            Pair(owner.getSessionStatus(), null)
        } catch (e: BridgeFailure) {
            Pair(null, e.message ?: "로그인 실패")
        } catch (e: Exception) {
            Pair(null, "로그인 실패")
        }
        owner.mainHandler.post {
            if (attempt == owner.loginAttempt) owner.onLoginFinished(result, errorCode)
        }
    }
}
