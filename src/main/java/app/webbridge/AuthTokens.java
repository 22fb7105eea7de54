package app.webbridge;

/**
 * ChatGPT tokens as stored under "chatgpt"; expiresAt is in epoch milliseconds.
 */
public final class AuthTokens {
    public final String accessToken;
    public final String refreshToken;
    public final long expiresAt;
    public final String idToken;

    public AuthTokens(String accessToken, String refreshToken, long expiresAt, String idToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
        this.idToken = idToken;
    }
}
