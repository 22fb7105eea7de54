package coroutine;

/** Receives the outcome (a value or a kotlin Result failure) of a suspended step. */
public interface Continuation<T> {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
