package coroutine;

/** Key of a context element. */
public interface CoroutineKey {
}
