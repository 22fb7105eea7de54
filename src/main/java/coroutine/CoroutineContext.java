package coroutine;

import functions.ResultCallback;

/**
 * A context holds elements looked up by key. plus combines two contexts, and minusKey drops the
 * element with a key.
 */
public interface CoroutineContext {
    Object fold(Object obj, ResultCallback resultCallback);

    CoroutineContext minusKey(CoroutineKey coroutineKey);

    CoroutineElement get(CoroutineKey coroutineKey);

    CoroutineContext plus(CoroutineContext coroutineContext);
}
