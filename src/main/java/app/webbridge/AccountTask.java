/*
 * Runnable driven by an OAuthLoginManager: mode 0 reads the session status and publishes it
 * through config as an "account.changed" event, while any other mode refreshes a token that is
 * close to expiry. Checked exceptions escaping either branch, such as a JSONException from
 * building the fallback status, are rethrown unwrapped by rethrow.
 */
package app.webbridge;

import android.util.Log;

import org.json.JSONObject;

/** mode 0 ではアカウント状態を通知し、それ以外ではセッションを維持するタスク。 */
public final class AccountTask implements Runnable {

	public final int mode;

	public final OAuthLoginManager account;

	public AccountTask(OAuthLoginManager host, int what) {
		mode = what;
		account = host;
	}

	@Override
	public final void run() {
		try {
			switch (mode) {
				case 0 : {
					JSONObject st;
					try {
						st = account.getSessionStatus();
					} catch (Exception e) {
						st = new JSONObject().put("signedIn", false);
					}
					account.config.invoke("account.changed", st);
					break;
				}
				default: {
					// 有効期限の近いアクセストークンは事前にリフレッシュする。
					try {
						Tokens s = account.loadSession();
						// expiresAt is in seconds; with expiresAt 1000 and now 200, 1000 - 900 =
						// 100 is not above 200, so the token is refreshed, and only tokens valid
						// for more than 900 further seconds are left alone.
						if (s != null && !(s.expiresAt - 900.0 > System.currentTimeMillis() / 1000.0)) {
							account.getAccessToken();
						}
					} catch (Exception e) {
						if (account.debug) {
							String msg = e.getMessage();
							Log.d("SAMPLEDBG", "account keepAlive fail " + (msg != null ? msg : e.getClass().getSimpleName()));
						}
					}
					break;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// 検査例外をラップせずにそのまま投げる。
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
