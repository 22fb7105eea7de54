package helpers;

import coroutine.CoroutineContext;
import coroutine.CoroutineElement;
import coroutine.CoroutineKey;
import coroutine.EmptyCoroutineContext;

/** The key lookups of an element, which is a context holding only itself. */
public final class ElementKeyUtils {
    public static CoroutineContext minusKeyOf(CoroutineElement element, CoroutineKey key) {
        return element.getKey().equals(key) ? EmptyCoroutineContext.INSTANCE : element;
    }

    public static CoroutineElement getElement(CoroutineElement element, CoroutineKey key) {
        return element.getKey().equals(key) ? element : null;
    }
}
