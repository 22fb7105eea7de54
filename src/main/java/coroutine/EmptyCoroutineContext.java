/*
 * A context with no elements, shared as the single INSTANCE. fold returns the initial value, get
 * finds nothing, minusKey returns itself and plus returns the other context, which makes it the
 * identity for combining.
 */
package coroutine;

import functions.FoldOperation;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override // coroutine.CoroutineContext
    public final Object fold(Object initial, FoldOperation operation) {
        return initial;
    }

    @Override // coroutine.CoroutineContext
    public final CoroutineElement get(CoroutineKey coroutineKey) {
        return null;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override // coroutine.CoroutineContext
    public final CoroutineContext minusKey(CoroutineKey coroutineKey) {
        return this;
    }

    @Override // coroutine.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return coroutineContext;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

    /** Deserializing gives back the shared instance. */
    private Object readResolve() {
        return INSTANCE;
    }
}
