package app.coroutine.impl;

import coroutine.Continuation;
import coroutine.CoroutineContext;

/** A BaseContinuation that runs in the context it is given. */
public abstract class ContextContinuation extends BaseContinuation {
    public final CoroutineContext context;

    public ContextContinuation(Continuation<Object> completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
