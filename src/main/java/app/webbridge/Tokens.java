/*
 * Immutable value holding an access token, a refresh token, their expiry numbers, a name and an id
 * token, with field-by-field equality and hashing.
 */
package app.webbridge;

import kotlin.jvm.internal.Intrinsics;

/**
 * OAuth 토큰 묶음: accessToken/refreshToken, 만료 시각(expiresAt/refreshExpiresAt), 이름(name), id_token(idToken).
 */
public final class Tokens {
    public final String accessToken;
    public final String refreshToken;
    public final double expiresAt;
    public final String name;
    public final double refreshExpiresAt;
    public final String idToken;

    public Tokens(String accessToken, String refreshToken,
                  double expiresAt, String name,
                  double refreshExpiresAt, String idToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
        this.name = name;
        this.refreshExpiresAt = refreshExpiresAt;
        this.idToken = idToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tokens)) return false;
        Tokens other = (Tokens) o;
        if (!Intrinsics.areEqual(accessToken, other.accessToken)) return false;
        if (!Intrinsics.areEqual(refreshToken, other.refreshToken)) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with Double.hashCode below.
        if (Double.compare(expiresAt, other.expiresAt) != 0) return false;
        if (!Intrinsics.areEqual(name, other.name)) return false;
        if (Double.compare(refreshExpiresAt, other.refreshExpiresAt) != 0) return false;
        if (!Intrinsics.areEqual(idToken, other.idToken)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // This is a 31-multiplier fold over all six fields in declaration order: h = ((((a·31 +
        // r)·31 + e)·31 + n)·31 + re)·31 + id, with int overflow wrapping.
        int afterAccess = accessToken.hashCode() * 31;
        int afterRefresh = (refreshToken.hashCode() + afterAccess) * 31;
        int afterExpires = (Double.hashCode(expiresAt) + afterRefresh) * 31;
        int afterName = (name.hashCode() + afterExpires) * 31;
        int afterRefreshExpires = (Double.hashCode(refreshExpiresAt) + afterName) * 31;
        return idToken.hashCode() + afterRefreshExpires;
    }

    @Override
    public String toString() {
        // The output follows the field order used by equals and hashCode, with refreshExpiresAt
        // labelled refreshExp.
        return new StringBuilder("Tokens(access=").append(accessToken).append(", refresh=").append(refreshToken)
                .append(", expiresAt=").append(expiresAt).append(", name=").append(name).append(", refreshExp=")
                .append(refreshExpiresAt).append(", idToken=").append(idToken).append(")").toString();
    }

}
