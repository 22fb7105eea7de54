/*
 * An IOException subtype with the fixed message "too large", so callers can catch it separately.
 */
package app.webbridge;

import java.io.IOException;

public final class ContentTooLargeException extends IOException {
    public ContentTooLargeException() {
        super("too large");
    }
}
