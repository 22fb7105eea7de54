/*
 * Calls one no-argument MainActivity method through a Kotlin function reference, chosen by kind on
 * each invoke, on the activity bound as receiver.
 */
package core;

import com.evrevik.browser.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound reference to a no-argument MainActivity method: 0 vaultOff, 1 bringToFront, 2 platformTokenBlocking. */
public final class NoArgMethodRef extends FunctionReferenceImpl implements Function0 {
    public final int kind;

    /**
     * The first six arguments go to FunctionReferenceImpl, which keeps the activity as the
     * receiver that invoke reads.
     */
    public NoArgMethodRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = (MainActivity) this.receiver;
        switch (kind) {
            case 0:
                return activity.vaultOff();
            case 1:
                activity.bringToFront();
                // bringToFront gives no value, so Unit is returned instead.
                return Unit.INSTANCE;
            // Any kind other than 0 or 1 calls platformTokenBlocking.
            default:
                return activity.platformTokenBlocking();
        }
    }
}
