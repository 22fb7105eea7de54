/*
 * Base for a context that holds one element under a fixed key, so the element is its own whole
 * context. fold applies the operation once, to this element. get and minusKey leave the key
 * comparison to ElementKeyUtils.
 */
package coroutine;

import callbacks.ContextPlusStep;
import functions.FoldOperation;
import helpers.ElementKeyUtils;

public abstract class AbstractCoroutineContextElement implements CoroutineElement {
    public final CoroutineKey key;

    public AbstractCoroutineContextElement(CoroutineKey coroutineKey) {
        this.key = coroutineKey;
    }

    @Override // coroutine.CoroutineContext
    public final Object fold(Object initial, FoldOperation operation) {
        return operation.invoke(initial, this);
    }

    @Override // coroutine.CoroutineElement
    public final CoroutineKey getKey() {
        return this.key;
    }

    @Override // coroutine.CoroutineContext
    public CoroutineContext minusKey(CoroutineKey coroutineKey) {
        return ElementKeyUtils.minusKeyOf(this, coroutineKey);
    }

    @Override // coroutine.CoroutineContext
    public CoroutineElement get(CoroutineKey coroutineKey) {
        return ElementKeyUtils.getElement(this, coroutineKey);
    }

    @Override // coroutine.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        // Adding the empty context returns this unchanged; otherwise the other context folds
        // starting from this, and ContextPlusStep combines each of its elements in turn.
        return coroutineContext == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) coroutineContext.fold(this, new ContextPlusStep(8));
    }
}
