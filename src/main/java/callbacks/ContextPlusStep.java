package callbacks;

import coroutine.CoroutineContext;
import coroutine.CoroutineElement;
import coroutine.EmptyCoroutineContext;

import functions.FoldOperation;

/** Mode 8: the fold step of CoroutineContext.plus, adding one element to the accumulated context. */
public final class ContextPlusStep implements FoldOperation {
    public final int mode;

    public ContextPlusStep(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object acc, Object element) {
        CoroutineElement e = (CoroutineElement) element;
        // The element replaces one with the same key.
        CoroutineContext removed = ((CoroutineContext) acc).minusKey(e.getKey());
        if (removed == EmptyCoroutineContext.INSTANCE) return e;
        // No context type here holds more than one element.
        throw new UnsupportedOperationException("combined context");
    }
}
