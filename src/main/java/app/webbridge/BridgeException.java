/*
 * Checked exception that carries a message for failed bridge operations.
 */
package app.webbridge;

public final class BridgeException extends Exception {
    public BridgeException(String msg) { super(msg); }

    public BridgeException(String msg, int kind) { super(msg); }
}
