/*
 * Continuation that needs no context argument: processResult passes each result to
 * ServiceUtils.throwIfFailed and returns it unchanged.
 */
package app.pipeline;

import app.common.util.ServiceUtils;
import app.coroutine.impl.BaseContinuation;
import coroutine.Continuation;
import coroutine.CoroutineContext;
import coroutine.EmptyCoroutineContext;

public final class NullCheckedStage extends BaseContinuation {

    /**
     * The context is fixed to the empty coroutine context rather than taken from the completion.
     */
    @Override
    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
    @Override
    public final Object processResult(Object result) {
        ServiceUtils.throwIfFailed(result);

        return result;
    }
    public NullCheckedStage(Continuation<Object> completion) { super(completion); }
}
