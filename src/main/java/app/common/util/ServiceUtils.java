package app.common.util;

import app.webbridge.UrlUtils;

import java.net.URI;
import java.util.Locale;

import kotlin.ResultKt;

public final class ServiceUtils {

    /** Throws the exception of a failed kotlin Result; a value passes. */
    public static void throwIfFailed(Object result) {
        ResultKt.throwOnFailure(result);
    }

    /** scheme://host[:port] of an http(s) URL with a host; "" for anything else. */
    public static String normalizeOrigin(String url) {
        if (url == null) return "";
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            if (!scheme.equals("http") && !scheme.equals("https") || host == null || host.length() == 0) return "";
            return UrlUtils.originOf(uri);
        } catch (Exception e) {
            return "";
        }
    }
}
