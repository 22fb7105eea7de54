/*
 * Declares the four operations a context in this package provides: folding over its elements,
 * looking up and removing an element by CoroutineKey, and combining with another context.
 */
package coroutine;

import functions.FoldOperation;

public interface CoroutineContext {
    Object fold(Object initial, FoldOperation operation);

    CoroutineContext minusKey(CoroutineKey coroutineKey);

    CoroutineElement get(CoroutineKey coroutineKey);

    CoroutineContext plus(CoroutineContext coroutineContext);
}
