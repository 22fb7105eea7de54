package coroutine;

import callbacks.IndexedCallback;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * An element acts as a context holding only itself, so fold applies the callback to this element
 * once.
 */
public abstract class AbstractCoroutineContextElement implements CoroutineElement {
    public final CoroutineKey key;

    public AbstractCoroutineContextElement(CoroutineKey coroutineKey) {
        this.key = coroutineKey;
    }

    @Override // coroutine.CoroutineContext
    public final Object fold(Object obj, Function2 resultCallback) {
        return resultCallback.invoke(obj, this);
    }

    @Override // coroutine.CoroutineElement
    public final CoroutineKey getKey() {
        return this.key;
    }

    @Override // coroutine.CoroutineContext
    public CoroutineContext minusKey(CoroutineKey coroutineKey) {
        return Intrinsics.areEqual(this.key, coroutineKey) ? EmptyCoroutineContext.INSTANCE : this;
    }

    @Override // coroutine.CoroutineContext
    public CoroutineElement get(CoroutineKey coroutineKey) {
        return Intrinsics.areEqual(this.key, coroutineKey) ? this : null;
    }

    @Override // coroutine.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        // Adding the empty context returns this element unchanged. Otherwise the other context is
        // folded with this element as the starting value.
        return coroutineContext == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) coroutineContext.fold(this, new IndexedCallback(8));
    }
}
