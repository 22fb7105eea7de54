package functions;

/** The operation CoroutineContext.fold applies: (accumulated value, element) to the next value. */
public interface FoldOperation {
    Object invoke(Object acc, Object element);
}
