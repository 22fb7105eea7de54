/*
 * Passes a string from a callback to a waiting thread: it stores the first argument in the shared
 * AtomicReference, ignores the second, and counts down the latch.
 */
package app.webbridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// 받은 문자열을 저장하고 기다리는 쪽을 깨우는 콜백
public final class StringResultCallback implements Function2 {
    public final CountDownLatch latch; public final AtomicReference ref;

    public StringResultCallback(AtomicReference ref, CountDownLatch latch) {
        this.ref = ref; this.latch = latch;
    }
    @Override
    public final Object invoke(Object r, Object w) {
        // The value is set before countDown, so a thread returning from await() on the latch sees
        // it.
        this.ref.set((String) r);
        this.latch.countDown();
        return Unit.INSTANCE;
    }
}
