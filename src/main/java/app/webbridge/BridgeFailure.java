/*
 * Another checked exception type that carries only a message text.
 */
package app.webbridge;

public final class BridgeFailure extends Exception {
    public BridgeFailure(String m) { super(m); }

    public BridgeFailure(String m, int kind) { super(m); }
}
