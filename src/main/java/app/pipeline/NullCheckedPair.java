/*
 * Continuation bound to a caller-supplied coroutine context: processResult passes each result to
 * ServiceUtils.throwIfFailed, then returns it unchanged.
 */
package app.pipeline;

import app.common.util.ServiceUtils;
import app.coroutine.impl.ContextContinuation;
import coroutine.Continuation;
import coroutine.CoroutineContext;

public final class NullCheckedPair extends ContextContinuation {
    @Override
    public final Object processResult(Object result) {
        ServiceUtils.throwIfFailed(result);

        return result;
    }
    public NullCheckedPair(Continuation<Object> completion, CoroutineContext context) {
        super(completion, context);
    }
}
