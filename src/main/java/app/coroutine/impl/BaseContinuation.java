/*
 * Base for hand-written continuations. resumeWith passes each incoming result through
 * processResult and resumes completion with its return value. A throwable is wrapped as a failed
 * Result instead, so completion is resumed once per resume.
 */
package app.coroutine.impl;

import coroutine.Continuation;
import coroutine.CoroutineContext;
import coroutine.EmptyCoroutineContext;

import kotlin.ResultKt;

/** Runs processResult on each resume and hands its outcome, or its failure, to the completion. */
public abstract class BaseContinuation implements Continuation<Object> {
    public final Continuation<Object> completion;

    public BaseContinuation(Continuation<Object> completion) {
        this.completion = completion;
    }

    @Override
    public CoroutineContext getContext() {
        // ContextContinuation overrides this to return its own context.
        return EmptyCoroutineContext.INSTANCE;
    }

    public abstract Object processResult(Object result);

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = processResult(result);
        } catch (Throwable t) {
            outcome = ResultKt.createFailure(t);
        }
        completion.resumeWith(outcome);
    }
}
