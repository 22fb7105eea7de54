package coroutine;

/** A context element is itself a context that holds only itself. */
public interface CoroutineElement extends CoroutineContext {
    CoroutineKey getKey();
}
