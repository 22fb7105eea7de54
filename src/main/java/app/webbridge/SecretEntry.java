/*
 * Immutable pairing of a secret with its origin, compared by value.
 */
package app.webbridge;

import kotlin.jvm.internal.Intrinsics;

public final class SecretEntry {
    public final String secret;

    public String getOrigin() {
        return origin;
    }

    public String getSecret() {
        return secret;
    }

    public final String origin;

    public SecretEntry(String secret, String origin) {
        this.secret = secret;
        this.origin = origin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SecretEntry)) return false;
        SecretEntry other = (SecretEntry) o;
        // Both fields are compared null-safely; two entries are equal only when secret and origin
        // both match.
        if (!Intrinsics.areEqual(secret, other.secret)) return false;
        if (!Intrinsics.areEqual(origin, other.origin)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines as 31 × secret hash + origin hash, covering the same fields that
        // equals compares.
        int i = secret.hashCode() * 31;
        return origin.hashCode() + i;
    }

    @Override
    public String toString() {
        return "Entry(secret=" + secret + ", origin=" + origin + ")";
    }

}
